package com.telmerex.core.task;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;
import com.telmerex.core.callback.ActivationCallback;
import com.calrolix.connection.ApduChannel;

/**
 * Sets the appropriate permissions to activate or deactivate
 * a SOID.
 */
public final class SoidActivateTask extends Thread {
    /**
     * Communication channel to transmit data on.
     */
    private ApduChannel apduChannel;

    /**
     * Activation callback for handling
     * failure cases.
     */
    private ActivationCallback callback;

    /**
     * Secure element to connect to.
     */
    private SecureElement secureElement;

    /**
     * SOID string value to activate or deactivate.
     */
    private String soid;

    /**
     * Determines if the SOID should be activated.
     */
    private boolean activate;

    /**
     * Indicates whether or not an exception
     * occurred while running the task.
     */
    private Exception error = null;

    /**
     * Constructor for SoidActivateTask class.
     * @param apduChannel APDU channel to send APDU data on
     * @param callback completion callback
     * @param secureElement secure element to connect to
     * @param soid SOID string
     * @param activate set true to activate or false to deactivate
     */
    public SoidActivateTask(ApduChannel apduChannel, ActivationCallback callback, SecureElement secureElement, String soid, boolean activate) {
        this.apduChannel = apduChannel;
        this.callback = callback;
        this.secureElement = secureElement;
        this.soid = soid;
        this.activate = activate;
    }

    @Override
    public void run() {
        // Get the SOID data.
        byte[] soidValue = null;
        int soidLength = 0;
        if (null != soid) {
            soidValue = soid.getBytes();
            soidLength = soidValue.length;
        }

        try {
            // validate SOID
            if (null != soid && 8 != soidLength) {
                // Only an 8-byte SOID is accepted; the error reaches the callback.
                throw new SeConnectionException(null, "Invalid SOID length");
            }

            secureElement.open("A0000003964D6634");
            // intialise variables
            byte p1;
            // The six fixed bytes are CLA, INS, P1, P2, Lc and one more byte. With an 8-byte SOID
            // the command is 14 bytes, and the SOID fills bytes 5–12.
            int reqPayloadLength = 6;

            if (null == soid) {
                // A null SOID sends P1 0x02 with Lc 0, and the activate flag is ignored.
                p1 = 0x02;
            } else {
                p1 = this.activate ? (byte)0x01 : (byte)0x00;
                reqPayloadLength += soidLength;
            }

            // create payload
            byte[] payload = new byte[reqPayloadLength];
            payload[0] = (byte) (0x80);
            payload[1] = (byte) (0x51);
            payload[2] = p1;
            payload[3] = (byte) (0x00);

            // Lc is the SOID length, which is 8 or 0 here.
            payload[4] = (byte) (soidLength);
            if (null != soid) {
                System.arraycopy(soidValue, 0, payload, 5, soidLength);
            }

            // exchange data
            byte[] data = apduChannel.transmit(payload);
            if (data != null) {
                int sw1sw2;
                // The status word is the last two bytes read as big-endian. A reply shorter than
                // two bytes is not guarded against.
                sw1sw2 = ByteArray.getShortBE(data, data.length - 2);
                // Any status other than 0x9000 is an error. The status word is read unsigned, so
                // the applet's FF82 and FFA0 are matched as such.
                if (sw1sw2 != 0x9000) {

                    String errorMessage;
                    switch (sw1sw2) {
                        case 0xFF82: errorMessage = "Application not found"; break;
                        case 0x0006: errorMessage = "The activation failed becasue another MIFARE4MOBILE Service Manager owns the MIFARE Emulation. This error can be returned if a SM which doesn't own the emulation try to activate or deactivate a Service Object"; break;
                        case 0x0007: errorMessage = "The Service Manager cannot access some sectors because of mismatches between Key A and B stored in theService Object and in the MIFARE Emulation."; break;
                        case 0x0008: errorMessage = "The Service Object cannot be activated because it is defective."; break;
                        case 0xFFA0: errorMessage = "A sector is defective and the Service Object has been deactivated."; break;
                        default:     errorMessage = "General Error reported by applet"; break;
                    }

                    throw new SeConnectionException(data, errorMessage);
                }
            } else {
                throw new SeConnectionException(data, "No response data returned");
            }
        } catch (SeConnectionException ex) {
            this.error = ex;
        } finally {
            // The channel is closed on both success and failure, but the secure element opened
            // above is not closed here.
            apduChannel.close();
        }

        // The callback gets exactly one of onError or onSuccess.
        if (null != error) {
            callback.onError(error);
        } else {
            callback.onSuccess();
        }
    }
}
