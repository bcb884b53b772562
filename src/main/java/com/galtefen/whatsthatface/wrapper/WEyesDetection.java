/*
 * Connects one native eyes-detection instance to the WData that a subclass supplies through
 * initData(). impliciteNativeInstance creates the instance and returns a one-entry table. process
 * and impliciteNativeRelease read the handle back through getNativePointer().
 */
package com.galtefen.whatsthatface.wrapper;

import android.util.SparseArray;

import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.wrapper.KWrapper;

/**
 * Binds the native eyes detector to a WData. Create, process and release all share
 * KEY_EYES_DETECTION in the native table.
 */
@Deprecated
public abstract class WEyesDetection extends KWrapper<WDataConfig> {

    private WData mData;

    private native long createEyesdetection(WData self, long mainNativePointer, boolean easyLog);
    private native boolean processEyesdetection(WData self, long mainNativePointer, long nativeInstance);
    private native void releaseEyesdetection(WData self, long mainNativePointer, long nativeInstance);

    /**
     * initData() is called only while mData is null, so a non-null result is created once and
     * reused by every native call.
     */
    protected WData getData(){
        if (mData == null){
            mData = initData();
        }
        return mData;
    }
    public abstract WData initData();

    public WEyesDetection(WDataConfig config) {
        super(config);
    }

    @Override
    public SparseArray<Long> impliciteNativeInstance() {
        SparseArray<Long> newNativesTab = new SparseArray<Long>();
        // Each native call also receives the WData itself and its main native pointer, both read
        // from the same cached instance.
        newNativesTab.put(WData.KEY_EYES_DETECTION, createEyesdetection(getData(), getData().getMainNativePointer(), KLog.EASY_LOG));
        return newNativesTab;
    }

    @Override
    public void impliciteNativeRelease() {
        releaseEyesdetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_EYES_DETECTION));
    }

    public boolean process() {
        // A missing entry makes SparseArray.get return null, and unboxing it to long throws
        // NullPointerException.
        return processEyesdetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_EYES_DETECTION));
    }
}
