package com.elrevia.sdk.enums;

/**
 * These describe the states that the BLE Plug-in can be in.
 */
public enum BLEPluginTypes {
	
	/** Default state **/
	PLUGIN_BLESTATE_UNKNOWN(0x00),
	
	 /** Initialisation complete */
	PLUGIN_BLESTATE_INIT_DONE(0x01),
	
	/** Plugin is disabled */
	PLUGIN_BLESTATE_DISABLED(0x02),
	
	/** Plugin is enabled */
	PLUGIN_BLESTATE_ENABLED(0x03),
	
	/** Connected to the reader */
	PLUGIN_BLESTATE_CONNECTED(0x04),
	
	/** Disconnected from the reader */
	PLUGIN_BLESTATE_DISCONNECTED(0x05),
	
	/** BLE not available on platform */
	PLUGIN_BLESTATE_NOT_SUPPORTED(0x06),
	
	/** radio is not active */
	PLUGIN_BLESTATE_NOT_ACTIVATED(0x07),
	
	/** device could not configure BLE */
	PLUGIN_BLESTATE_ERROR(0x08);
	
	/**
	 * Numeric state codes run 0 to 8 in declaration order.
	 */
	private int state;

	private BLEPluginTypes(int state) {
		this.state =state;
	}
	
	/**
	 * retrieve the type of Plug-in state from the index
	 * @param state The index of the required state
	 * @return BLEPluginTypes, or null if no type has that state
	 */
	public static BLEPluginTypes getTypeFromState(int state) {
		
		// Stays null when no constant matches, for example a state of 9 or a negative value.
		BLEPluginTypes result = null;
		
		BLEPluginTypes[] resultSet = BLEPluginTypes.values();
		// Linear scan over all nine values; the first match wins and the codes are unique.
		for(BLEPluginTypes type : resultSet){
			if(state == type.getState()){
				result = type;
				break;
			}
		}
		
		return result;
	}
	
	public final int getState() {
		return this.state;
	}

}
