package com.elrevia.params;

/**
 * The secure element a wallet application lives in.
 */
public enum SeType {

	BLE,
	SDCARD,
	USIM;

	/**
	 * @param name the name of the type, in any case; may be null
	 * @return the type, or null for a null name
	 * @throws IllegalArgumentException if no type has that name
	 */
	public static SeType fromString(String name) {
		// A null name gives null, while an unknown non-null name throws.
		if (name == null) {
			return null;
		}
		for (SeType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown secure element type: " + name);
	}
}
