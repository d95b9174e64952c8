package com.elrevia.params;

/**
 * The secure element profiles a wallet may use.
 */
public enum ProfileIDs {

	/** The BLE plug-in */
	BLE("BLE"),
	/** The SD card secure element */
	SMC_DEFI("SMC_DEFI"),
	/** The SIM card */
	UICC("UICC");

	private String type;

	private ProfileIDs(String type) {
		// Each type string equals its constant's name, such as "UICC".
		this.type = type;
	}

	public final String getType() {
		return this.type;
	}
}
