package com.telmerex.bleplugin;

/** The JSON operations of the plug-in; each constant is the "operation" string itself. */
public enum Operation {
    /**
     * Renaming a constant changes the JSON string that FileRecord accepts.
     */
    WRITE,
    READ,
    DELETE,
    INVENTORY,
    ACTIVATE,
    DEACTIVATE,
    CONFIG_PARAM_UPDATED,
    GET_INFO,
    AFTER_REGISTRATION,
    SET_DEVICE_ID,
    IDC_MESSAGE,
    BLUETOOTH_SUPPORTED
}
