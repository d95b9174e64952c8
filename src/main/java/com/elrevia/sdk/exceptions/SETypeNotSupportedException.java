/*
 * Checked exception that holds the SeType that was rejected, so the code that catches it can read
 * that type back through getSeType.
 */
package com.elrevia.sdk.exceptions;

import com.elrevia.params.SeType;

public class SETypeNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	private SeType seType;
	
	public SETypeNotSupportedException(SeType seType) {
		this.seType = seType;
	}

	public SeType getSeType() {
		return seType;
	}
	
}
