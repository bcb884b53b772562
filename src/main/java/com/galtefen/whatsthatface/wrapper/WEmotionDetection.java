/*
 * Connects one native emotion-detection instance to the WData that a subclass supplies through
 * initData(). impliciteNativeInstance creates the instance and returns a table holding just that
 * entry. process and impliciteNativeRelease look the handle up again through getNativePointer().
 */
package com.galtefen.whatsthatface.wrapper;

import android.util.SparseArray;

import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.wrapper.KWrapper;

/**
 * Binds the native emotion detector to a WData. Its handle is stored under
 * KEY_EMOTION_DETECTION, and create, process and release must all use that same key.
 */
@Deprecated
public abstract class WEmotionDetection extends KWrapper<WDataConfig> {
    private WData mData;

    private native long createEmotiondetection(WData self, long mainNativePointer, boolean easyLog);
    private native boolean processEmotiondetection(WData self, long mainNativePointer, long nativeInstance);
    private native void releaseEmotiondetection(WData self, long mainNativePointer, long nativeInstance);

    /**
     * Calls initData() on first use and caches the result; if initData() returns null, the next
     * call tries again.
     */
    protected WData getData(){
        if (mData == null){
            mData = initData();
        }
        return mData;
    }
    public abstract WData initData();

    public WEmotionDetection(WDataConfig config) {
        super(config);
    }

    @Override
    public SparseArray<Long> impliciteNativeInstance() {
        SparseArray<Long> newNativesTab = new SparseArray<Long>();
        newNativesTab.put(WData.KEY_EMOTION_DETECTION, createEmotiondetection(getData(), getData().getMainNativePointer(), KLog.EASY_LOG));
        return newNativesTab;
    }

    @Override
    public void impliciteNativeRelease() {
        releaseEmotiondetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_EMOTION_DETECTION));
    }

    public boolean process() {
        // If no handle is stored under the key, SparseArray.get returns null, and unboxing it to
        // long throws NullPointerException before the native call.
        return processEmotiondetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_EMOTION_DETECTION));
    }
}
