/*
 * Holds a config and a sparse array of native handles that a subclass creates during construction
 * and frees through release, with an alive flag guarding that release.
 */
package com.galtefen.noyau.wrapper;

import android.util.SparseArray;

public abstract class KWrapper<C extends KWrapperConfig> {
    private final C mConfig;
    private final SparseArray<Long> native_pointer;
    protected C getConfig () {
        return mConfig;
    }

    private boolean mAlive = false;

    public boolean isAlive() {
        return mAlive;
    }

    public SparseArray<Long> getNativePointer() {
        return native_pointer;
    }
    public KWrapper (C config) {
        mConfig = config;
        // Runs before subclass field initializers, so implementations cannot rely on their own
        // fields here.
        native_pointer = impliciteNativeInstance();
        mAlive = true;
    }

    public abstract SparseArray<Long> impliciteNativeInstance() ;

    public void release() {
        if (isAlive ()) {
            impliciteNativeRelease();
            getNativePointer().clear();
            mAlive = false;
        }
    }

    public abstract void impliciteNativeRelease();
}
