package com.galtefen.noyau.capture.manager;

import android.content.Context;

import com.galtefen.noyau.capture.KAbstractControler;
import com.galtefen.noyau.capture.input.KCaptureInput;
import com.galtefen.noyau.capture.input.KCaptureInputListener;
import com.galtefen.noyau.capture.input.KFrameRender;
import com.galtefen.noyau.capture.input.KInputCamId;
import com.galtefen.noyau.capture.input.KInputFrame;
import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.multiThread.KThreadManager;
import com.galtefen.noyau.tools.KValidate;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

/**
 * CaptureManager
 */

public abstract class KCaptureManager<T extends KThreadManager<?>, C extends KCaptureInput> implements KCaptureInputListener {

	/**
	 * Created once by initManager() in the constructor and never reassigned. start, update, pause
	 * and stop all act on it.
	 */
	private T manager;
	private List<KThreadManager<?>> attachedManager;
	private C input;
	private KManagerControler controler;

	/**
	 * 
	 * @return the KCaptureManager's manager
	 */
	public T getManager() {
		return manager;
	}
	
	/**
	 * Instanciate the KCaptureManager's right manager
	 *
	 * @return the KCaptureManager's right manager
	 */
	public abstract T initManager();
	
	/**
	 * @return the {@link KThreadManager}s attached to this KCaptureManager
	 */
	protected List<KThreadManager<?>> getAttachedManager() {
		// Created lazily so the loops in start, update and stop never see a null list.
		// attachManager accepts null entries, and those loops skip them.
		if(attachedManager == null) {
			attachedManager = new ArrayList<>();
		}
		return attachedManager;
	}
	
	/**
	 * Attach a new {@link KThreadManager} to manage more threads when KCaptureManager will start, pause and kill {@link KThreadManager}s
	 * 
	 */
	public void attachManager(KThreadManager<?> extManager) {
		getAttachedManager().add(extManager);
	}

	/**
	 * 
	 * @return the KCaptureManager's input
	 */
	public C getInput() {
		return input;
	}
	
	/**
	 * Instanciate the KCaptureManager's right input
	 * 
	 * @return the KCaptureManager's right input
	 */
	public abstract C initInput();

	/**
	 * 
	 * @return the KCaptureManager's controler which is instanced with KManagerControler
	 */
	public KManagerControler getControler() {
		return controler;
	}

	/**
	 * Constructor which initializes the KThreadManager, the KCaptureInput and
	 * the KManagerControler
	 */
	public KCaptureManager() {
		// initManager() and initInput() run from this constructor, before subclass field
		// initializers, so overrides must not depend on subclass fields. initInput() must not
		// return null, because the listener is set on it just after.
		manager 	= initManager();
		input		= initInput();
		controler = new KManagerControler();
		
		// Input will call the KCaptureManager onCapture* overridden methods
		getInput().setCameraInputListener(this);
	}
	
	/**
	 * Attach KCaptureManager to KCaptureInput
	 * Start the manager.
	 * 
	 * @param ctx 				Context
	 * @param withStartCapture 	true on auto running on CameraCapture
	 * @param withStartProcess 	true on auto running on process()
	 */
	public void start(Context ctx, boolean withStartCapture, boolean withStartProcess) {
		start(ctx, null, withStartCapture, withStartProcess);
	}
	
	/**
	 * Attach KCaptureManager to KCaptureInput
	 * Start the manager.
	 * 
	 * @param ctx 				Context
	 * @param render 			the rendering implementation
	 * @param withStartCapture 	true on auto running on CameraCapture
	 * @param withStartProcess 	true on auto running on process()
	 */
	public void start(Context ctx, KFrameRender render, boolean withStartCapture, boolean withStartProcess) {
		
		if(KLog.IF())
			KLog.d("stdout", "manager::start(...)");

		KValidate.notNull(ctx);
		
		// Only a manager not in STARTED is restarted, so calling start again leaves running
		// threads untouched.
		if(getManager().getState() != KThreadManager.KThreadManagerState.STARTED) {
			getManager().restart();
		}

		for(KThreadManager<?> em : getAttachedManager()) {
			if(em != null && em.getState() != KThreadManager.KThreadManagerState.STARTED) {
				em.restart();
			}
		}
		
		
		
		// Managers are brought up before the input is attached. render is null when the
		// three-argument overload is used.
		getInput().attach(ctx, render);
		
		// A false flag enables nothing but also disables nothing, so a preview or processing left
		// on earlier stays on.
		if(withStartCapture) {
			getControler().enableCaptureToPreview();
		}
		
		if(withStartProcess) {
			getControler().enableCaptureToProcess();
		}
			
	}
	
