/*
 * Maps native gender codes to constants; parseGender returns null for any code other than -1, 0 or
 * 1.
 */
package com.galtefen.whatsthatface.wrapper;

public enum KGender {

	UNDETERMINED(-1),
	MALE(0),
	FEMALE(1),
	;
	
	private int value;
	
	KGender(int _value) {
		value = _value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static KGender parseGender(int _value) {
		for (KGender g : values()) {
			if (g.getValue() == _value) return g;
		}
		return null;
	}

}
