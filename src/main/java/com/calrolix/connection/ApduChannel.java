package com.calrolix.connection;

/** A channel to one applet that command APDUs are sent on. */
public interface ApduChannel
{
    /** Sends a command APDU and returns the response APDU, status word last. */
    byte[] transmit(byte[] apdu);

    /**
     * Ends this channel to the applet; further use of transmit follows no rule shown here.
     */
    void close();
}
