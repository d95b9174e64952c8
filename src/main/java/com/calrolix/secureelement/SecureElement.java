package com.calrolix.secureelement;

/**
 * A secure element that applets are reached on by their AID: SEEK/Open Mobile API readers or the
 * BLE plug-in.
 */
public interface SecureElement
{
    void open(String aid) throws SeConnectionException;

    void close(String aid) throws SeConnectionException;

    byte[] exchange(String aid, byte[] apdu) throws SeConnectionException;

    byte[] getSelectResponse(String aid);

    int getType();

    void enableContactlessInterface(boolean enable) throws SeConnectionException;

    /**
     * The platform's shutdown calls this once per created element and then drops the element.
     */
    void release();
}
