/*
 * Callback told how many faces were detected, or that none were.
 */
package com.galtefen.whatsthatface.common;

public interface WTFOnFaceDetectionCompleted {
    public void onDetected(int numberofFacesDetected);
    public void onNothing();
}
