/*
 * Gives a concrete, non-generic executor for wrappers of any type; its only code passes the
 * executor id to the parent constructor.
 */
package com.galtefen.noyau.capture.manager;

import com.galtefen.noyau.wrapper.KWrapper;
import com.galtefen.noyau.wrapper.KWrapperThreadExecutor;

public class SimpleThreadExecutor extends KWrapperThreadExecutor<KWrapper<?>> {
	
	/**
	 * KWrapperThreadExecutor Constructor
	 * 
	 * @param executorId
	 */
	public SimpleThreadExecutor(long executorId) {
		super(executorId);
	}
}
