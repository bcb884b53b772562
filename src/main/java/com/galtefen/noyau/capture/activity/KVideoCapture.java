package com.galtefen.noyau.capture.activity;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galtefen.noyau.capture.KAbstractControler;
import com.galtefen.noyau.capture.input.KInputCamId;
import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.multiThread.KThreadManager;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Classe de gestion de capture avec une exécution dans un autre Thread.<br>
 * {@link KThreadManager} - Gestionnaire de Thread.<br>
 * {@link KAbstractControler} - Le controleur de base de la capture.<br>
 */
@Deprecated
public abstract class KVideoCapture<T extends KThreadManager<?>> extends KAbstractCapture<T, VideoView, KVideoCapture.KVideoControler> {
	
    private Bitmap cachedBitmap;
    private Mat bufferedMat;

    private MediaController mediacontroller;

    /**
     * L'Uri de la video source
     */
    public abstract Uri getVideoPath();

    /**
     * Demander au flux video la Mat courante.
     *
     * @return Mat
     */
    protected Mat requestCapture() throws IllegalStateException{
    	
        if(KLog.IF()) KLog.v("stdout", "Camera::curentPosition: " + getCamera().getCurrentPosition());
        if(KLog.IF()) KLog.v("stdout", "Camera::getDuration: " + getCamera().getDuration());

        // A new retriever is opened and released on each call, so each frame pays the cost of
        // opening the source.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, getVideoPath());

            // position en millisecondes convertie en microsecondes
            cachedBitmap = retriever.getFrameAtTime(getCamera().getCurrentPosition() * 1000L);
            // A position without a decodable frame fails like an unstable stream, so the frame is skipped.
            if(cachedBitmap == null) throw new IllegalStateException("no frame at the current position");
            // The frame is halved in both sides before conversion, e.g. 1920x1080 becomes 960x540.
            cachedBitmap = Bitmap.createScaledBitmap(cachedBitmap, cachedBitmap.getWidth() / 2, cachedBitmap.getHeight() / 2, true);

            bufferedMat = new Mat(cachedBitmap.getWidth(), cachedBitmap.getHeight(), CvType.CV_8UC4);
            Utils.bitmapToMat(cachedBitmap, bufferedMat);
        
            return bufferedMat;
        }
        finally {
            // Released on every path, failed frames included.
            try { retriever.release(); } catch (java.io.IOException exc) { /* declared by newer APIs; the retriever is dropped anyway */ }
        }
    }

    /**
     * Tentative d'utiliser le principe de paresseux pour l'attribution d'un controleur de capture video.
     */
    public class KVideoControler extends KAbstractControler {

        private volatile Thread videoCaptureExecutor;

        // constructor
        public KVideoControler(){ }

        /**
         * Rendre visible le flux vidéo
         */
        @Override
        public void enableCaptureToPreview(){

            if(getCamera() != null){

                // A new MediaController and prepared listener are set each time the preview is
                // enabled. Capture only begins once the video is prepared.
                mediacontroller = new MediaController(KVideoCapture.this);
                mediacontroller.setAnchorView(getCamera());
                getCamera().setMediaController(mediacontroller);
                getCamera().setVideoURI(getVideoPath());

                getCamera().requestFocus();
                getCamera().setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

                    @Override
                    public void onPrepared(MediaPlayer mp){

                        // Looping keeps playback going, so the capture thread is not ended by the
                        // video reaching its end.
                        mp.setLooping(true);
                        start();
                    }
                });
            }
        }

        /**
         * Ne rend pas visible le flux vidéo
         */
        @Override
        public void disableCaptureToPreview(){

            if(getCamera() != null){

                // Nulling the executor field is what makes the capture loop exit on its next
                // check; a later start sets a new thread, which the old loop does not take as its own.
                getCamera().stopPlayback();
                getCamera().setOnPreparedListener(null);
                videoCaptureExecutor = null;
            }
        }

        public void start(){

            getCamera().start();

            videoCaptureExecutor = new Thread(){

                @Override
                public void run(){

                    // Playback state is read once when the thread starts. If the view is not
                    // playing, or throws, the loop never runs.
                    boolean videoCaptureEnable = false;
                    try{
                        videoCaptureEnable = getCamera().isPlaying();
                    }
                    catch(IllegalStateException exc){
                        if(KLog.IF()) KLog.e("stdout", "err: flux video instable.", exc);
                    }

                    // After the start check, the loop stops once the executor field no longer
                    // holds this thread: nulled by disableCaptureToPreview, or replaced by a new start.
                    while(videoCaptureEnable && videoCaptureExecutor == this){

                        if(getControler().isCaptureToProcess()){

                            try{
                                Mat frame = requestCapture();

                                if(KLog.IF()) KLog.v("stdout", "onCaptureToProcess >> " + (frame != null ? frame.cols() + "/" + frame.rows() : "#null"));

                                // traitement de l'image
                                onCaptureToProcess(frame);
                            }
                            catch(IllegalStateException exc){
                                // A failed frame is logged and skipped; the loop keeps polling.
                                if(KLog.IF()) KLog.e("stdout", "err: flux video instable.", exc);
                            }
                        }
                        
                        try{
                        	// Frames are polled at most about every 100 ms, plus the time taken by
                        	// extraction and processing.
                        	Thread.sleep(100);
                        }
                        catch(InterruptedException e){
                        	/* Nothing */
                        }
                    }

                    if(videoCaptureExecutor == this) videoCaptureExecutor = null;
                }
            };

            videoCaptureExecutor.start();
        }

        /**
         * Indique si le CalcFps est afficher ou pas.
         */
        @Override
        @Deprecated
        public boolean isFpsMeterEnable(){

            // A video view has no FPS meter, so these methods report nothing and do nothing.
            return false;
        }

        /**
         * Rend visible le CalcFps
         */
        @Override
        @Deprecated
        public void enableFpsMeter(){ }

        /**
         * Ne rend pas visible le CalcFps
         */
        @Override
        @Deprecated
        public void disableFpsMeter(){ }

        /**
         * Une surface Video ne supporte pas la fonction de double camera.
         */
        @Override
        @Deprecated
        public KInputCamId switchMode(){

            return null;
        }

        /**
         * La derniere valeur du control CalcFps.
         */
        @Override
        @Deprecated
        public String getLastFps(){

            return null;
        }
    }
}
