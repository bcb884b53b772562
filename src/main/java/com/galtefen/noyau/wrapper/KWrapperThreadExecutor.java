/*
 * Thread executor that holds one wrapper and releases it when an interrupt is marked or when
 * execution ends interrupted.
 */
package com.galtefen.noyau.wrapper;

import com.galtefen.noyau.multiThread.KThreadExecutor;

public abstract class KWrapperThreadExecutor<W extends KWrapper<?>> extends KThreadExecutor {

    @Override
    protected boolean markAsInterrupt () {
        // Release only when the base class accepts the interrupt mark; that result is returned
        // unchanged.
        if (super.markAsInterrupt()) {
            if (isAvailable() && getWrapper() != null && getWrapper().isAlive()) {
                getWrapper().release();
            }
            return true;
        }
        return false;
    }

    public void setWrapper(W wrapper) {
        this.wrapper = wrapper;
    }

    public W getWrapper() {
        return this.wrapper;
    }

    private W wrapper;

    public KWrapperThreadExecutor (long executorId) {
        super(executorId);
    }

    @Override
    protected void onExecute() {
        super.onExecute();
        // Both paths check isAlive first, and release re-checks it, so a wrapper already released
        // is skipped.
        if (isInterrupted() && isAvailable() && getWrapper() != null && getWrapper().isAlive()) {
            getWrapper().release();
        }
    }
}
