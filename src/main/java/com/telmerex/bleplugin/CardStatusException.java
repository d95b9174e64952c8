package com.telmerex.bleplugin;

/**
 * A failed reader command: its status byte and, once a command built it, the reply frame sent
 * to the reader (null when the frame was too broken to answer).
 */
public class CardStatusException extends RuntimeException {

    private final byte statusByte;
    private final byte[] response;

    public CardStatusException(byte statusByte) {
        // The cast picks the frame constructor, since a bare null would match both the frame and
        // the Throwable constructors.
        this(statusByte, (byte[]) null);
    }

    public CardStatusException(byte statusByte, Throwable cause) {
        // With a cause the message comes from the cause, and no reply frame is kept.
        super(cause);
        this.statusByte = statusByte;
        this.response = null;
    }

    public CardStatusException(byte statusByte, byte[] response) {
        super(String.format("status %02X", statusByte));
        this.statusByte = statusByte;
        this.response = response;
    }

    public byte getStatusByte() {
        return statusByte;
    }

    public byte[] getResponse() {
        return response;
    }
}
