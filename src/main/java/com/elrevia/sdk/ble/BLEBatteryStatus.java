package com.elrevia.sdk.ble;

/**
 * The battery state a BLE reader reports.
 */
public enum BLEBatteryStatus {

	/**
	 * The reader's state is either OK or low; there is no third level.
	 */
	BLEBATTERY_OK,
	BLEBATTERY_LOW
}
