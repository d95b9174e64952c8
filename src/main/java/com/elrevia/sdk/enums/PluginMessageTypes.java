package com.elrevia.sdk.enums;

/**
 * Message types exchanged with the BLE plugin, identified by indexes 0 to 4.
 */
public enum PluginMessageTypes {
  /** ID Connect message */
  IDC_MESSAGE(0),
  /** Bluetooth state change */
  BLUETOOTH_STATE(1),
  /** Project state change */
  PROJECT_STATE(2),
  /** IDC polling */
  IDC_POLLING(3),
  /** IDC FILE READ */
  IDC_FILE_WAS_READ(4);

  private int type;

  private PluginMessageTypes(int type) {
    this.type = type;
  }

  /**
   * retrieve the type of Plug-in Message from the index
   * @param type index of the required Message type
   * @return PluginMessageTypes, or null if no message type has that index
   */
  public static PluginMessageTypes getTypeFromState(int type) {

    // Stays null for any index outside 0 to 4, so callers must handle null.
    PluginMessageTypes result = null;

    PluginMessageTypes[] resultSet = PluginMessageTypes.values();
    // Linear scan; the first matching index is returned and each index is used once.
    for(PluginMessageTypes candidate : resultSet) {
      if(type == candidate.getType()) {
        result = candidate;
        break;
      }
    }

    return result;
  }

  public final int getType() {
    return this.type;
  }
}
