/*
 * Fixed emotion labels, each carrying the integer code used in the packed emotion arrays, a
 * display label and an OpenCV Scalar built from three channel values; parseEmotion maps a code
 * back to its constant.
 */
package com.galtefen.whatsthatface.wrapper;

import org.opencv.core.Scalar;

public enum KEmotion {

	NEUTRAL(	0, 	"Neutral"	, 210, 210, 250),
	HAPPY(		1, 	"Happy"		, 250, 250, 210),
	SAD(		2, 	"Sad"		, 250, 210, 210),
	SURPRISE(	3, 	"Surprise"	, 210, 250, 210),
	;

	public static final String CHAR_STAR = "*";

	
	private int value;
	private String shortName;
	private Scalar color;

	private KEmotion(int value, String shortName, int r, int g, int b) {
		this.value = value;
		this.shortName = shortName;
		this.color = new Scalar(r,g,b);
	}
	
	public int getValue() {
		return value;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public Scalar getColor() {
		return color;
	}

	public static KEmotion parseEmotion(int _value){
		for(KEmotion e : values()){
			if(e.getValue() == _value){
				return e;
			}
		}
		// Unknown codes give null, and KFace.setValue skips those entries.
		return null;
	}

}
