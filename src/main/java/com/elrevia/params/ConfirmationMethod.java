package com.elrevia.params;

/**
 * How the user confirms a wallet registration.
 */
public enum ConfirmationMethod {

	/** A code sent to the phone by SMS */
	SMS("SMS");

	private String type;

	private ConfirmationMethod(String type) {
		// The type string equals the constant's name, "SMS".
		this.type = type;
	}

	public final String getType() {
		return this.type;
	}
}
