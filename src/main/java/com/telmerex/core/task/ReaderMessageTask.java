package com.telmerex.core.task;

import com.elrevia.sdk.enums.BLEPluginTypes;
import com.elrevia.sdk.enums.PluginMessageTypes;
import com.elrevia.sdk.listeners.SeUIListener;

/**
 * A thread for handling a BLE message from the reader.
 */
public final class ReaderMessageTask extends Thread {
    /**
     * SeUIListener interface for passing
     * data or messages.
     */
    private SeUIListener listener;

    /**
     * Message type.
     */
    private int messageType;

    /**
     * Message data payload.
     */
    private byte[] payload;

    /**
     * Constructor for ReaderMessageTask class.
     * @param listener SeUIListener interface
     * @param messageType message type
     * @param payload message payload
     */
    public ReaderMessageTask(SeUIListener listener, int messageType, byte[] payload) {
        this.listener = listener;
        this.messageType = messageType;
        this.payload = payload;
    }

    @Override
    public void run() {
        if (messageType == PluginMessageTypes.BLUETOOTH_STATE.getType()) {
            // The first payload byte is the state, so BLUETOOTH_STATE messages need a payload with
            // at least one byte.
            BLEPluginTypes bleType = BLEPluginTypes.getTypeFromState(payload[0]);

            // States that are not recognised are ignored; every state, known or not, still falls
            // through to the forward below.
            if (bleType != null) {
                // none of the BLE states currently needs extra handling here
                switch (bleType) {
                    case PLUGIN_BLESTATE_CONNECTED:
                        break;
                    case PLUGIN_BLESTATE_UNKNOWN:
                    case PLUGIN_BLESTATE_ERROR:
                    case PLUGIN_BLESTATE_NOT_ACTIVATED:
                    case PLUGIN_BLESTATE_DISABLED:
                        break;
                    default:
                        break;
                }
            }
        }

        // forward the message to the UI listener
        if (listener != null) {
            // Every message type is forwarded, including the Bluetooth state messages handled
            // above.
            listener.onReceiveMessageFromReader(messageType, payload);
        }
    }
}
