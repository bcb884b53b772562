/*
 * Holds the life cycle of a frame source: enableView() asks the subclass to connect, then tells
 * the listener the started size, and disableView() reverses this. mEnabled makes repeated calls to
 * either method do nothing. Each frame a subclass delivers goes to the listener, and the Mat it
 * returns reaches the render only when the subclass says it is ready to draw. Frame sizes are
 * reported after rotation, with width and height swapped for quarter turns when autoRotate is on.
 */
package com.galtefen.noyau.capture.input;

import android.content.Context;

import org.opencv.core.Mat;

/**
 * A source of frames: it connects while its view is enabled, and hands each frame to its listener,
 * then to its render.
 */
public abstract class KCaptureInput {

	/**
	 * Gives the rotation, in degrees, of the frames of a camera.
	 */
	public interface KRotationSource {
		int getRotation(KInputCamId camId);
	}

	protected KCaptureInputConfig mConfig = new KCaptureInputConfig();
	protected KFrameRender mRender;
	/** None means unrotated frames. */
	protected KRotationSource mRotation;
	protected int mFrameWidth;
	protected int mFrameHeight;
	/** The context given to attach. */
	protected Context mContext;

	private KCaptureInputListener mListener;
	private boolean mEnabled = false;

	public void setConfig(KCaptureInputConfig config) {
		mConfig = config;
	}

	public void setCameraInputListener(KCaptureInputListener listener) {
		mListener = listener;
	}

	public void attach(Context ctx, KFrameRender render) {
		mContext = ctx;
		mRender = render;
	}

	/**
	 * Replaces the render; a connected input gives it the frame size at once.
	 */
	public void updateRender(Context ctx, KFrameRender render) {
		mContext = ctx;
		mRender = render;
		if (mEnabled && mRender != null)
			mRender.update(getRealWidth(), getRealHeight());
	}

	public void detach() {
		mRender = null;
		mContext = null;
	}

	/**
	 * Connects the input; onConnectError() is called when that fails.
	 */
	public void enableView() {
		if (mEnabled)
			return;
		// Integer.MAX_VALUE sets no size limit of its own, and the subclass fills in mFrameWidth
		// and mFrameHeight. On failure mEnabled stays false, so a later enableView() tries again.
		if (!onConnectInput(Integer.MAX_VALUE, Integer.MAX_VALUE)) {
			onConnectError();
			return;
		}
		mEnabled = true;
		if (mListener != null)
			mListener.onCaptureViewStarted(getRealWidth(), getRealHeight());
	}

	public void disableView() {
		if (!mEnabled)
			return;
		mEnabled = false;
		onDisconnectInput();
		if (mListener != null)
			mListener.onCaptureViewStopped();
	}

	/**
	 * Example: a 640 x 480 frame at rotation 90 with autoRotate on is reported as 480 x 640. With
	 * autoRotate off, the rotation is ignored.
	 */
	private boolean isTurned() {
		int rotation = mConfig.autoRotate ? getCurrentFrameRotation() : 0;
		return rotation == 90 || rotation == 270;
	}

	/**
	 * @return the width of the delivered frames, after rotation
	 */
	public int getRealWidth() {
		return isTurned() ? mFrameHeight : mFrameWidth;
	}

	public int getRealHeight() {
		return isTurned() ? mFrameWidth : mFrameHeight;
	}

	/**
	 * Hands the frame to the listener, and what it returns to the render.
	 */
	protected void deliverAndDrawFrame(KInputFrame frame) {
		// Without a listener, the frame's own RGBA goes to the render. mRender is read once into a
		// local, so a detach() on another thread between the check and the draw cannot leave a
		// null render.
		Mat modified = (mListener != null) ? mListener.onCaptureFrame(frame) : frame.rgba();
		KFrameRender render = mRender;
		if (modified != null && render != null && isReadyToDraw())
			render.draw(modified);
	}

	public abstract int getCurrentFrameRotation();

	public abstract void onConnectError();

	public abstract boolean isReadyToDraw();

	/**
	 * @return true once connected, with mFrameWidth and mFrameHeight set
	 */
	protected abstract boolean onConnectInput(int width, int height);

	protected abstract void onDisconnectInput();
}
