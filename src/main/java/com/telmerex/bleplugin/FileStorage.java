/*
 * Stores each record as a file in one app-private directory, named by ByteUtils.toHexString of its
 * key, and keeps an alias table that ties each filename to a wcaid and qualifier. initStorage must
 * run first, because it sets the static directory path that every instance shares; until then the
 * path is null and file paths start with the text "null". Saving drops any other file that held
 * the same wcaid and qualifier, updates the alias and then rewrites the whole file. Reading
 * rebuilds a FileRecord from the raw bytes and attaches the key and alias.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FileStorage {
    /**
     * Static, so one initStorage call covers every FileStorage instance; after initialisation it
     * ends with a slash.
     */
    private static String storageDir;
    /**
     * Each instance opens its own helper on the same database file.
     */
    private final AliasDatabase aliasDb = new AliasDatabase(SettingsManager.getInstance().getContext());

    private static boolean deleteFile(String filePath) {
        boolean result = false;
        File file = new File(filePath);
        // A missing file returns false, which makes deleteRecord skip its alias cleanup.
        if (file.exists()) {
            result = file.delete();
        }
        return result;
    }

    public AliasEntry findAlias(String wcaid, int qualifier) {
        return this.aliasDb.findByWcaidAndQualifier(wcaid, qualifier);
    }

    public FileRecord readRecord(byte[] key) {
        byte[] rawRecord = readFile(ByteUtils.toHexString(key));
        FileRecord record = new FileRecord(rawRecord);
        // The checksum comes from the data part only; unlike readRecordByKey, this path does not
        // set the key, wcaid or qualifier.
        record.setChecksum(ByteUtils.md5(record.getData()));
        return record;
    }

    public void initStorage() throws SeConnectionException {
        storageDir = SettingsManager.getInstance().getContext().getFilesDir() + "/telmerex";
        File directory = new File(storageDir);
        // exists() is tried first because mkdirs returns false when the folder is already present.
        boolean success = directory.exists() || directory.mkdirs();
        if (!success) {
            throw new SeConnectionException(null, "ERROR: Failed to create the storage folder!");
        }
        // The slash is added only after the directory checks, so those checks use the bare path.
        storageDir = storageDir + "/";
    }

    public void saveRecord(FileRecord record) throws PluginException {
        String filename = ByteUtils.toHexString(record.getKey());
        AliasEntry existing = this.aliasDb.findByWcaidAndQualifier(record.getWcaid(), record.getQualifier());
        // Example: pair (W, 2) is stored under file AA, and the new key gives BB. File AA and its
        // alias row are deleted first, so saveAlias inserts a fresh row for BB. If file AA was
        // already gone, its row stays and saveAlias renames it to BB.
        if (existing != null && !existing.getFilename().equals(filename)) {
            deleteRecord(existing.getFilename());
        }
        this.aliasDb.saveAlias(filename, record.getWcaid(), record.getQualifier());
        writeFile(record.getRaw(), filename);
    }

    public void writeFile(byte[] data, String filename) throws PluginException {
        FileOutputStream fos = null;
        String filePath = storageDir + filename;
        try {
            // The old file is deleted and the stream opens in overwrite mode, so no old bytes
            // survive a shorter write.
            deleteFile(filePath);
            fos = new FileOutputStream(filePath, false);
            fos.write(data);
        } catch (FileNotFoundException e) {
            throw new PluginException(-200, "Unable to open file: " + e.getMessage());
        } catch (IOException e) {
            throw new PluginException(-200, "Unable to write to file: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new PluginException(-200, "Unable to close file: " + e.getMessage());
                }
            }
        }
    }

    public byte[] readFile(String filename) throws PluginException {
        byte[] dataBuff = null;
        FileInputStream fis = null;
        String filePath = storageDir + filename;
        try {
            fis = new FileInputStream(filePath);
            // The buffer is sized by available() and filled by one read; copyOf trims it to the
            // count actually read, which is 0 for an empty file.
            int size = fis.available();
            byte[] buffer = new byte[size];
            int bytesRead = fis.read(buffer, 0, size);
            dataBuff = Arrays.copyOf(buffer, bytesRead);
        } catch (FileNotFoundException e) {
            // A missing file gives -100 and other I/O failures give -200, so callers can tell an
            // absent file from an unreadable one.
            throw new PluginException(-100, "Unable to open file: " + e.getMessage());
        } catch (IOException e) {
            throw new PluginException(-200, "Unable to read file: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    throw new PluginException(-200, "Unable to close file: " + e.getMessage());
                }
            }
        }
        return dataBuff;
    }

    public FileRecord readRecordByKey(byte[] key) throws PluginException {
        String filename = ByteUtils.toHexString(key);
        byte[] rawRecord = readFile(filename);
        FileRecord record = new FileRecord(rawRecord);
        // The key comes from the argument, not from the stored bytes.
        record.setKey(key);

        AliasEntry alias = this.aliasDb.findByFilename(filename);
        // Without an alias row, the record keeps the wcaid and qualifier that FileRecord produced
        // from the raw bytes.
        if (alias != null) {
            record.setWcaid(alias.getWcaid());
            record.setQualifier(alias.getQualifier());
        }

        return record;
    }

    public void deleteAllFiles() {
        File directory = new File(storageDir);
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Goes through deleteRecord so that each alias row is removed along with its file.
            deleteRecord(files[i].getName());
        }
    }

    public boolean deleteRecord(String filename) {
        String filePath = storageDir + filename;
        boolean deleted = deleteFile(filePath);
        if (deleted) {
            this.aliasDb.deleteAlias(filename);
        }
        return deleted;
    }

    public AliasEntry findAliasByFilename(String filename) {
        return this.aliasDb.findByFilename(filename);
    }

    public ArrayList<AliasEntry> listRecords() {
        ArrayList<AliasEntry> aliases = new ArrayList<AliasEntry>();

        File directory = new File(storageDir);
        File[] files = directory.listFiles();

        for (int i = 0; i < files.length; i++) {
            // Files without an alias row are left out, so the list holds only entries that the
            // database knows.
            AliasEntry alias = this.aliasDb.findByFilename(files[i].getName());
            if (alias != null) {
                aliases.add(alias);
            }
        }

        return aliases;
    }
}
