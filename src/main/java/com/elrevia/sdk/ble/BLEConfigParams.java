package com.elrevia.sdk.ble;

/**
 * Defines the keys to be used when setting rfConfig parameters via {@link com.elrevia.core.api.IDConnectManager#setConfigParam(String, String)}
 */
public enum BLEConfigParams {

	/** The key for setting the select filemode via key-value pairs */
	FILESELECTIONMODE("fileselectionmode"),
	/** The key for setting the RSSI range via key-value pairs */
	RSSI("rssi"),
	/** The key for setting the power level via key-value pairs */
	POWERLEVEL("powerlevel");
	
	/**
	 * The string key expected by setConfigParam, for example "rssi" for RSSI.
	 */
	private String paramKey;
	
	/**
	 * Each constant maps to one fixed lowercase key string.
	 */
	private BLEConfigParams(String paramKey) {
		this.paramKey = paramKey;
	}
	
	public final String getParamKey() {
		return this.paramKey;
	}
}