	/**
	 * Update the render of the KCaptureInput
	 * restart managers whose state != STARTED
	 * 
	 * @param ctx
	 * @param render
	 * @param withStartCapture
	 * @param withStartProcess
	 */
	public void update(Context ctx,  KFrameRender render, boolean withStartCapture, boolean withStartProcess) {

		if(KLog.IF())
			KLog.d("stdout", "manager::update(..)");

		
		if(getManager().getState() != KThreadManager.KThreadManagerState.STARTED) {
			getManager().restart();
		}

		for(@SuppressWarnings("rawtypes") KThreadManager em : getAttachedManager()) {
			if(em != null && em.getState() != KThreadManager.KThreadManagerState.STARTED) {
				em.restart();
			}
		}

		// Unlike start, this does not attach the input; it only replaces the render.
		getInput().updateRender(ctx, render);
		
		if(withStartCapture) {
			getControler().enableCaptureToPreview();
		}
		
		if(withStartProcess) {
			getControler().enableCaptureToProcess();
		}
	}
	
	
	
	/**
	 * Pause manager.
	 */
	public void pause() {
		
		// Processing and preview are turned off before the managers are paused; start and update
		// restart them, attached ones included.
		pauseInput();
		
		for(@SuppressWarnings("rawtypes") KThreadManager em : getAttachedManager()) {
			if(em != null) {
				em.pause();
			}
		}
		
		getManager().pause();
	}
	
	/**
	 * Stop manager.
	 */
	public void stop() {

		// The input is detached first, so processing is off before any manager is killed. Attached
		// managers are killed before the main one.
		detachInput();
		
		for(@SuppressWarnings("rawtypes") KThreadManager em : getAttachedManager()) {
			if(em != null) {
				em.kill();
			}
		}
		
		getManager().kill();
	}
	
	/**
	 * Method called on Native Camera Mode when capture input are running.
	 * 
	 * @param frame the processing frame
	 */
	
	public abstract void onCaptureToProcess(Mat frame);
	
	/* (non-Javadoc)
	 * @see com.galtefen.noyau.capture.input.KCaptureInputListener#onCaptureViewStarted(int, int)
	 */
	@Override
	public void onCaptureViewStarted(int width, int height) {
		
		// Default & Not implemented
	}

	/* (non-Javadoc)
	 * @see com.galtefen.noyau.capture.input.KCaptureInputListener#onCaptureViewStopped()
	 */
	@Override
	public void onCaptureViewStopped() {
		
		// Default & Not implemented
	}

	/* (non-Javadoc)
	 * @see com.galtefen.noyau.capture.input.KCaptureInputListener#onCaptureFrame(com.galtefen.noyau.capture.input.KInputFrame)
	 */
	@Override
	public Mat onCaptureFrame(KInputFrame inputFrame) {
		
		// The same Mat is passed to onCaptureToProcess and returned, so changes made to it in
		// place appear in the returned frame. A null frame is returned unchanged.
		Mat rgba = inputFrame.rgba();
		
		if(rgba != null && getControler().isCaptureToProcess()) {
			onCaptureToProcess(rgba);
		}

		return rgba;
	}
	
	/**
	 * Internal class
	 * Controller needed to avoid the out of control of the system.
	 * 
	 *
	 */
	public class KManagerControler extends KAbstractControler {

		/** 
		 * {@inheritDoc} 
		 * */
		@Override
		public void enableCaptureToPreview() {
			if(getInput() != null) {
				getInput().enableView();
			}
		}

		/** 
		 * {@inheritDoc} 
		 * */
		@Override
		public void disableCaptureToPreview() {
			if(getInput() != null) {
				getInput().disableView();
			}
		}

		/** 
		 * {@inheritDoc} 
		 * */
		@Override
		@Deprecated
		public boolean isFpsMeterEnable() {
			// No need
			return false;
		}

		/** 
		 * {@inheritDoc} 
		 * */
		@Override
		@Deprecated
		public void enableFpsMeter() {
			// No need
			
		}

		/** 
		 * {@inheritDoc} 
		 * */
		@Override
		@Deprecated
		public void disableFpsMeter() {
			// No need
			
		}

		/** 
		 * {@inheritDoc} 
		 * */
		@Override
		@Deprecated
		public String getLastFps() {
			// No need
			return null;
		}

		/** 
		 * {@inheritDoc} 
		 * */
		@Override
		public KInputCamId switchMode() {
			// Always null, so this controller never yields a camera id.
			return null;
		}
		

	}

	/**
	 * Pause the KCaptureInput (disable view and processing)
	 */
	private void pauseInput() {
		// Processing is disabled before preview, so onCaptureFrame stops handing frames to
		// onCaptureToProcess first.
		getControler().disableCaptureToProcess();
		getControler().disableCaptureToPreview();
	}
	
	/**
	 * Detach the KCaptureInput from the View & Processing
	 */
	private void detachInput() {
		pauseInput();
		getInput().detach();
	}
}
