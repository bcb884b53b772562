/*
 * Runs face analysis on camera frames through a chain of Java thread pools. onImplLoad builds a
 * capture manager whose face pool has faceMaxThread workers, then adds an eyes, gender, glass or
 * emotion pool for each detection flag that is on. Every worker's wrapper returns the same mData,
 * so all stages read and write one shared result object. Each frame that passes the throttle in
 * onCaptureToProcess becomes a face request. A face result can queue an eyes request, and a
 * successful eyes pass queues gender, glass and emotion requests. Each stage stamps
 * lastResultTriggered and calls its own optional listener.
 */
package com.galtefen.whatsthatface.common;

import android.content.Context;

import com.galtefen.noyau.capture.input.KCaptureInput;
import com.galtefen.noyau.capture.manager.KCaptureManager;
import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.multiThread.KThreadExecutor;
import com.galtefen.noyau.multiThread.KThreadManager;
import com.galtefen.noyau.multiThread.KThreadRequest;
import com.galtefen.noyau.wrapper.KWrapperThreadExecutor;
import com.galtefen.whatsthatface.wrapper.KFacesData;
import com.galtefen.whatsthatface.wrapper.WData;
import com.galtefen.whatsthatface.wrapper.WDataConfig;
import com.galtefen.whatsthatface.wrapper.WEmotionDetection;
import com.galtefen.whatsthatface.wrapper.WEyesDetection;
import com.galtefen.whatsthatface.wrapper.WFaceDetection;
import com.galtefen.whatsthatface.wrapper.WGenderDetection;
import com.galtefen.whatsthatface.wrapper.WGlassDetection;

import org.opencv.core.Mat;

@Deprecated
public abstract class WTFServiceJava<I extends KCaptureInput> extends WTFService<I> {

    @Deprecated
    public WTFServiceJava(Context ctx) {
        super(ctx);
    }


//<editor-fold desc="Customisation">


    @Override
    public WData initData(WDataConfig cfg, KFacesData datas) {
        // Builds the shared result object from the current detection configuration and mFacesData;
        // the false flag is where this differs from the native service, which passes true.
        return new WData(getDetectionConfig(), mFacesData, false);
    }


    //</editor-fold>


    //<editor-fold desc="Initialisation">



    private WTFServiceJava<I>.EYDThreadManager mEyesManager;
    /**
     * Each optional stage manager, like mEyesManager above, stays null when its detection flag is
     * off; the chaining code tests these fields for null to skip a stage.
     */
    private WTFServiceJava<I>.GEDThreadManager mGenderManager;
    private WTFServiceJava<I>.GLDThreadManager mGlassManager;
    private WTFServiceJava<I>.EMDThreadManager mEmotionManager;

    @Override
    public void onImplLoad() {

        // The face pool is sized by faceMaxThread, and the capture input comes from the subclass's
        // initServiceInput with the input configuration applied before it is handed over.
        mCaptureManager = new WTFCaptureManager() {

            @Override
            public FADThreadManager initManager() {
                return new FADThreadManager(getDetectionConfig().faceMaxThread);
            }

            @Override
            public I initInput() {
                I input = initServiceInput();
                input.setConfig(getInputConfig());
                return input;
            }
        };


        // Each face executor gets its own WFaceDetection, but every initData override returns the
        // same mData. This loop needs mCaptureManager to be assigned already, since it walks the
        // executors that initManager created.
        for (KThreadExecutor e : mCaptureManager.getManager().getExecutor()) {
            ((FADThreadExecutor) e).setWrapper(new WFaceDetection(getDetectionConfig()) {
                @Override
                public WData initData() {
                    return mData;
                }
            });
        }


        // EyesManager
        if (getDetectionConfig().eyesDetection) {
            // The eyes pool is attached to the capture manager beside the face pool, and each of
            // its executors gets a wrapper that writes into the shared mData.
            mEyesManager = new EYDThreadManager(getDetectionConfig().eyesMaxThread);
            mCaptureManager.attachManager(mEyesManager);
            for (KThreadExecutor e : mEyesManager.getExecutor()) {
                ((EYDThreadExecutor) e).setWrapper(new WEyesDetection(getDetectionConfig()) {
                    @Override
                    public WData initData() {
                        return mData;
                    }
                });
            }
        }

        // OnGenderCompleted
        if (getDetectionConfig().genderDetection) {
            // Gender uses the same pattern: a pool of genderMaxThread workers, attached, each with
            // a wrapper over mData.
            mGenderManager = new GEDThreadManager(getDetectionConfig().genderMaxThread);
            mCaptureManager.attachManager(mGenderManager);
            for (KThreadExecutor e : mGenderManager.getExecutor()) {
                ((GEDThreadExecutor) e).setWrapper(new WGenderDetection(getDetectionConfig()) {
                    @Override
                    public WData initData() {
                        return mData;
                    }
                });
            }
        }

        // OnGlassCompleted
        if (getDetectionConfig().glassDetection) {
            // Glass uses the same pattern, with glassMaxThread workers.
            mGlassManager = new GLDThreadManager(getDetectionConfig().glassMaxThread);
            mCaptureManager.attachManager(mGlassManager);
            for (KThreadExecutor e : mGlassManager.getExecutor()) {
                ((GLDThreadExecutor) e).setWrapper(new WGlassDetection(getDetectionConfig()) {
                    @Override
                    public WData initData() {
                        return mData;
                    }
                });
            }
        }

        // Emotion Detection
        if (getDetectionConfig().emotionDetection) {
            // Emotion uses the same pattern, with emotionMaxThread workers.
            mEmotionManager = new EMDThreadManager(getDetectionConfig().emotionMaxThread);
            mCaptureManager.attachManager(mEmotionManager);
            for (KThreadExecutor e : mEmotionManager.getExecutor()) {
                ((EMDThreadExecutor) e).setWrapper(new WEmotionDetection(getDetectionConfig()) {
                    @Override
                    public WData initData() {
                        return mData;
                    }
                });
            }
        }
    }
    //</editor-fold>


