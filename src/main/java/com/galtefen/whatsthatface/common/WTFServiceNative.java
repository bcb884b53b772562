/*
 * Runs face analysis through a single native service instead of Java thread pools. onImplLoad
 * creates the WServiceNative, gives it the shared mData and a licence wrapper built from the
 * licence key and device details, and starts it. It then builds a capture manager whose one
 * executor holds that service. Each frame that passes the throttle is processed synchronously in
 * onCaptureToProcess, which notifies listeners and can draw results onto the frame. stop()
 * reverses this setup in a fixed order.
 */
package com.galtefen.whatsthatface.common;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galtefen.noyau.capture.input.KCaptureInput;
import com.galtefen.noyau.capture.manager.KCaptureManager;
import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.multiThread.KThreadExecutor;
import com.galtefen.noyau.multiThread.KThreadManager;
import com.galtefen.noyau.wrapper.KWrapperThreadExecutor;
import com.galtefen.whatsthatface.wrapper.KFacesData;
import com.galtefen.whatsthatface.wrapper.WData;
import com.galtefen.whatsthatface.wrapper.WDataConfig;
import com.galtefen.whatsthatface.wrapper.WServiceNative;

import java.io.File;
import java.util.TimeZone;

import org.opencv.core.Mat;

public abstract class WTFServiceNative<I extends KCaptureInput> extends WTFService<I> {

	public void setListener(WTFListener listener) {
		this.processListener = listener;
	}

	/**
	 * Passed only to the native service, through getLicenceKey in the licence wrapper.
	 */
	private String licenceKey;
	protected WTFListener processListener;

	//<editor-fold desc="Native Data">

	private boolean mRenderToMat = false;
	public boolean isRenderToMat() {
		return mRenderToMat;
	}

	public void setRenderToMat(boolean isRenderToMat) {
		this.mRenderToMat = isRenderToMat;
	}

	//</editor-fold>


	/**
	 * Recuperation du Wrapper Natif. Doit etre utilise avec parcimonie !
	 * Peut vous etre utile pour vous creer vos propres datas sans le capture manager directement
	 * @return WServiceNative
	 */

	private WServiceNative mServiceNative;
	/**
	 * Stays null until onImplLoad runs.
	 */
	public WServiceNative getServiceNative() {
		return mServiceNative;
	}

	public WTFServiceNative(Context ctx, String _licenceKey) {
		this(ctx, _licenceKey, false);
	}

	/**
	 * Stores the key and the render flag only; the native service is not created until onImplLoad.
	 */
	public WTFServiceNative(Context ctx, String _licenceKey, boolean isRenderToMat) {
		super(ctx);

		this.licenceKey = _licenceKey;
		this.mRenderToMat = isRenderToMat;
	}

	@Override
	public void stop() {
		if( KLog.IF() )
			KLog.d("stdout", "WTFService::stop()");


		// Capture stops first, so no frame reaches the native service while it is being killed.
		// The executor only holds the native service: it is taken back first, so the manager's kill
		// leaves it alive. The native service and mData are released only when killService(250)
		// returns true.
		((FakeThreadExecutor) mCaptureManager.getManager().getExecutor().get(0)).setWrapper(null);
		mCaptureManager.stop();

		if(mServiceNative.killService(250) ) {
			mServiceNative.release();
			mData.release();
		}

		mFirstInit = true;

		// A garbage collection is requested only when the input configuration's autoGC is set,
		// after the native resources may have been freed.
		if(getInputConfig().autoGC )
			System.gc();
	}



	//<editor-fold desc="Customisation">


	@Override
	public WData initData(WDataConfig cfg, KFacesData datas) {
		// The true flag marks this result object for the native service, unlike the Java service's
		// false.
		return new WData(getDetectionConfig(), mFacesData, true);
	}


	//</editor-fold>


	//<editor-fold desc="Initialisation">

