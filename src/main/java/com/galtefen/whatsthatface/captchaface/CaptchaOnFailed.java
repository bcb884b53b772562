package com.galtefen.whatsthatface.captchaface;

/**
 * Listener on failed
 *
 */
public interface CaptchaOnFailed {
	/**
	 * _reason is the licence auth error code read from the native service when a submit fails.
	 */
	public void onFailed(int _reason);
}
