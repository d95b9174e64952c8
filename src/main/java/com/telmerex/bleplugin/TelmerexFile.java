/*
 * Gives one selected record a file-like interface. selectByKey loads a record by key when
 * FileSelector holds that key; readBytes and the getters then serve fields and byte ranges from
 * the cached record, and writeAt changes a range and saves it back. The record stays cached until
 * close or a select whose read fails. writeAt always reloads from storage before writing, so it
 * starts from the stored copy rather than the cache. Every CardStatusException raised here carries
 * status 1.
 */
package com.telmerex.bleplugin;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class TelmerexFile {
    private FileStorage store = new FileStorage();
    /**
     * Starts true and nothing here changes it, so the getters use the cached record and skip
     * loadRecord.
     */
    private boolean loaded = true;
    private FileRecord record;
    /**
     * Key of the last successful select; loadRecord reads by this key.
     */
    private byte[] fileId;

    private void loadRecord() throws CardStatusException {
        try {
            this.record = this.store.readRecordByKey(this.fileId);
        } catch (PluginException ex) {
            // Cleared on failure, so matchesKey and the getters then see no record.
            this.record = null;
            throw new CardStatusException((byte)1, ex);
        }
        if (this.record == null) {
            throw new CardStatusException((byte)1);
        }
    }

    public void close() {
        this.record = null;
    }

    public boolean matchesKey(byte[] fileId) {
        return (this.record != null) && (Arrays.equals(fileId, this.record.getKey()));
    }

    public boolean writeAt(byte[] data, int position) throws CardStatusException {
        loadRecord();
        byte[] recordData = this.record.getData();
        // The range must fit inside the data, checked as a subtraction so the sum cannot overflow.
        // Example: with 10 bytes of record data, 4 bytes may go at positions 0 to 6, and position
        // 7 is rejected.
        if (data == null || recordData == null || position < 0 || position > recordData.length - data.length) {
            throw new CardStatusException((byte)1);
        }
        System.arraycopy(data, 0, recordData, position, data.length);
        // The data array is changed in place and then set back, so the saved record carries the
        // change.
        this.record.setData(recordData);
        try {
            // Saving through FileStorage also updates the alias and rewrites the whole file.
            this.store.saveRecord(this.record);
            return true;
        } catch (PluginException ex) {
            throw new CardStatusException((byte)1);
        }
    }

    public byte[] readBytes(int length, int position) throws CardStatusException {
        if (!this.loaded) {
            loadRecord();
        }
        if (this.record == null) {
            throw new CardStatusException((byte)1);
        }
        byte[] recordData = this.record.getData();
        // Same bound as writeAt, plus a non-negative length; for example, length 0 at a position
        // equal to the data length returns an empty array.
        if (recordData == null || length < 0 || position < 0 || position > recordData.length - length) {
            throw new CardStatusException((byte)1);
        }
        byte[] result = new byte[length];
        System.arraycopy(recordData, position, result, 0, length);
        return result;
    }

    public short getCounter() throws CardStatusException {
        if (!this.loaded) {
            loadRecord();
        }
        if (this.record == null) {
            throw new CardStatusException((byte)1);
        }
        return this.record.getCounter();
    }

    public boolean selectByKey(byte[] fileId) {
        boolean result = false;
        if (fileId == null) {
            return result;
        }
        FileSelector selector = FileSelector.getInstance();
        // Only keys that FileSelector already holds are read; any other key returns false and
        // keeps the earlier record and fileId.
        if (selector.containsKey(fileId)) {
            try {
                this.record = this.store.readRecordByKey(fileId);
                this.record.setKey(fileId);
            } catch (PluginException ex) {
                this.record = null;
            }
            if (this.record != null) {
                this.fileId = fileId;
                result = true;
            }
        }
        return result;
    }

    public int getLength() throws CardStatusException {
        if (!this.loaded) {
            loadRecord();
        }
        if (this.record == null || this.record.getData() == null) {
            throw new CardStatusException((byte)1);
        }
        return this.record.getData().length;
    }

    public byte[] getSalt() throws CardStatusException {
        if (!this.loaded) {
            loadRecord();
        }
        if (this.record == null) {
            throw new CardStatusException((byte)1);
        }
        return this.record.getSalt();
    }

    public byte[] getIv() throws CardStatusException {
        if (!this.loaded) {
            loadRecord();
        }
        if (this.record == null) {
            throw new CardStatusException((byte)1);
        }
        return this.record.getIv();
    }

    public byte[] getSignature() throws CardStatusException {
        if (!this.loaded) {
            loadRecord();
        }
        if (this.record == null) {
            throw new CardStatusException((byte)1);
        }
        return this.record.getSignature();
    }

    public byte[] getQualifierBytes() throws CardStatusException {
        if (!this.loaded) {
            loadRecord();
        }
        if (this.record == null) {
            throw new CardStatusException((byte)1);
        }
        int qualifier = this.record.getQualifier();
        // The qualifier is returned as 4 big-endian bytes, ByteBuffer's default order; for
        // example, 258 gives 00 00 01 02.
        return ByteBuffer.allocate(4).putInt(qualifier).array();
    }

    public byte[] getWcaidBytes() throws CardStatusException {
        if (!this.loaded) {
            loadRecord();
        }
        if (this.record == null) {
            throw new CardStatusException((byte)1);
        }
        String wcaid = this.record.getWcaid();
        // The UTF-8 bytes of wcaid, with no length prefix or terminator.
        return wcaid.getBytes(Charset.forName("UTF-8"));
    }
}
