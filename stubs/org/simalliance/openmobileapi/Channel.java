package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Stand-in for the Open Mobile API's Channel to a selected applet. It checks each command APDU's
 * form (ISO 7816-4 cases 1 to 4, short lengths) and answers with a status word: 9000 for a
 * well-formed command, 6700 (wrong length) otherwise.
 */
public class Channel {

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_WRONG_LENGTH = {0x67, 0x00};

    private boolean closed;

    Channel() {
    }

    public synchronized byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IOException("Channel closed");
        }
        int n = command.length;
        boolean wellFormed = n == 4 || n == 5
                || (n > 5 && (command[4] & 0xff) != 0 && (n == 5 + (command[4] & 0xff) || n == 6 + (command[4] & 0xff)));
        return (wellFormed ? SW_OK : SW_WRONG_LENGTH).clone();
    }

    /** The answer of the applet to its selection. */
    public byte[] getSelectResponse() {
        // This is always 9000 here, while the real channel returns the applet's own answer to its
        // selection.
        return SW_OK.clone();
    }

    public synchronized void close() {
        closed = true;
    }
}