    //<editor-fold desc="CaptureManager">

    protected abstract class WTFCaptureManager extends KCaptureManager<WTFServiceJava<I>.FADThreadManager, I> {


        /**
         * Null or empty frames are dropped before the throttle, so they never move lastDetect.
         */
        @Override
        public void onCaptureToProcess(Mat mRgba) {

            if (mRgba == null || mRgba.empty())
                return;

            // Throttle
            long curr = System.currentTimeMillis();
            // A frame is queued only when more than faceMinThreadTime ms have passed since the
            // last accepted one. For example, with a 100 ms minimum and lastDetect at 1000, a
            // frame at 1100 is skipped and a frame at 1101 is queued.
            if (lastDetect + getDetectionConfig().faceMinThreadTime < curr) {
                lastDetect = curr;
                getManager().registerRequest(genererRequeteFAD(mRgba));
            }
        }


    }

    /**
     * Time of the last frame sent to face detection. Starting at -1 lets the first frame through
     * for any ordinary minimum time.
     */
    private long lastDetect = -1;

    //</editor-fold>


    //<editor-fold desc="Face treatment">
    /* FACE DETECTION */
    private class FADThreadManager extends KThreadManager<FADThreadExecutor> {
        public FADThreadManager(int nThread) {
            super(nThread);
        }

        @Override
        public FADThreadExecutor initExecutor(long id) {
            return new FADThreadExecutor(id);
        }
    }

    /**
     * Holds the WFaceDetection wrapper that onImplLoad sets on every face executor.
     */
    private class FADThreadExecutor extends KWrapperThreadExecutor<WFaceDetection> {

        public FADThreadExecutor(long id) {
            super(id);
        }
    }

    /**
     * The request receives the live frame but works on a private copy made in onStart. That copy
     * is the one processed and then released in onProcess.
     */
    private KThreadRequest<WTFServiceJava<I>.FADThreadExecutor> genererRequeteFAD(final Mat mRgba) {

        return new KThreadRequest<FADThreadExecutor>() {

            Mat tempRgba;

            @Override
            public boolean onStart(FADThreadExecutor executor) {

                // The copy is made while holding the frame's own monitor, so later work does not
                // depend on the caller's Mat. An OutOfMemoryError while copying is logged and
                // reported through a false return.
                synchronized (mRgba) {
                    tempRgba = new Mat();
                    try {
                        mRgba.copyTo(tempRgba);
                        return true;
                    } catch (OutOfMemoryError exc) {
                        KLog.e("stdout", "err->OutOfMemory: " + exc.getMessage());
                        return false;
                    }
                }
            }

            @Override
            public void onProcess(FADThreadExecutor executor) {

                // countFace stays 0 when the executor has no wrapper, which leads to onNothing
                // being called.
                int countFace = 0;
                WFaceDetection w = executor.getWrapper();
                if (w != null)
                    countFace = w.process(tempRgba);

                // Every stage stamps this time, whether or not it found anything.
                lastResultTriggered = System.currentTimeMillis();
                if (onFaceDetectionCompleted != null)
                    if (countFace > 0)
                        onFaceDetectionCompleted.onDetected(countFace);
                    else
                        onFaceDetectionCompleted.onNothing();


                // The copy is released only after detection and the listener calls, and before any
                // eyes request is queued; eyes requests never use the frame.
                if (!tempRgba.empty()) {
                    synchronized (tempRgba) {
                        tempRgba.release();
                    }
                }

                // An interrupted executor still releases its copy and notifies the listener, but
                // it queues no eyes request.
                if (executor.isInterrupted())
                    return;

                // Eyes run for exactly one face, or for any face count when tracker identification
                // is on, and only if mData agrees. With tracking off, 2 faces queue nothing; with
                // tracking on, 2 faces can queue eyes.
                if ((mDetectionConfig.trackerFaceIdentification && countFace > 0) || countFace == 1) {
                    if (mEyesManager != null && mData.shouldDetectEyes())
                        mEyesManager.registerRequest(genererRequeteEYD());
                }
            }

            @Override
            public void onFinish(FADThreadExecutor executor) {
            }
        };
    }

