package com.elrevia.sdk.ble;

/**
 * Defines the different power levels of the rfConfig
 */
public enum BLEPowerLevels {
	/** BLEconfig param:'powerlevel' - value is 'high' */
	HIGH("high"),
	/** BLEconfig param:'powerlevel' - value is 'medium' */
	MEDIUM("medium"),
	/** BLEconfig param:'powerlevel' - value is 'low' */
	LOW("low"),
	/** BLEconfig param:'powerlevel' - value is 'ultralow' */
	ULTRALOW("ultralow");
	
	private String powerLevel;
	
	/**
	 * Value string used with the "powerlevel" key, for example "ultralow".
	 */
	private BLEPowerLevels(String powerLevel) {
		this.powerLevel = powerLevel;
		
	}
	
	public final String getPowerLevel() {
		return this.powerLevel;
	}

}
