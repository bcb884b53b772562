/*
 * Base wrapper configuration that creates its own asset holder on construction.
 */
package com.galtefen.noyau.wrapper;

public class KWrapperConfig {
    private KWrapperAssets assets;

    public KWrapperConfig () {
        assets = new KWrapperAssets();
    }

    public KWrapperAssets getAssets() {
        return assets;
    }
}
