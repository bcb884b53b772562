/*
 * Static checks that throw IllegalArgumentException instead of letting a null argument go further.
 */
package com.galtefen.noyau.tools;

/**
 * Argument checks.
 */
public class KValidate {

	/**
	 * @throws IllegalArgumentException when object is null
	 */
	public static void notNull(Object object) {
		if (object == null)
			throw new IllegalArgumentException("The validated object is null");
	}
}
