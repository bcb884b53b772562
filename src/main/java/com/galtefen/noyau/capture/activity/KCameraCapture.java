package com.galtefen.noyau.capture.activity;

import android.os.Bundle;

import com.galtefen.noyau.capture.KAbstractControler;
import com.galtefen.noyau.capture.input.KCameraView;
import com.galtefen.noyau.capture.input.KCaptureInputListener;
import com.galtefen.noyau.capture.input.KInputCamId;
import com.galtefen.noyau.capture.input.KInputFrame;
import com.galtefen.noyau.multiThread.KThreadManager;

import org.opencv.core.Mat;

/**
 * Classe de gestion de capture avec une exécution dans un autre Thread.<br>
 * {@link KThreadManager} - Gestionnaire de Thread.<br>
 * {@link KAbstractControler} - Le controleur de base de la capture.<br>
 */
@Deprecated
public abstract class KCameraCapture<T extends KThreadManager<?>> extends KAbstractCapture<T, KCameraView, KCameraCapture.KCameraControler> implements KCaptureInputListener {

    @Override
    protected void onCreate(Bundle savedInstanceState){

        // The camera is created in the parent onCreate, so the listener can only be attached after
        // this call.
        super.onCreate(savedInstanceState);

        // ecoute du flux de la camera
        getCamera().setCameraInputListener(this);
    }

    /**
     * Control du style de capture.
     */
    @Override
    public void onCaptureViewStarted(int width, int height){ }

    @Override
    public void onCaptureViewStopped(){ }

    @Override
    public Mat onCaptureFrame(KInputFrame inputFrame){

        Mat rgba = inputFrame.rgba();

        // Frames are only handed for processing when the controller allows it. A null rgba frame
        // is skipped but still returned.
        if(rgba != null && getControler().isCaptureToProcess()){

            onCaptureToProcess(rgba);
        }

        // The same Mat instance given to onCaptureToProcess is returned, so any changes made there
        // are kept in the returned frame.
        return rgba;
    }

    /**
     * Tentative d'utiliser le principe de paresseux pour l'attribution d'un controleur de capture camera.
     */
    public class KCameraControler extends KAbstractControler {

    	// constructor
        public KCameraControler(){ }

        /**
         * Rendre visible le flux vidéo
         */
        @Override
        public void enableCaptureToPreview(){

            // Every controller method checks for a missing camera and then does nothing or returns
            // null/false.
            if(getCamera() != null){

                getCamera().enableView();
            }
        }

        /**
         * Ne rend pas visible le flux vidéo
         */
        @Override
        public void disableCaptureToPreview(){

            if(getCamera() != null){

                getCamera().disableView();
            }
        }

        /**
         * Indique si le CalcFps est afficher ou pas.
         */
        @Override
        public boolean isFpsMeterEnable(){

            if(getCamera() != null && getCamera().isFpsMeterEnable()){

                return true;
            }

            return false;
        }

        /**
         * Rend visible le CalcFps
         */
        @Override
        public void enableFpsMeter(){

            if(getCamera() != null){

                getCamera().enableFpsMeter();
            }
        }

        /**
         * Ne rend pas visible le CalcFps
         */
        @Override
        public void disableFpsMeter(){

            if(getCamera() != null){

                getCamera().disableFpsMeter();
            }
        }

        /**
         * La derniere valeur du control CalcFps.
         */
        @Override
        public String getLastFps(){

            return getCamera() != null ? getCamera().getLastFps() : null;
        }

        @Override
        public KInputCamId switchMode(){

            if(getCamera() != null){

                // si ce n'est pas la camera avant
                if(getCamera().getCameraIndex() != KInputCamId.CAMERA_ID_FRONT){

                    // on passe sur la camera avant
                    getCamera().setCameraIndex(KInputCamId.CAMERA_ID_FRONT);
                }
                else{

                    getCamera().setCameraIndex(KInputCamId.CAMERA_ID_BACK);
                }

                // Returns the index read back from the view after the change.
                return getCamera().getCameraIndex();
            }

            // With no camera the mode cannot be switched, and null is returned.
            return null;
        }
    }
}
