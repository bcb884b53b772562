package com.galtefen.whatsthatface.wrapper;

import android.util.SparseArray;

import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.wrapper.KWrapper;

/**
 * Binds the native gender detector to a WData. Create, process and release all share
 * KEY_GENDER_DETECTION in the native table.
 */
@Deprecated
public abstract class WGenderDetection extends KWrapper<WDataConfig> {

    private WData mData;

    private native long createGenderdetection(WData self, long mainNativePointer, boolean easyLog);
    private native boolean processGenderdetection(WData self, long mainNativePointer, long nativeInstance);
    private native void releaseGenderdetection(WData self, long mainNativePointer, long nativeInstance);

    /**
     * initData runs on first use and its result is cached. A null result is retried on the next
     * call.
     */
    protected WData getData(){
        if (mData == null){
            mData = initData();
        }
        return mData;
    }
    public abstract WData initData();

    public WGenderDetection(WDataConfig config) {
        super(config);
    }

    @Override
    public SparseArray<Long> impliciteNativeInstance() {
        SparseArray<Long> newNativesTab = new SparseArray<Long>();
        newNativesTab.put(WData.KEY_GENDER_DETECTION, createGenderdetection(getData(), getData().getMainNativePointer(), KLog.EASY_LOG));
        return newNativesTab;
    }

    @Override
    public void impliciteNativeRelease() {
        releaseGenderdetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_GENDER_DETECTION));
    }

    //Fonction qui s'assure de lancer le process dans la classe native
    public boolean process() {
        // Uses the handle stored under KEY_GENDER_DETECTION by impliciteNativeInstance.
        return processGenderdetection(getData(), getData().getMainNativePointer(), getNativePointer().get(WData.KEY_GENDER_DETECTION));
    }
}
