/*
 * Maps native motion event codes to constants with display labels, which toString returns. parse
 * searches values() in order and returns null for an unlisted code, such as 14.
 */
package com.galtefen.whatsthatface.wrapper;

public enum KMotionEvent {
	MOVE_UP(10, "Move UP"),
	MOVE_DOWN(11, "Move DOWN"),
	MOVE_LEFT(12, "Move LEFT"),
	MOVE_RIGHT(13, "Move RIGHT"),
	MOVE_FORWARD(20, "Move FORWARD"),
	MOVE_BACKWARD(21, "Move BACKWARD"),
	SMILE(30, "Smile"),
	YELL(31, "Yell"),
	;
	
	private int code;
	private String label;
	
	KMotionEvent(int _code, String _label) {
		code = _code;
		label = _label;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getLabel() {
		return label;
	}
	
	public static KMotionEvent parse(int _code) {
		for (KMotionEvent s : KMotionEvent.values()) {
			if (s.getCode() == _code) return s;
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		return getLabel();
	}
}
