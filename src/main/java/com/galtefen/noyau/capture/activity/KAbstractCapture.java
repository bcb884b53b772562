package com.galtefen.noyau.capture.activity;

import android.app.Activity;
import android.os.Bundle;

import com.galtefen.noyau.capture.KAbstractControler;
import com.galtefen.noyau.multiThread.KThreadManager;

import org.opencv.core.Mat;

/**
 * Classe de gestion de capture avec une exécution dans un autre Thread.<br>
 * {@link KThreadManager} - Gestionnaire de Thread.<br>
 * {@link KAbstractControler} - Le controleur de base de la capture.<br>
 */
@Deprecated
public abstract class KAbstractCapture<T extends KThreadManager<?>, S, C extends KAbstractControler> extends Activity {
	
    // l'instance de la cam
    private S surfaceCamera;

    // controleur de capture
    private C captureControler;

    // gestionnaire de thread
    private T manager;

    /**
     * Gérer les capture
     */
    public C getControler(){

        return captureControler;
    }

        /**
         * Fabrique du Controler
         *
         * @return un nouveau controleur de séquence
         */
        public abstract C initControler();

    /**
     * L'instance de la source
     */
    public S getCamera(){

        return surfaceCamera;
    }

        /**
         * Fabrique de la source de capture
         * @return une nouvelle surface camera.
         */
        public abstract S initCamera();

    /**
     * L'instance du manager
     */
    public T getManager(){
    	
    	return manager;
    }
    
    /**
     * Fabrique du gestionnaire de thread
     */
    public abstract T initManager();


    @Override
    public void onPause(){

        // Stops the preview before the activity pauses; onResume turns it back on.
        getControler().disableCaptureToPreview();
        super.onPause();
    }

    @Override
    public void onResume(){

        getControler().enableCaptureToPreview();
        super.onResume();
    }

    @Override
    public void onDestroy(){

        getControler().disableCaptureToPreview();
        super.onDestroy();
    }

    /**
     * A la creation, on initialise le controleur de capture du flux vidéo de la caméra courant.
     *
     * @param savedInstanceState si réveil de l'application
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        // The camera and manager are built before the controller because the controllers reach the
        // source through getCamera().
        super.onCreate(savedInstanceState);

        // les instances
        surfaceCamera = initCamera();
        manager = initManager();

        // controleur
        captureControler = initControler();
    }

	/**
	 * Relance le gestionnaire de thread s'il n'est pas demarre.
	 */
	@Override
	protected void onStart(){

		super.onStart();
		
		// le gestionnaire est tue a l'arret de l'activite, il faut le relancer
        if(getManager().getState() != KThreadManager.KThreadManagerState.STARTED){
        	
        	// onStop kills the manager, so coming back to the foreground must restart it. It is
        	// left alone if it is already STARTED.
        	getManager().restart();
        }
	}
	
	@Override
	protected void onStop(){
		
		// Killed on every stop, and onStart restarts it, so the thread work only runs while the
		// activity is visible.
		getManager().kill();
		
		super.onStop();
	}
    
    /**
     * Evenement lors de la capture pour effctuer un traitement sur la Mat
     *
     * @param inputFrame la mat
     */
    public abstract void onCaptureToProcess(Mat inputFrame);

}
