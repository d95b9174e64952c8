/*
 * Parses a reply byte array as a sequence of type-length-value records, once, in the constructor,
 * and keeps the access status, error code, flags, battery level and battery voltage in fields
 * exposed by getters and setters. Any record missing from the reply leaves its field at the Java
 * default (false, 0, null or 0.0).
 */
package com.obrador.kaba_key.ble;

import com.elrevia.sdk.ble.BLEBatteryStatus;

public class BLEDataHandler {

    private boolean accessGranted;
    private int errorCode;
    private int flags;
    private BLEBatteryStatus batteryStatus;
    private double batteryVoltage;

    public BLEDataHandler (byte[] reply) {
        parseTlv(reply);
    }

    private void parseTlv(byte[] reply) {
        final int bytesLen = reply.length;
        int i = 0;

        // Each record needs at least a type byte and a length byte, so a single trailing byte is
        // ignored.
        while (i + 1 < bytesLen) {
            // The type is read as a signed byte, so any value above 0x7F becomes negative and
            // falls to the default branch.
            int type = reply[i++];
            // Masking turns the length into an unsigned value from 0 to 255.
            int length = reply[i++] & 0xFF;

            // Parsing stops at a record whose declared length runs past the buffer, and earlier
            // records keep their parsed values.
            if (length > bytesLen - i) {
                break;
            }

            switch (type) {
                case 0:
                    //Status Information
                    if (length >= 1) {
                        // Access is granted only when the status byte is zero. The same byte is
                        // sign-extended into the error code, so 0xFF is stored as -1.
                        accessGranted = (reply[i] == 0x00);
                        errorCode = reply[i];
                    }
                    if (length >= 2) {
                        flags = reply[i + 1];
                    }
                    i = i + length;
                    break;

                case 1:
                    //Battery Information level
                    if (length >= 1) {
                        // Only 0x01 means OK, and every other value is treated as low.
                        batteryStatus = (reply[i] == 0x01) ? BLEBatteryStatus.BLEBATTERY_OK : BLEBatteryStatus.BLEBATTERY_LOW;
                    }
                    i = i + length;
                    break;

                case 2:
                    //Battery voltage
                    if (length >= 2) {
                        // The two bytes form a big-endian 16-bit value: for example, 0x0C and 0x80
                        // give 3072 + 128 = 3200.
                        batteryVoltage = ((reply[i] & 0xFF) << 8);
                        batteryVoltage = batteryVoltage + (reply[i + 1] & 0xFF);
                    }
                    i = i + length;
                    break;

                default:
                    // Records of unknown type are skipped by their declared length, so the records
                    // after them still parse.
                    i = i + length;
                    break;
                }
        }
    }

    public boolean isAccessGranted() {
        return accessGranted;
    }

    public void setAccessGranted(boolean accessGranted) {
        this.accessGranted = accessGranted;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public BLEBatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * Returns an empty string when no battery-level record was parsed.
     */
    public String getBatteryStatusString() {
        String batStatus = "";

        if (batteryStatus != null) {
            switch (batteryStatus) {
                case BLEBATTERY_LOW:
                    batStatus = "LOW";
                    break;

                case BLEBATTERY_OK:
                    batStatus = "OK";
                    break;
            }
        }
        return batStatus;
    }

    public void setBatteryStatus(BLEBatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }
}
