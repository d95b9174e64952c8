/*
 * Registration information has one key, the phone number, sent under the name phoneNumber.
 */
package com.elrevia.params;

/**
 * The keys of registration information.
 */
public enum PropertyKeys {

	PHONE_NUMBER("phoneNumber");

	private String name;

	private PropertyKeys(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}
}
