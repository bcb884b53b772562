/*
 * Connects one native glasses-detection instance to the WData that a subclass supplies through
 * initData(). impliciteNativeInstance creates it in a one-entry table. process and
 * impliciteNativeRelease read that handle back through getNativePointer().
 */
package com.galtefen.whatsthatface.wrapper;

import android.util.SparseArray;

import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.wrapper.KWrapper;

/**
 * Binds the native glasses detector to a WData. Create, process and release all share
 * KEY_GLASS_DETECTION in the native table.
 */
@Deprecated
public abstract class WGlassDetection extends KWrapper<WDataConfig> {

    private WData mData;

    private native long createGlassdetection(WData self, long mainNativePointer, boolean easyLog);
    private native boolean processGlassdetection(WData self, long mainNativePointer, long nativeInstance);
    private native void releaseGlassdetection(WData self, long mainNativePointer, long nativeInstance);

    /**
     * Calls initData() only while mData is null, so a non-null WData is built once and then
     * reused.
     */
    protected WData getData(){
        if (mData == null){
            mData = initData();
        }
        return mData;
    }
    public abstract WData initData();

    public WGlassDetection(WDataConfig config) {
        super(config);
    }

    @Override
    public SparseArray<Long> impliciteNativeInstance() {
        SparseArray<Long> newNativesTab = new SparseArray<Long>();
        // The WData and its main native pointer passed here are the same ones later given to
        // process and release.
        newNativesTab.put(WData.KEY_GLASS_DETECTION, createGlassdetection(getData(), getData().getMainNativePointer(), KLog.EASY_LOG));
        return newNativesTab;
    }

    @Override
    public void impliciteNativeRelease() {
        releaseGlassdetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_GLASS_DETECTION));
    }

    public boolean process() {
        // If the table has no entry under the key, the null from SparseArray.get fails to unbox
        // and throws NullPointerException.
        return processGlassdetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_GLASS_DETECTION));
    }
}
