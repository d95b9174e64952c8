package com.elrevia.sdk.ble;

/**
 * Defines the different file selection modes of the rfConfig
 */
public enum BLEFileSelectionModes {
	/** preselect a file to be read on BLE detect BLEconfig param:'fileselectionmode' - value:'preselected_file' */
	PRESELECT_FILE("preselected_file"), 
	/** read all files on BLE detect  BLEconfig param:'fileselectionmode' - value: 'all_files'*/
	ALL_FILES("all_files");
	
	private String mode;
	
	/**
	 * Mode string passed as the value for the "fileselectionmode" key, for example "all_files".
	 */
	private BLEFileSelectionModes(String mode) {
		this.mode = mode;
	}
	
	public final String getMode() {
		return this.mode;
	}

}
