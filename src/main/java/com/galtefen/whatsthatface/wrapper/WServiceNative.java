/*
 * Drives the native processing service, creating a licence manager and a service, then forwarding
 * frames, state switches, scenarios and recording requests to them. Both handles come from one
 * table built by impliciteNativeInstance, which returns the existing table instead while isAlive()
 * is true. getData() calls initData() once and caches the WData. The service and licence methods
 * look their handles up on every call, so they depend on that table holding its entries.
 */
package com.galtefen.whatsthatface.wrapper;

import android.util.SparseArray;

import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.wrapper.KWrapper;

import org.opencv.core.Mat;

/**
 * Wraps the native service and licence manager. The native table holds the licence manager under
 * key 25 and the service under KEY_SERVICE_NATIF. Service calls read the service through
 * getServiceNativePointer, and licence calls also read 25.
 */
public abstract class WServiceNative extends KWrapper<WDataConfig> {
    private WData mData;

    private native long createLicenceManager(WData self, String appPackage,String manufacturer, String model,String operator,String os, String timezone,String uuid, String writablePathKey, String licenceKey);
    private native long createService(WData self, long mainNativePointer, boolean easyLog);
    private native boolean submitRGBA(WData self, long mainNativePointer, long service, Object matRgba, long matAddress);

    private native boolean startService(WData self, long mainNativePointer, long service);
    private native boolean pauseService(WData self, long mainNativePointer, long service);
    private native boolean killService(WData self, long mainNativePointer, long service, int timeout);
    private native void releaseService(WData self, long mainNativePointer, long service);

    private native boolean switchState(WData self, long mainNativePointer, long service, int[] _processingArray);

    private native void resetCollectedData(WData self, long mainNativePointer, long service);

    private native boolean randomScenario(WData self, long licenceManager, long mainNativePointer, long service, int min_ran, int max_ran, long max_event_time, long wait_time);
    private native boolean submitScenario(WData self, long licenceManager, long mainNativePointer, long service, int[] codes, long max_event_time, long wait_time);

    private native int getLicenceAuthErrorCode(WData self, long licenceManager);

    private native int[] getRecordedMotion(WData self, long licenceManager, long mainNativePointer, long service);

    private native boolean startRecordGender(WData self, long mainNativePointer, long service);
    private native boolean stopRecordGender(WData self, long mainNativePointer, long service);
    private native int[] getRecordedGender(WData self, long mainNativePointer, long service);

    public WData getData(){
        if (mData == null){
            mData = initData();
        }
        return mData;
    }
    public abstract WData initData();

    public WServiceNative(WDataConfig config) {
        super(config);
    }

    @Override
    public SparseArray<Long> impliciteNativeInstance() {
        // Returning the current table keeps a live wrapper from creating a second licence manager
        // and service.
        if (isAlive()){
            return getNativePointer();
        }
        SparseArray<Long> newNativesTab = new SparseArray<>();
        // createLicenceManager() yields -1 when getLicenceWrapper() returns null, and that -1 is
        // stored under 25 like any other handle.
        newNativesTab.put(25, createLicenceManager());
        newNativesTab.put(WData.KEY_SERVICE_NATIF, createService(getData(), getData().getMainNativePointer(), KLog.EASY_LOG));
        return newNativesTab;
    }

    public abstract LicenceWrapper getLicenceWrapper();
    public long createLicenceManager(){
        LicenceWrapper lw = getLicenceWrapper();
        if (lw == null){
            return -1;
        }
        // The log line includes every LicenceWrapper value except getLicenceKey(), which is only
        // passed to the native call.
        KLog.d("stdout",new StringBuilder("LM_info: ")
                .append("appPackage: ")
                .append(lw.getAppPackage() )
                .append( " manufacturer: ").append(lw.getManufacturer() )
                .append( " model: ").append(lw.getModel() )
                .append( " operator: ").append(lw.getOperator() )
                .append( " os: ").append(lw.getOs() )
                .append( " timezone: ").append(lw.getTimezone() )
                .append( " uuid: ").append(lw.getUUid() )
                .append( " writablePath: ").append(lw.getWritablePathKey()).toString());
        // Arguments follow the native signature order: package, manufacturer, model, operator, os,
        // timezone, uuid, writable path key, then licence key.
        return createLicenceManager(getData(),
                lw.getAppPackage(),
                lw.getManufacturer(),
                lw.getModel(),
                lw.getOperator(),
                lw.getOs(),
                lw.getTimezone(),
                lw.getUUid(),
                lw.getWritablePathKey(),
                lw.getLicenceKey());
    }