    //</editor-fold>


    //<editor-fold desc="Eyes treatment">
    /* EYES DETECTION */
    private class EYDThreadManager extends KThreadManager<EYDThreadExecutor> {

        public EYDThreadManager(int nThread) {
            super(nThread);
        }

        @Override
        public EYDThreadExecutor initExecutor(long id) {
            return new EYDThreadExecutor(id);
        }
    }

    private class EYDThreadExecutor extends KWrapperThreadExecutor<WEyesDetection> {
        public EYDThreadExecutor(long id) {
            super(id);
        }
    }

    /**
     * Takes no frame; the eyes wrapper works from the shared mData that the face pass filled in.
     */
    private KThreadRequest<WTFServiceJava<I>.EYDThreadExecutor> genererRequeteEYD() {

        return new KThreadRequest<EYDThreadExecutor>() {
            @Override
            public boolean onStart(EYDThreadExecutor executor) {
                return true;
            }

            @Override
            public void onProcess(EYDThreadExecutor executor) {

                boolean result = false;
                WEyesDetection w = executor.getWrapper();
                if (w != null)
                    result = w.process();

                lastResultTriggered = System.currentTimeMillis();

                // A failed eyes pass stops the chain: no listener call and no later stages, only a
                // log line when logging is enabled.
                if (result) {
                    if (onEyesDetectionCompleted != null)
                        onEyesDetectionCompleted.onProcess();

                    // An interrupted executor stops after the eyes listener, so gender, glass and
                    // emotion requests are queued only from an uninterrupted pass. Each is queued
                    // only if its manager exists.
                    if (executor.isInterrupted())
                        return;

                    // Declenchement des autres process
                    if (mGenderManager != null)
                        mGenderManager.registerRequest(genererRequeteGED());
                    if (mGlassManager != null)
                        mGlassManager.registerRequest(genererRequeteGLD());

                    if(mEmotionManager != null)
                        mEmotionManager.registerRequest(genererRequeteEMD());

                } else
                    if (KLog.IF())
                        KLog.e("stdout", "err: Eyes detection a echouee !");
            }

            @Override
            public void onFinish(EYDThreadExecutor executor) {
            }
        };
    }

    /**
     * Stays null until the setter is called, and the eyes request calls it only when it is
     * non-null.
     */
    private OnEyesDetectionCompleted onEyesDetectionCompleted;

    public interface OnEyesDetectionCompleted {
        void onProcess();
    }

    public void setOnEyesDetectionCompleted(OnEyesDetectionCompleted onEyesDetectionCompleted) {
        this.onEyesDetectionCompleted = onEyesDetectionCompleted;
    }

    //</editor-fold>


    //<editor-fold desc="Gender treatment">
    /* GENDER DETECTION */
    private class GEDThreadManager extends KThreadManager<GEDThreadExecutor> {

        public GEDThreadManager(int nThread) {
            super(nThread);
        }

        @Override
        public GEDThreadExecutor initExecutor(long id) {
            return new GEDThreadExecutor(id);
        }
    }

    private class GEDThreadExecutor extends KWrapperThreadExecutor<WGenderDetection> {
        public GEDThreadExecutor(long id) {
            super(id);
        }
    }

