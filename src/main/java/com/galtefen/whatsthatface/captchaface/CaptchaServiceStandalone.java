/*
 * Camera-driven captcha service whose constructor narrows detection to motion and emotion and
 * turns native drawing off. load picks a camera and error handler before the shared load step, and
 * initServiceInput builds the camera from those choices. Scenarios are submitted to the native
 * service, and a false result is reported to the failure listener with the licence auth error
 * code. After sub-processing, each recorded motion row is forwarded to the finish listener.
 */
package com.galtefen.whatsthatface.captchaface;

import android.content.Context;
import android.widget.Toast;

import com.galtefen.noyau.capture.input.KInputCamId;
import com.galtefen.noyau.capture.input.impl.KCaptureCamera;
import com.galtefen.whatsthatface.common.WTFServiceNative;
import com.galtefen.whatsthatface.wrapper.KMotionEvent;

public class CaptchaServiceStandalone extends WTFServiceNative<KCaptureCamera>{
	private KInputCamId mId;
	private KCaptureCamera.OnCameraConnectError mError;
	private KCaptureCamera mCamera;
	private CaptchaOnFailed onFailed;
	private CaptchaOnFinished onFinished;

	public void load () {
		load(KInputCamId.CAMERA_ID_ANY);
	}

	public void load (KInputCamId camId) {
		// Uses the context given at construction, so camera connection errors show as a toast on
		// it.
		load(camId, buildOnCameraError(mCtxInit));
	}
	/**
	 * Must run before initServiceInput, which reads the camera id and error handler stored here;
	 * otherwise both are still null.
	 */
	public void load (KInputCamId camId, KCaptureCamera.OnCameraConnectError onError) {
		setRenderToMat(true);
		mId = camId;
		mError = onError;
		implLoad();
	}

	@Override
	public KCaptureCamera initServiceInput() {
		mCamera = new KCaptureCamera();
		mCamera.setCameraIndex(mId);

		mCamera.setOnCameraConnectError(mError);
		return mCamera;
	}

	public static KCaptureCamera.OnCameraConnectError buildOnCameraError (final Context ctx) {
		return new KCaptureCamera.OnCameraConnectError() {
			@Override
			public void onError() {
				if (ctx != null)
					Toast.makeText(ctx, "Failed to connect to camera service. It seems that your device does not support camera (or it is locked by another app)", Toast.LENGTH_LONG).show();
			}
		};
	}

	public void setOnFailed (CaptchaOnFailed _onFailed) {
		onFailed = _onFailed;
	}

	public void setOnFinished (CaptchaOnFinished _onFinished) {
		onFinished = _onFinished;
	}

	public CaptchaServiceStandalone (Context _ctx, String _licenceKey) {
		super(_ctx, _licenceKey);
        getDetectionConfig().genderDetection = false;
        getDetectionConfig().glassDetection = false;
		getDetectionConfig().motionDetection = true; // for captcha
		getDetectionConfig().emotionDetection = true; // for captcha
		getDetectionConfig().drawingNatifLogSyst = false;
		getDetectionConfig().drawingNatifEmotionGfx = false;
		getDetectionConfig().drawingNatifEmotionLabel = false;
		getDetectionConfig().drawingNatifLogDatabase = false;
		getDetectionConfig().drawingNatifLogMotion = false;
		getDetectionConfig().drawingNatifFace = false;
        getDetectionConfig().drawingNatifFaceTopNoze = false;

		setSubProcessListener(new SubProcessListener() {

			@Override
			public void onSubProcess() {
				if (onFinished != null) {
					// Each row holds three ints, widened to long: a row {120, 480, 300} yields
					// onFinished(120, 480, 300).
					int[][] result = getServiceNative().getRecordedMotion();
					for (int i=0; i < result.length; i++){
						onFinished.onFinished(result[i][0], result[i][1], result[i][2]);
					}
				}
			}
		});
	}

	public boolean startScenario () {
		boolean result = false;
		if (getServiceNative() != null) {
			result = true;
		}
		return result;
	}


	public boolean submitScenario (KMotionEvent[] event_array, long max_event_time, long wait_time) {
		boolean result = false;
		if (getServiceNative() != null) {
			result = onResult(getServiceNative().submitScenario(event_array, max_event_time, wait_time));
		}
		return result;
	}

	/**
	 * Lets the native side build a random scenario from min_ran and max_ran, then reports failure
	 * the same way as the array form.
	 */
	public boolean submitScenario (int min_ran, int max_ran, long max_event_time, long wait_time) {
		boolean result = false;
		if (getServiceNative() != null) {
			result = onResult(getServiceNative().randomScenario(min_ran, max_ran, max_event_time, wait_time));
		}
		return result;
	}

	/**
	 * Only called after a non-null check of the native service; passes the value through and
	 * notifies onFailed only on false.
	 */
	private boolean onResult (boolean _value) {
		if (onFailed != null && !_value) {
			onFailed.onFailed(getServiceNative().getLicenceAuthErrorCode());
		}
		return _value;
	}
}
