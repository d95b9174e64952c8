/*
 * Checked exception whose getMessage returns the message passed to its constructor, not the one
 * stored by Throwable.
 */
package com.elrevia.sdk.exceptions;

public class DataIncompatibleException extends Exception {

	private static final long serialVersionUID = 1L;

	private String message;

	public DataIncompatibleException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
	
}
