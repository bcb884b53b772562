/*
 * Callback receiving one recorded motion's first detection, last detection and blink timestamps.
 */
package com.galtefen.whatsthatface.captchaface;

public interface CaptchaOnFinished {
	public void onFinished(long _firstDetectionTimestamp, long _lastDetectionTimestamp, long _blinkTimestamp);
}
