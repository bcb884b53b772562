/*
 * Connects one native face-detection instance to the WData that a subclass supplies through
 * initData(). impliciteNativeInstance creates the instance in a one-entry table. process hands an
 * RGBA Mat to it and returns the native int result, and impliciteNativeRelease frees it using the
 * same handle.
 */
package com.galtefen.whatsthatface.wrapper;

import android.util.SparseArray;

import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.wrapper.KWrapper;

import org.opencv.core.Mat;

/**
 * Binds the native face detector to a WData. Create, process and release all share
 * KEY_FACE_DETECTION in the native table.
 */
@Deprecated
public abstract class WFaceDetection extends KWrapper<WDataConfig> {

    private WData mData;

    private native long createFacedetection(WData self, long mainNativePointer, boolean easyLog);
    private native int processFacedetection(WData self, long mainNativePointer, long nativeInstance, Object matRgba, long matAddr);
    private native void releaseFacedetection(WData self, long mainNativePointer, long nativeInstance);

    /**
     * Lazily obtains the WData from initData() and caches it; a null result is retried on the next
     * call.
     */
    protected WData getData(){
        if (mData == null){
            mData = initData();
        }
        return mData;
    }
    public abstract WData initData();

    public WFaceDetection(WDataConfig config) {
        super(config);
    }

    @Override
    public SparseArray<Long> impliciteNativeInstance() {
        SparseArray<Long> newNativesTab = new SparseArray<Long>();
        newNativesTab.put(WData.KEY_FACE_DETECTION, createFacedetection(getData(), getData().getMainNativePointer(), KLog.EASY_LOG));
        return newNativesTab;
    }

    @Override
    public void impliciteNativeRelease() {
        releaseFacedetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_FACE_DETECTION));
    }

    public int process(Mat matRgba) {
        // Passes both the Mat object and the address of its native matrix from getNativeObjAddr().
        // A null matRgba throws NullPointerException in Java before any native call, as does a
        // missing table entry when unboxed.
        return processFacedetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_FACE_DETECTION), matRgba, matRgba.getNativeObjAddr());
    }
}
