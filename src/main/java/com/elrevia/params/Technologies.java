package com.elrevia.params;

/**
 * The technologies a wallet application is activated through.
 */
public enum Technologies {

	/** The BLE plug-in */
	BLE,
	/** Applets on the SD card or the SIM */
	ADVANT;

	/**
	 * @param name the name of the technology, in any case, such as "ble"
	 * @throws IllegalArgumentException if no technology has that name
	 */
	public static Technologies fromString(String name) {
		for (Technologies technology : values()) {
			// Matched against the constant names, ignoring case. A null name matches nothing and
			// throws.
			if (technology.name().equalsIgnoreCase(name)) {
				return technology;
			}
		}
		throw new IllegalArgumentException("Unknown technology: " + name);
	}
}
