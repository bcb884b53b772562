/*
 * Maps native motion state codes 0 to 5 to constants; parse returns null for any other code, such
 * as 6.
 */
package com.galtefen.whatsthatface.wrapper;

public enum KMotionState {
	UNKNOWN_STATE(0),
	CALIBRATE(1),
	READY(2),
	PROCESS_STARTED(3),
	PROCESS_ENDED(4),
	IDLE(5),
	;
	
	private int code;
	
	KMotionState(int _code) {
		code = _code;
	}
	
	public int getCode() {
		return code;
	}
	
	public static KMotionState parse(int _code) {
		for (KMotionState s : KMotionState.values()) {
			if (s.getCode() == _code) return s;
		}
		
		return null;
	}
}