	@Override
	public void onImplLoad() {

		// The native service reads and writes the same mData as the rest of this class and gets
		// its licence details through the wrapper below.
		mServiceNative = new WServiceNative(getDetectionConfig()) {
			@Override
			public WData initData() {
				return mData;
			}

			@Override
			public LicenceWrapper getLicenceWrapper() {

				LicenceWrapper licenceWrapper = new LicenceWrapper() {
					@Override
					public String getLicenceKey() {
						return licenceKey;
					}

					@Override
					public String getUUid() {
						return Build.SERIAL;
					}

					@Override
					public String getOs() {
						return "ANDROID_API_" + android.os.Build.VERSION.SDK_INT;
					}

					@Override
					public String getOperator() {

						String output = "";

						// The phone type adds a bracketed prefix before the network operator name,
						// so a GSM phone on an operator named X gives "[GSM]X". Types not listed
						// in the switch add no prefix.
						TelephonyManager telephonyManager = (TelephonyManager) mCtxInit
								.getSystemService(Context.TELEPHONY_SERVICE);
						int phoneType = telephonyManager.getPhoneType();

						switch (phoneType) {
							case (TelephonyManager.PHONE_TYPE_CDMA): {
								output += "[CDMA]";
								break;
							}
							case (TelephonyManager.PHONE_TYPE_GSM): {
								output += "[GSM]";
								break;
							}
							case (TelephonyManager.PHONE_TYPE_NONE): {
								output += "[none]";
								break;
							}
							case (TelephonyManager.PHONE_TYPE_SIP): {
								output += "[SIP]";
								break;
							}
						}

						output += telephonyManager.getNetworkOperatorName();
						return output;
					}

					@Override
					public String getWritablePathKey() {
						// The app's private files directory, with a trailing separator so names
						// can be appended directly.
						return mCtxInit.getFilesDir().toString() + File.separator;
					}

					@Override
					public String getTimezone() {
						return TimeZone.getDefault().getID();
					}

					@Override
					public String getAppPackage() {
						return mCtxInit.getPackageName();
					}

					@Override
					public String getManufacturer() {
						return Build.MANUFACTURER;
					}

					@Override
					public String getModel() {
						return Build.MODEL;
					}
				};

				return licenceWrapper;
			}
		};

		// StartService
		mServiceNative.startService();

		// Created after startService, so the service is already running when the executor receives
		// it.
		mCaptureManager = new WTFCaptureManager() {

			@Override
			public FakeThreadManager initManager() {
				return new FakeThreadManager();
			}

			@Override
			public I initInput() {
				I input =  initServiceInput();
				input.setConfig(getInputConfig());
				return input;
			}
		};

		// The manager has exactly one executor, which holds the native service that stop() later
		// takes back.
		for (KThreadExecutor e : mCaptureManager.getManager().getExecutor()) {
			((FakeThreadExecutor) e).setWrapper(mServiceNative);
		}

	}


	//</editor-fold>


	//<editor-fold desc="CaptureManager">

	private class FakeThreadManager extends KThreadManager<FakeThreadExecutor> {

		public FakeThreadManager() {
			// A single executor; stop() depends on this when it casts get(0).
			super(1);
		}

		@Override
		public FakeThreadExecutor initExecutor(long id) {
			return new FakeThreadExecutor(id);
		}
	}

	private class FakeThreadExecutor extends KWrapperThreadExecutor<WServiceNative> {

		public FakeThreadExecutor(long id) {
			super(id);
		}
	}


	protected abstract class WTFCaptureManager extends KCaptureManager<WTFServiceNative<I>.FakeThreadManager, I> {

		@Override
		public void onCaptureToProcess(Mat mRgba) {

			if (mRgba == null || mRgba.empty())
				return;


			// Throttle
			long curr = System.currentTimeMillis();
			// Frames that arrive within faceMinThreadTime ms of the last accepted one are dropped.
			// With a 100 ms minimum and lastDetect at 1000, a frame at 1100 is dropped and one at
			// 1101 runs.
			if ( lastDetect + getDetectionConfig().faceMinThreadTime >= curr )
				return;

			lastDetect = curr;


			// Appel du listener
			if (processListener != null)
				processListener.process(mRgba);


			// Runs on the calling thread, after processListener has seen the raw frame and before
			// the face listener reads the result.
			mServiceNative.process(mRgba);


			if (onFaceDetectionCompleted != null) {
				// getResult(true) is read only when a face listener is set; a zero count leads to
				// onNothing.
				int countFace = getResult(true).getDetectCount();
				if (countFace > 0)
					onFaceDetectionCompleted.onDetected(countFace);
				else
					onFaceDetectionCompleted.onNothing();
			}

			// Draws onto the caller's own Mat, so anything that uses the frame afterwards sees the
			// overlay.
			if (mRenderToMat) {
				mData.drawFaces(mRgba);
			}

			if (subProcesListener != null) {
				subProcesListener.onSubProcess();
			}
		}
	}

	/**
	 * Time of the last processed frame; starting at -1 lets the first frame through.
	 */
	private long lastDetect = -1;

	public interface SubProcessListener {

		void onSubProcess();
	}

	/**
	 * Called last for each processed frame, after any drawing.
	 */
	protected SubProcessListener subProcesListener;

	protected void setSubProcessListener(SubProcessListener _subProcessListener) {
		this.subProcesListener = _subProcessListener;
	}

	//</editor-fold>
}