    protected long getServiceNativePointer(){
        // SparseArray.get returns null for a missing key, so if the table lacks the service entry
        // the unboxing to long throws NullPointerException; the same holds for key 25 below.
        return getNativePointer().get(WData.KEY_SERVICE_NATIF);
    }

    protected long getLicenceManagerNative(){
        return getNativePointer().get(25);
    }

    @Override
    public void impliciteNativeRelease() {
        // Does nothing unless isAlive() is true, and then releases the service handle.
        if (isAlive()){
            releaseService(getData(), getData().getMainNativePointer(), getServiceNativePointer());
        }
    }

    /**
     * startService, pauseService and killService each return the native call's boolean unchanged.
     */
    public boolean startService(){
        return startService(getData(), getData().getMainNativePointer(), getServiceNativePointer());
    }
    public boolean pauseService(){
        return pauseService(getData(), getData().getMainNativePointer(), getServiceNativePointer());
    }
    public boolean killService(int timeout){
        return killService(getData(), getData().getMainNativePointer(), getServiceNativePointer(), timeout);
    }

    public void resetCollectedData(){
        resetCollectedData(getData(), getData().getMainNativePointer(), getServiceNativePointer());
    }
    public boolean process(Mat matRgba) {
        // Submits the frame to the service, passing both the Mat and its native address; a null
        // matRgba throws NullPointerException before the native call.
        return submitRGBA(getData(), getData().getMainNativePointer(), getServiceNativePointer(), matRgba, matRgba.getNativeObjAddr());
    }

    public boolean switchState(int[] _processingArray){
        return switchState(getData(), getData().getMainNativePointer(), getServiceNativePointer(), _processingArray);
    }

    public boolean randomScenario(int min_ran, int max_ran, long max_event_time, long wait_time){
        // Passes the licence manager handle from key 25 as well as the service handle.
        return randomScenario(getData(), getLicenceManagerNative(), getData().getMainNativePointer(), getServiceNativePointer(), min_ran, max_ran, max_event_time, wait_time);
    }

    /**
     * Reads only the licence manager handle from key 25; neither the service handle nor the main
     * pointer is used.
     */
    public int getLicenceAuthErrorCode(){
        return getLicenceAuthErrorCode(getData(), getLicenceManagerNative());
    }

    public boolean submitScenario(KMotionEvent[] event_array, long max_event_time, long wait_time){
        // A null or empty array returns false without touching the native side or the handle
        // table.
        if (event_array == null || event_array.length == 0) return false;
        // Each event contributes only getCode(), in array order, so three events become a
        // three-element int array; a null element throws NullPointerException.
        int[] codes = new int[event_array.length];
        for (int i = 0; i < event_array.length; i++){
            codes[i] = event_array[i].getCode();
        }
        return submitScenario(getData(), getLicenceManagerNative(), getData().getMainNativePointer(), getServiceNativePointer(), codes, max_event_time, wait_time);
    }

    public int[][] getRecordedMotion(){
        int[] result =  getRecordedMotion(getData(), getLicenceManagerNative(), getData().getMainNativePointer(), getServiceNativePointer());
        int cell_size = 3;
        // The flat native result is split into rows of three: a length of 7 gives 7 / 3 = 2 rows
        // from elements 0 to 5, and integer division drops the last element. An empty result
        // yields a zero-length array.
        int mod_size = result.length / cell_size;
        int[][] ret = new int[mod_size][cell_size];
        for (int i = 0; i < mod_size; i++){
            int cursor = i * cell_size;
            ret[i][0] = result[cursor+0];
            ret[i][1] = result[cursor+1];
            ret[i][2] = result[cursor+2];
        }
        return ret;
    }

    public boolean startRecordGender(){
        return startRecordGender(getData(), getData().getMainNativePointer(), getServiceNativePointer());
    }

    public boolean stopRecordGender(){
        return stopRecordGender(getData(), getData().getMainNativePointer(), getServiceNativePointer());
    }
    public int[] getRecordedGender(){
        // Returns the native array as it comes, unlike getRecordedMotion, which regroups its
        // result.
        return getRecordedGender(getData(), getData().getMainNativePointer(), getServiceNativePointer());
    }


    // Wrapper de la licence
    public interface LicenceWrapper {
        /**
         * createLicenceManager() calls each getter once for the log line and again for the native
         * call, except getLicenceKey(), which it calls once.
         */
        String getAppPackage();

        String getManufacturer();
        String getModel();
        String getOperator();
        String getOs();
        String getTimezone();
        String getUUid();
        String getWritablePathKey();
        String getLicenceKey();
    }
}
