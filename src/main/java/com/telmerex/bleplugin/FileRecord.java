/*
 * Holds one key file in two forms: a request form built from an operation name, and a stored form
 * that getRaw writes and the byte[] constructor reads back. The stored form writes the five byte
 * arrays as length-prefixed blocks, then an optional UTF wcaid, the int qualifier and the short
 * file size, and the reader must take them in that same order. Operation and precondition are not
 * stored, so a record read back has both null. Several accessors share one field: filename and
 * key, wcaid and walletCustomerAppId, precondition and checksum.
 */
package com.telmerex.bleplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A key file: as a JSON request names it, and as it is stored. The file name is the file's
 * 16-byte key; keyRO and keyRW are the reader's AES keys (the "salt" and "IV" of the reader
 * protocol), keyDeriveInfo is the signature sent on SelectFile, and the file size its counter.
 * A stored record's precondition is the MD5 checksum of its data.
 */
public class FileRecord {

    private Operation operation;
    private byte[] key;
    private String wcaid;
    private int qualifier;
    private byte[] keyRO;
    private byte[] keyRW;
    private byte[] keyDeriveInfo;
    private byte[] data;
    private short fileSize;
    private byte[] precondition;

    public FileRecord(String operation) throws PluginException {
        try {
            this.operation = Operation.valueOf(operation);
        } catch (IllegalArgumentException e) {
            // valueOf needs an exact constant name, so "write" fails as well as unknown names;
            // either way the caller gets status -200's neighbour, -201.
            throw new PluginException(-201, "Unknown operation " + operation);
        }
    }

    /** Reads a record written by {@link #getRaw()}. */
    public FileRecord(byte[] raw) throws PluginException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            key = readBytes(in);
            keyRO = readBytes(in);
            keyRW = readBytes(in);
            keyDeriveInfo = readBytes(in);
            data = readBytes(in);
            wcaid = in.readBoolean() ? in.readUTF() : null;
            qualifier = in.readInt();
            fileSize = in.readShort();
        } catch (IOException | RuntimeException e) {
            throw new PluginException(-200, "Stored file is damaged");
        }
    }

    public byte[] getRaw() throws PluginException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Each field becomes a 4-byte length and its bytes. For example, a 16-byte key is
            // written as 16 followed by 16 bytes, and a null keyRO is written only as -1.
            for (byte[] field : new byte[][] { key, keyRO, keyRW, keyDeriveInfo, data }) {
                out.writeInt(field == null ? -1 : field.length);
                if (field != null) {
                    out.write(field);
                }
            }
            // The flag keeps a null wcaid apart from an empty string, which writeUTF would store
            // as length 0.
            out.writeBoolean(wcaid != null);
            if (wcaid != null) {
                out.writeUTF(wcaid);
            }
            out.writeInt(qualifier);
            // writeShort keeps 16 bits and readShort returns them signed, so sizes above 32767
            // come back negative; ResponseBuilder masks them with 0xFFFF.
            out.writeShort(fileSize);
        } catch (IOException e) {
            throw new PluginException(-200, e);
        }
        return bytes.toByteArray();
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // -1 is how getRaw writes null. An empty array has length 0 and comes back empty, not
        // null.
        if (length < 0) {
            return null;
        }
        byte[] field = new byte[length];
        // readFully throws EOFException when fewer than length bytes remain.
        in.readFully(field);
        return field;
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * Returns the same array as getKey, since the file name is the file's key.
     */
    public byte[] getFilename() {
        return key;
    }

    public void setFilename(byte[] filename) {
        this.key = filename;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public String getWcaid() {
        return wcaid;
    }

    public void setWcaid(String wcaid) {
        this.wcaid = wcaid;
    }

    public void setWalletCustomerAppId(String walletCustomerAppId) {
        this.wcaid = walletCustomerAppId;
    }

    public int getQualifier() {
        return qualifier;
    }

    public void setQualifier(int qualifier) {
        this.qualifier = qualifier;
    }

    public void setKeyRO(byte[] keyRO) {
        this.keyRO = keyRO;
    }

    public void setKeyRW(byte[] keyRW) {
        this.keyRW = keyRW;
    }

    public void setKeyDeriveInfo(byte[] keyDeriveInfo) {
        this.keyDeriveInfo = keyDeriveInfo;
    }

    /** The read-only key. */
    public byte[] getSalt() {
        return keyRO;
    }

    /** The read-write key. */
    public byte[] getIv() {
        return keyRW;
    }

    /** The key derive info. */
    public byte[] getSignature() {
        return keyDeriveInfo;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFileSize(short fileSize) {
        this.fileSize = fileSize;
    }

    /** The file size. */
    public short getCounter() {
        return fileSize;
    }

    public byte[] getPrecondition() {
        return precondition;
    }

    public void setPrecondition(byte[] precondition) {
        this.precondition = precondition;
    }

    public void setChecksum(byte[] checksum) {
        this.precondition = checksum;
    }
}
