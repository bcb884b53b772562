/*
 * Plain mutable settings read by the input. A new instance gives no size limit, a 500 ms wait,
 * mirroring, auto-rotation and no forced garbage collection.
 */
package com.galtefen.noyau.capture.input;

/**
 * Settings of a {@link KCaptureInput}.
 */
public class KCaptureInputConfig {

	/** Largest frame size to ask for; -1 for no limit. */
	public int maxWidth = -1;
	public int maxHeight = -1;

	/** Longest wait of the worker for a frame, in ms, before it checks whether it must stop. */
	public long timer = 500;

	/** Mirror the frames of the front camera. */
	public boolean mirror = true;

	/** Rotate the frames by the input's current rotation. */
	public boolean autoRotate = true;

	/** Ask for a garbage collection when the service pauses or stops. */
	public boolean autoGC = false;
}
