package com.galtefen.whatsthatface.common;

import android.app.Application;
import android.content.Context;

import com.galtefen.noyau.capture.input.KCaptureInput;
import com.galtefen.noyau.capture.input.KCaptureInputConfig;
import com.galtefen.noyau.capture.input.KFrameRender;
import com.galtefen.noyau.capture.manager.KCaptureManager;
import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.multiThread.KThreadManager;
import com.galtefen.noyau.tools.KUtils;
import com.galtefen.whatsthatface.wrapper.KFacesData;
import com.galtefen.whatsthatface.wrapper.WData;
import com.galtefen.whatsthatface.wrapper.WDataConfig;

public abstract class WTFService<I extends KCaptureInput> {

	protected static final String ASSET_FOLDER = "galtefen";
	protected WDataConfig mDetectionConfig;
	protected final Context mCtxInit;
	protected boolean mFirstInit;
	private KCaptureInputConfig mInputConfig;
	protected WData mData;
	protected KFacesData mFacesData;

	protected KCaptureManager<?, I> mCaptureManager;
	/**
	 * Called by CaptchaUtils.loadPlugin after the native libraries load, passing the shared asset
	 * folder name.
	 */
	public static void initFiles (Application a)  {
		KUtils.copyDataAssets(a, ASSET_FOLDER);
	}
	
	public WDataConfig getDetectionConfig () {
		return mDetectionConfig;
	}
	public KCaptureInputConfig getInputConfig () {
		return mInputConfig;
	}
	
	protected KCaptureManager<?, I> getCaptureManager () {
		return mCaptureManager;
	}

	public WTFService (Context ctx) {
		
		//get ctx
		mCtxInit = ctx;


		//build detection config
		mDetectionConfig = new WDataConfig(ctx.getFilesDir().toString(), ASSET_FOLDER);
		// Input settings start at defaults; the autoGC flag read by pause and stop comes from
		// here.
		mInputConfig = new KCaptureInputConfig();
		mFirstInit = true;
	}



	protected long lastResultTriggered;
	private long lastResultRequested;
	public long getLastResultTriggered()
	{
		return lastResultTriggered;
	}

	public long getLastResultRequested()
	{
		return lastResultRequested;
	}
	
	/**
	 * Collects fresh native data only when asked and the manager thread is STARTED; otherwise
	 * returns the same KFacesData object without collecting.
	 */
	public KFacesData getResult(boolean lUpdate) {

			if (lUpdate && mCaptureManager.getManager().getState() == KThreadManager.KThreadManagerState.STARTED) {
				mData.collectData();
			}
		return mFacesData;
			
	}

	public int getFrameWidth() {
		return mCaptureManager.getInput().getRealWidth();
	}

	public int getFrameHeight() {
		return mCaptureManager.getInput().getRealHeight();
	}

	/**
	 * The face data is sized by trackerMaxDetect and must exist before initData, which receives
	 * it.
	 */
	public void implLoad () {
			//init face data
			mFacesData = new KFacesData(getDetectionConfig().trackerMaxDetect);
			
			//init data
			mData = initData(getDetectionConfig(), mFacesData);
			
			//deferred
			onImplLoad();
	}
	public abstract void onImplLoad();
	
	
	/*
	 * Create native mData to run detection
	 */
	public abstract WData initData (WDataConfig dataConfig, KFacesData facesData);
	public abstract I initServiceInput ();
	
	public void record (Context ctx, boolean withStartCapture, boolean withStartProcess) {
		if (KLog.IF()) KLog.d("stdout", "faceDetectionService::record(...)");
		onRecord(ctx, null, withStartCapture, withStartProcess);
	}

	public void record (Context ctx, KFrameRender render, boolean withStartCapture, boolean withStartProcess) {
		if (KLog.IF()) KLog.d("stdout", "faceDetectionService::record(...)");
		onRecord(ctx, render, withStartCapture, withStartProcess);
	}
	

	private void onRecord(Context ctx, KFrameRender render, boolean withStartCapture, boolean withStartProcess) {
		if (KLog.IF()) KLog.d("stdout", "faceDetectionService::onRecord(...) -> firstInit: "+ mFirstInit);
		
		// pause leaves mFirstInit false, so recording after a pause updates the running manager;
		// only stop resets it so that start runs again.
		if (mFirstInit) {
			mCaptureManager.start(ctx, render, withStartCapture, withStartProcess);
		} else {
			mCaptureManager.update(ctx, render, withStartCapture, withStartProcess);
		}
		mFirstInit = false;
	}
	public void pause () {
		if (KLog.IF()) KLog.d("stdout", "faceDetectionService::pause()");
		
		mCaptureManager.pause();
		
		//auto gc
		if (getInputConfig().autoGC) {
			// Only a request to the JVM, made when the input config enables autoGC.
			System.gc();
		}
	}
	
	public void stop () {
		if (KLog.IF()) KLog.d("stdout", "faceDetectionService::stop()");
		
		mCaptureManager.stop();
		mFirstInit = true;

		//delete natif mData
		mData.release();
		
		//auto gc
		if (getInputConfig().autoGC) {
			System.gc();
		}
	}

	protected WTFOnFaceDetectionCompleted onFaceDetectionCompleted;
	public void setOnFaceDetectionCompleted (WTFOnFaceDetectionCompleted onFaceDetectionCompleted) {
		this.onFaceDetectionCompleted = onFaceDetectionCompleted;
	}
}
