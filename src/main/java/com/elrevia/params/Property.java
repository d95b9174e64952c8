package com.elrevia.params;

/**
 * A key and value pair of registration information.
 */
public class Property {

	private String key;
	private String value;

	/**
	 * Neither key nor value is checked; a null is kept as given.
	 */
	public Property(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
