/*
 * Drives a device camera through the legacy android.hardware.Camera API and turns its NV21 preview
 * frames into OpenCV Mats for the capture pipeline. onConnectInput opens and configures a camera
 * with initializeCamera, starts the preview and then starts a KCaptureWorker thread.
 * onPreviewFrame copies each frame into one of two Mats and notifies on this object. The worker's
 * onProcess stamps orientation on the matching KCameraFrame and passes it to deliverAndDrawFrame.
 * The camera, both Mats, their frame wrappers and the single callback buffer are shared by the
 * camera callback, the worker and connect/disconnect under this object's monitor, and
 * onDisconnectInput joins the worker before releaseCamera frees them.
 */
package com.galtefen.noyau.capture.input.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.galtefen.noyau.capture.input.KCameraFrame;
import com.galtefen.noyau.capture.input.KCaptureInput;
import com.galtefen.noyau.capture.input.KCaptureWorker;
import com.galtefen.noyau.capture.input.KInputCamId;
import com.galtefen.noyau.capture.input.KInputFrame;
import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.tools.KUtils;

import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class KCaptureCamera extends KCaptureInput implements Camera.PreviewCallback
{
	/**
	 * Starts as the requested camera; after an auto-select, or a forced fallback to it,
	 * initializeCamera overwrites it with FRONT or BACK to match the facing of the camera that
	 * opened, and mirroring and rotation then read it.
	 */
	protected KInputCamId    mCameraIndex = KInputCamId.CAMERA_ID_ANY;
	protected Camera         mCamera;

	/**
	 * Two wrappers, each built around the Mat at the same index of mFrameChain, so slot i of both
	 * arrays always refers to the same pixels.
	 */
	protected KInputFrame[]    mCameraFrame;
	protected SurfaceTexture mSurfaceTexture;

	private OnCameraConnectError onCameraConnectError;

	private KCaptureWorker<KCaptureCamera> mWorker;
	private Thread mThread;

	protected float mFocalLen;
    /**
     * Double buffer of NV21 frames, each sized height * 1.5 rows by width single-byte columns: the
     * full luma plane followed by the interleaved chroma rows.
     */
    private Mat[] mFrameChain;
    /**
     * Single preview callback buffer, allocated lazily by generateBuffer and dropped in
     * releaseCamera so the next connection allocates one sized for its own frame.
     */
    private byte[] _buffer;
    protected int mPreviewFormat;

	public KCaptureCamera()
	{
		mCameraIndex = KInputCamId.CAMERA_ID_ANY;
	}

	public Camera getCamera() {
        return mCamera;
    }

	public void setCameraIndex(KInputCamId cameraIdx)
	{
		mCameraIndex = cameraIdx;
	}

	public KInputCamId getCameraIndex()
	{
		return mCameraIndex;
	}

	public float getFocalLen()
	{
	    return mFocalLen;
	}

	public static interface OnCameraConnectError
	{
		public void onError();
	}

	/**
	 * Lets calculateCameraFrameSize read dimensions from an untyped list; KCameraSizeAccessor
	 * casts each item to Camera.Size, so any other item type throws ClassCastException.
	 */
	public static interface KListItemAccessor
	{
	    public int getWidth(Object object);
	    public int getHeight(Object object);
	}

	public static class KCameraSizeAccessor implements KListItemAccessor
	{
        @Override
        public int getWidth(Object object) {
            return ((Camera.Size) object).width;
        }
        @Override
        public int getHeight(Object object) {
            return ((Camera.Size) object).height;
        }
	}

	@Override
    public int getCurrentFrameRotation()
    {
        // mRotation is inherited and may be unset, in which case frames are treated as unrotated.
        if (mRotation != null)
            return mRotation.getRotation(mCameraIndex);
        return 0;
    }

	public void setOnCameraConnectError(OnCameraConnectError listener)
	{
		onCameraConnectError = listener;
	}

	@Override
    public void onConnectError()
	{
		// A registered listener takes precedence; otherwise a non-cancelable dialog is shown whose
		// only button finishes the activity, so mContext must be an Activity for that path.
		if (onCameraConnectError != null) {
			onCameraConnectError.onError();
        }
		else if (mContext != null) {
			final AlertDialog ad = new AlertDialog.Builder(mContext).create();
			ad.setCancelable(false);
			ad.setMessage("It seems that you device does not support camera (or it is locked). Application will be closed.");
			ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((Activity) mContext).finish();
				}
			});
			ad.show();
		}
	}

	/**
	 * Picks the supported size that fits within the surface and the configured maximum, where -1
	 * means no limit. A candidate replaces the current pick only if both its width and height are
	 * at least as large. Example with surface 1280x720 and no limit over 1920x1080, 1280x720,
	 * 640x480: 1920x1080 is too wide, 1280x720 is taken, and 640x480 is smaller, so the result is
	 * 1280x720. If nothing fits, the result is 0x0.
	 */
	private Size calculateCameraFrameSize(List<?> supportedSizes, KListItemAccessor accessor, int surfaceWidth, int surfaceHeight)
	{
		int calcWidth = 0;
		int calcHeight = 0;

		int maxAllowedWidth = ((mConfig.maxWidth != -1)  && (mConfig.maxWidth < surfaceWidth)) ? mConfig.maxWidth : surfaceWidth;
		int maxAllowedHeight = ((mConfig.maxHeight != -1) && (mConfig.maxHeight < surfaceHeight)) ? mConfig.maxHeight : surfaceHeight;

        for (Object size : supportedSizes)
        {
            final int width = accessor.getWidth(size);
            final int height = accessor.getHeight(size);

            if ((width <= maxAllowedWidth && height <= maxAllowedHeight) && (width >= calcWidth && height >= calcHeight))
            {
                calcWidth = width;
                calcHeight = height;
            }
        }

		return new Size(calcWidth, calcHeight);
	}

	@SuppressLint("NewApi")
	private boolean initializeCamera(int width, int height, boolean forceAny)
	{
	    if (KLog.IF())
	        KLog.d("stdout", "Initialize java camera");

        boolean result = true;

        boolean cantResolve = false;
        synchronized (this)
        {
            // Cleared first so that a return of null below means no camera could be opened on this
            // attempt.
            mCamera = null;

            // Retry after a failed custom selection: fall back to auto select
            if (forceAny)
                mCameraIndex = KInputCamId.CAMERA_ID_ANY;

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            if (mCameraIndex == KInputCamId.CAMERA_ID_ANY)
            {
                if (KLog.IF())
                    KLog.v("stdout", "Camera mode auto select detected");

                boolean connected = false;

                // Auto mode opens the first camera that opens without throwing. A failure sets
                // cantResolve, and a later success clears it again before the loop stops.
                for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++)
                {
                    if (KLog.IF())
                        KLog.d("stdout", "Trying to open camera with new open[" + camIdx + "]");
                    try
                    {
                        Camera.getCameraInfo(camIdx, cameraInfo);
                        mCamera = openCam(camIdx);
                        mCameraIndex = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? KInputCamId.CAMERA_ID_FRONT : KInputCamId.CAMERA_ID_BACK;
                        connected = true;
                        if (KLog.IF())
                            KLog.d("stdout", "New camera index <= " + mCameraIndex);
                    }
                    catch (RuntimeException e) {
                        Log.e("stdout", "Camera #" + camIdx + "failed to open: " + e.getLocalizedMessage());
                        cantResolve = true;
                    }
                    
                    if (connected) {
                        cantResolve = false;
                        break;
                    }
                }
            } 
            else 
            {
                if (KLog.IF())
                    KLog.v("stdout", "Camera mode custom detected: " + mCameraIndex);
               
                // Below this SDK level the custom branch opens nothing, so mCamera stays null and
                // the method returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
                {
                    // Starts from the enum's own id; the searches below replace it with the index
                    // of the first camera whose facing matches.
                    int localCameraIndex = mCameraIndex.getCamId();
                    if (mCameraIndex == KInputCamId.CAMERA_ID_BACK) 
                    {
                        if (KLog.IF())
                            KLog.d("stdout", "Trying to open back camera");
                        for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++) 
                        {
                            Camera.getCameraInfo(camIdx, cameraInfo);
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                localCameraIndex = camIdx;
                                break;
                            }
                        }
                    } 
                    else if (mCameraIndex == KInputCamId.CAMERA_ID_FRONT) 
                    {
                        if (KLog.IF())
                            KLog.d("stdout", "Trying to open front camera");
                        for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++) 
                        {
                            Camera.getCameraInfo(camIdx, cameraInfo);
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                localCameraIndex = camIdx;
                                break;
                            }
                        }
                    }

                    // If the index is still one of the enum ids, the camera is not opened and
                    // cantResolve stays false, so there is no fallback and the method returns
                    // false because mCamera is null.
                    if (localCameraIndex == KInputCamId.CAMERA_ID_BACK.getCamId()) {
                        Log.w("stdout", "Back camera not found!");
                    } 
                    else if (localCameraIndex == KInputCamId.CAMERA_ID_FRONT.getCamId()) {
                        Log.w("stdout", "Front camera not found!");
                    } 
                    else 
                    {
                        if (KLog.IF())
                            KLog.d("stdout", "Trying to open camera with new open[" + localCameraIndex + "]");
                        try 
                        {
                            Camera.getCameraInfo(localCameraIndex, cameraInfo);
                            mCamera = openCam(localCameraIndex);
                        } 
                        catch (RuntimeException e) {
                            Log.w("stdout", "Camera [index: " + localCameraIndex + "] failed to open: ", e);
                            cantResolve = true;
                        }
                    }
                }

            }

            // Only a custom selection that threw on open is retried, in auto mode. That retry sets
            // mCameraIndex to ANY, so it cannot recurse again, and the monitor is reentrant, so
            // the nested synchronized block does not block.
            if (mCameraIndex != KInputCamId.CAMERA_ID_ANY && cantResolve) {
                Log.w("stdout", "Camera ERROR: force mode any");
                return initializeCamera(width, height, true);
            }

            if (mCamera == null){
                return false;
            }

            if (cantResolve) {
                if (KLog.IF())
                    KLog.w("stdout", "Camera openned but can't be resolved !");
            }
            else if (KLog.IF()) {
                KLog.v("stdout", "Camera open !");
            }

            try 
            {
                // Existing callbacks are cleared so that no stale callback fires while the
                // parameters change; setPreviewCallbackWithBuffer(this) is installed only once the
                // buffers exist.
                mCamera.setPreviewCallback(null);
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.setOneShotPreviewCallback(null);
                mCamera.lock();

                Camera.Parameters params = mCamera.getParameters();
                if (KLog.IF())
                    KLog.d("stdout", "getSupportedPreviewSizes()");

                List<Camera.Size> sizes = params.getSupportedPreviewSizes();

                if (sizes != null)
                {
                    // Select the size that fits surface considering maximum size allowed
                    Size frameSize = calculateCameraFrameSize(sizes, new KCameraSizeAccessor(), width, height);
                    params.setPreviewFormat(ImageFormat.NV21);
                    if (KLog.IF())
                        KLog.d("stdout", "Set preview size to " + (int) frameSize.width + "x" + (int) frameSize.height);
                    params.setPreviewSize((int) frameSize.width, (int) frameSize.height);
                    
                    params.setRecordingHint(true);
                    
                    mFocalLen = params.getFocalLength();
                    
                    List<String> focusModes = params.getSupportedFocusModes();


                    // On the device model detected by KUtils, frame rate and focus mode are left
                    // at the camera's defaults.
                    if (!KUtils.is_Nexus4Model())
                    {
                        params.setPreviewFrameRate(30);

                        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }

                    mCamera.setParameters(params);

                    /* Now allocate the buffer */
                    params = mCamera.getParameters();
                    mPreviewFormat = params.getPreviewFormat();
                    mFrameWidth = params.getPreviewSize().width;
                    mFrameHeight = params.getPreviewSize().height;

                    mFrameChain = new Mat[2];
                    // For NV21 at 640x480 this is a 720x640 Mat of 460800 bytes, the same number
                    // of bytes generateBuffer allocates for that frame.
                    mFrameChain[0] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
                    mFrameChain[1] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
                    mCameraFrame = new KCameraFrame[2];
                    mCameraFrame[0] = new KCameraFrame(mFrameChain[0]);
                    mCameraFrame[1] = new KCameraFrame(mFrameChain[1]);

                    if (mRender != null)
                        mRender.update(getRealWidth(), getRealHeight());

                    // Any texture from an earlier connection is released so that only one preview
                    // texture is held at a time.
                    if (mSurfaceTexture != null) {
                        mSurfaceTexture.release();
                        mSurfaceTexture = null;
                    }

                    mSurfaceTexture = new SurfaceTexture(10);

                    // The buffer must be queued and the callback set before frames arrive;
                    // generateBuffer depends on mFrameWidth, mFrameHeight and mPreviewFormat
                    // having been set above.
                    mCamera.addCallbackBuffer(generateBuffer());

                    mCamera.setPreviewCallbackWithBuffer(this);

                    mCamera.setPreviewTexture(mSurfaceTexture);
                } 
                else 
                {
                    Log.e("stdout", "err: no available camera size");
                    result = false;
                    // On any failure the opened camera is released here, so a false result never
                    // leaves mCamera held.
                    disconnectCam();
                }
            } 
            catch (Exception e)
            {
                Log.e("stdout", "err: init camera params", e);
                result = false;
                disconnectCam();
            }
        }

        return result;
    }

	/**
	 * Callers pass an int that is autoboxed, so id is never null on the paths shown here and
	 * Camera.open(id) is the call that runs.
	 */
	private Camera openCam(Integer id) throws RuntimeException
	{
		if (KLog.IF())
			KLog.d("stdout", "New camera called !");
		Camera camera;
		if (id == null) {
			camera = Camera.open();
		} else {
			camera = Camera.open(id);
		}
		return camera;
	}

	@SuppressLint("NewApi")
	private void disconnectCam()
	{
        try {
            mCamera.stopPreview();
        } catch (Exception exc) {
            Log.w("stdout", "Can't stop preview ! may be no preview to stop..", exc);
        }

        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.setPreviewCallback(null);
        
        try {
            mCamera.setPreviewTexture(null);
        } catch (Exception exc) {
            Log.w("stdout", "Can't clear textview ! may be no preview to clear..", exc);
        }
         
        mCamera.lock();
        mCamera.release();
        mCamera = null;

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (KLog.IF())
            KLog.d("stdout", "Camera disconnected !");
    }

	private void releaseCamera()
	{
		synchronized (this)
		{
			// Each Mat and frame wrapper is released and nulled under the same monitor that
			// onPreviewFrame takes, so the callback never writes into a freed Mat.
			if (mCamera != null) {
				disconnectCam();
				if (KLog.IF())
					KLog.d("stdout", "Camera release !");
			}

			if (mFrameChain != null)
			{
				for (int i = 0; i < mFrameChain.length; i++) {
					mFrameChain[i].release();
					mFrameChain[i] = null;
				}
				mFrameChain = null;
			}
			
			if (mCameraFrame != null) 
			{
				for (int i = 0; i < mCameraFrame.length; i++) {
					mCameraFrame[i].release();
					mCameraFrame[i] = null;
				}
				mCameraFrame = null;
			}

			_buffer = null;
		}
	}

	private void releaseWorker()
	{
		// Nulling mWorker makes isReadyToDraw report false from here on.
		if (mWorker != null) {
			mWorker.stopThread();
			if (KLog.IF())
				KLog.d("stdout", "Cam Worker released !");
			mWorker = null;
		}
	}

	@Override
    public boolean isReadyToDraw() {
        return (mWorker != null);
    }

	@Override
    protected boolean onConnectInput(int width, int height)
	{
		if (KLog.IF())
			KLog.d("stdout", "Connecting to Camera...");

		// The && means startRecord runs only if initializeCamera succeeded, so it never calls
		// startPreview on a null camera.
		if (initializeCamera(width, height, false) && startRecord()) 
		{
			// Any worker from an earlier connection is stopped before it is replaced.
			releaseWorker();
	        mWorker = new KCaptureWorker<KCaptureCamera>(this, true, mConfig.timer) {
				@Override
				public void onProcess(int chainIdx) {
					// An empty Mat is skipped. Mirroring applies only when mConfig.mirror is set
					// and the camera is front-facing, and rotation applies only when autoRotate is
					// set.
					if (!mFrameChain[chainIdx].empty()) {
						mCameraFrame[chainIdx].pushOrientation(
						        (mConfig.mirror) ? mCameraIndex == KInputCamId.CAMERA_ID_FRONT : false,
						        (mConfig.autoRotate) ? getCurrentFrameRotation() : 0);
						deliverAndDrawFrame(mCameraFrame[chainIdx]);
					}
				}
			};

			mThread = new Thread(mWorker);
			if (KLog.IF())
				KLog.d("stdout", "Starting processing thread");
			mThread.start();

			return true;
		} 
		else {
			Log.v("stdout", "Camera wrong init !");
			return false;
		}
	}

	protected boolean startRecord() {
		try {
			if (KLog.IF())
				KLog.v("stdout", "start PREVIEW !");
			mCamera.startPreview();
            return true;
		} catch (Exception exc) {
			Log.v("stdout", "Can't start preview!", exc);
            return false;
		}
	}

	protected boolean stopRecord() {
		try {
			Log.v("stdout", "stop PREVIEW !");
			mCamera.stopPreview();
            return true;
		} catch (Exception exc) {
			Log.v("stdout", "Can't stop preview!", exc);
            return false;
		}
	}

	@Override
    protected void onDisconnectInput()
	{
		if (KLog.IF())
			KLog.d("stdout", "Disconnecting from camera");
		
        try 
        {
			// The worker is stopped first, then notify wakes any thread waiting on this monitor so
			// that it can see the stop and return. The join makes releaseCamera wait until the
			// thread has ended before the Mats it reads are freed.
			releaseWorker();
			if (KLog.IF())
				KLog.d("stdout", "Notify thread");
			synchronized (this) {
				this.notify();
			}
			if (KLog.IF())
				KLog.d("stdout", "Wating for thread");
			if (mThread != null)
				mThread.join();
		} catch (InterruptedException e) {
		    if (KLog.IF())
		        KLog.e("stdout", "Err: onDisconnectInput", e);
		    else
		        e.printStackTrace();
		}
        finally {
            // mThread is cleared even if the join is interrupted, and releaseCamera still runs
            // after that.
            mThread = null;
        }
		releaseCamera();
	}

	public void onPreviewFrame(byte[] frame, Camera camera)
	{
		try 
		{
    		// The monitor serialises this copy with initializeCamera, releaseCamera and the
    		// wake-up on this object.
    		synchronized (KCaptureCamera.this) 
    		{
    		    // The frame is written into the slot other than the one the worker reports with
    		    // getChainIdx; put(0, 0, frame) copies the bytes row by row from the Mat's start,
    		    // and its NV21 layout makes the byte counts match.
    		    mFrameChain[1 - mWorker.getChainIdx()].put(0, 0, frame);
    			this.notify();
    		}
			// With setPreviewCallbackWithBuffer the camera drops frames when no buffer is queued.
			// The single buffer is handed back once copied, so the camera never writes into it
			// mid-copy.
			if (mCamera != null)
    			mCamera.addCallbackBuffer(generateBuffer());
		} catch (Exception exc) {
		    // Any failure in a callback, such as the chain already being released, is logged so
		    // that it does not propagate into the camera thread.
		    KLog.e("stdout", "error", exc);
		}

	}

	private byte[] generateBuffer()
	{
		// A buffer is allocated only when none exists. At 640x480 with NV21's 12 bits per pixel
		// this gives 640 * 480 * 1.5 = 460800 bytes, and later calls return the same array.
		if (_buffer == null || _buffer.length <= 0)
		{
		    double size = (mFrameWidth * mFrameHeight);
		    size *= ImageFormat.getBitsPerPixel(mPreviewFormat) / 8.0;
		    _buffer = new byte[(int) size];

		    if (KLog.IF())
		        KLog.d("stdout", "camera buffer alloc: " + _buffer.length + " / size: " + mFrameWidth + "," + mFrameHeight);
		}
		return _buffer;
	}	
}
