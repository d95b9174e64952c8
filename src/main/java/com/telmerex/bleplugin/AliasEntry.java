package com.telmerex.bleplugin;

/**
 * A stored file as the alias table and the file selector know it: its hex file name, the
 * wallet customer app id and qualifier it is stored under, and whether it is the preselected file.
 */
public class AliasEntry {

    private String filename;
    private String name;
    private String wcaid;
    private int qualifier;
    private boolean active;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** The hex file name; entries read from the alias table carry it as their filename. */
    public String getName() {
        // Falls back to filename when no name was set, so entries read from the alias table still
        // have one.
        return name != null ? name : filename;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWcaid() {
        return wcaid;
    }

    public void setWcaid(String wcaid) {
        this.wcaid = wcaid;
    }

    public int getQualifier() {
        return qualifier;
    }

    public void setQualifier(int qualifier) {
        this.qualifier = qualifier;
    }

    /** The 16-byte file key that the reader selects the file by. */
    public byte[] getKey() {
        // The name must be hex; 32 hex digits give the 16 key bytes.
        return ByteUtils.hexToBytes(getName());
    }

    public void select() {
        // Sets this entry's flag only; other entries are not deselected here.
        active = true;
    }

    public void deselect() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }
}