    /**
     * Like the eyes request, this works only on mData. A false result or a missing wrapper skips
     * the listener without logging.
     */
    private KThreadRequest<WTFServiceJava<I>.GEDThreadExecutor> genererRequeteGED() {

        return new KThreadRequest<GEDThreadExecutor>() {
            @Override
            public boolean onStart(GEDThreadExecutor executor) {
                return true;
            }

            @Override
            public void onProcess(GEDThreadExecutor executor) {

                boolean result = false;
                WGenderDetection w = executor.getWrapper();
                if (w != null)
                    result = w.process();

                lastResultTriggered = System.currentTimeMillis();

                if (result && onGenderDetectionCompleted != null)
                    onGenderDetectionCompleted.onProcess();
            }

            @Override
            public void onFinish(GEDThreadExecutor executor) {
            }
        };
    }

    private OnGenderDetectionCompleted onGenderDetectionCompleted;



    public interface OnGenderDetectionCompleted {
        void onProcess();
    }

    public void setOnGenderCompleted(OnGenderDetectionCompleted onGenderDetectionCompleted) {
        this.onGenderDetectionCompleted = onGenderDetectionCompleted;
    }

    //</editor-fold>


    //<editor-fold desc="Glass treatment">
    /* GLASS DETECTION */
    private class GLDThreadManager extends KThreadManager<GLDThreadExecutor> {

        public GLDThreadManager(int nThread) {
            super(nThread);
        }

        @Override
        public GLDThreadExecutor initExecutor(long id) {
            return new GLDThreadExecutor(id);
        }
    }

    private class GLDThreadExecutor extends KWrapperThreadExecutor<WGlassDetection> {
        public GLDThreadExecutor(long id) {
            super(id);
        }
    }

    /**
     * Same shape as the gender request, using the glass wrapper and listener.
     */
    private KThreadRequest<WTFServiceJava<I>.GLDThreadExecutor> genererRequeteGLD() {

        return new KThreadRequest<GLDThreadExecutor>() {
            @Override
            public boolean onStart(GLDThreadExecutor executor) {
                return true;
            }

            @Override
            public void onProcess(GLDThreadExecutor executor) {

                boolean result = false;
                WGlassDetection w = executor.getWrapper();
                if (w != null)
                    result = w.process();

                lastResultTriggered = System.currentTimeMillis();

                if (result && onGlassDetectionCompleted != null)
                    onGlassDetectionCompleted.onProcess();
            }

            @Override
            public void onFinish(GLDThreadExecutor executor) {
            }
        };
    }


    private OnGlassDetectionCompleted onGlassDetectionCompleted;

    public interface OnGlassDetectionCompleted {
        void onProcess();
    }

    public void setOnGlassCompleted(OnGlassDetectionCompleted onGlassDetectionCompleted) {
        this.onGlassDetectionCompleted = onGlassDetectionCompleted;
    }

    //</editor-fold>


    //<editor-fold desc="Emotion treatment">
    /* EMOTION DETECTION */
    private class EMDThreadManager extends KThreadManager<EMDThreadExecutor> {

        public EMDThreadManager(int nThread) {
            super(nThread);
        }

        @Override
        public EMDThreadExecutor initExecutor(long id) {
            return new EMDThreadExecutor(id);
        }
    }

    private class EMDThreadExecutor extends KWrapperThreadExecutor<WEmotionDetection> {
        public EMDThreadExecutor(long id) {
            super(id);
        }
    }

    /**
     * Same shape as the gender request, using the emotion wrapper and listener.
     */
    private KThreadRequest<WTFServiceJava<I>.EMDThreadExecutor> genererRequeteEMD() {

        return new KThreadRequest<EMDThreadExecutor>() {
            @Override
            public boolean onStart(EMDThreadExecutor executor) {
                return true;
            }

            @Override
            public void onProcess(EMDThreadExecutor executor) {

                boolean result = false;
                WEmotionDetection w = executor.getWrapper();
                if (w != null)
                    result = w.process();

                lastResultTriggered = System.currentTimeMillis();

                if (result && onEmotionDetectionCompleted != null)
                    onEmotionDetectionCompleted.onProcess();
            }

            @Override
            public void onFinish(EMDThreadExecutor executor) {
            }
        };
    }


    private OnEmotionDetectionCompleted onEmotionDetectionCompleted;

    public interface OnEmotionDetectionCompleted {
        void onProcess();
    }

    /**
     * Can be replaced at any time; each emotion request reads the field when it finishes, not when
     * it is queued.
     */
    public void setOnEmotionCompleted(OnEmotionDetectionCompleted onEmotionDetectionCompleted) {
        this.onEmotionDetectionCompleted = onEmotionDetectionCompleted;
    }

    //</editor-fold>
}
