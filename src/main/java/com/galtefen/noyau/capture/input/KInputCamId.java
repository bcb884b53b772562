/*
 * Maps each camera choice to the int id returned by getCamId(); each constant has a fixed value.
 */
package com.galtefen.noyau.capture.input;

/**
 * Camera selection. BACK and FRONT carry ids that no camera index takes, so that a search for that
 * facing which finds nothing keeps them.
 */
public enum KInputCamId {
	CAMERA_ID_ANY(-1),
	CAMERA_ID_BACK(99),
	CAMERA_ID_FRONT(98),
	;

	private final int camId;

	KInputCamId(int camId) {
		this.camId = camId;
	}

	public int getCamId() {
		return camId;
	}
}
