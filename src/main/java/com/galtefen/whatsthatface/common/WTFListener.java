/*
 * Hook for custom processing of an OpenCV frame, returning a flag.
 */
package com.galtefen.whatsthatface.common;

import org.opencv.core.Mat;

/**
 * Custom processor
 */
public interface WTFListener {

    public boolean process (Mat mat);
}
