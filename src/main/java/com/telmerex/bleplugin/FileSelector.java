/*
 * Keeps the process-wide list of activated file entries, each paired with a byte key derived from
 * its hex name, and maps them to device projects through BleManager. activateFile and
 * deactivateFile fetch entries from the FileStorage repository by wcaid and qualifier. They add or
 * remove each entry together with its key, and enable or disable the project number taken from the
 * first four bytes of the name. findFile resolves the 16-byte keys sent by
 * CommandProcessor.selectFile either to the active entry or to the entry whose name is that key in
 * hex. In pre-select communication mode, entries are also marked selected or deselected as they
 * change.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.util.ArrayList;

public class FileSelector {

  /**
   * Created lazily through double-checked locking; volatile makes the fully built object visible
   * to other threads. reset clears it, so the next getInstance builds a fresh selector.
   */
  private static volatile FileSelector instance = null;

  public static FileSelector getInstance() {
    if (instance == null) {
      synchronized (FileSelector.class) {
        if (instance == null) {
          instance = new FileSelector();
        }
      }
    }
    return instance;
  }

  /**
   * files and keys are filled together, with each key being hexToBytes of the matching entry's
   * name.
   */
  private ArrayList<AliasEntry> files;
  private FileStorage repository;
  private ArrayList<byte[]> keys;

  private FileSelector() {
    super();
    this.files = new ArrayList<AliasEntry>();
    this.repository = new FileStorage();
    this.keys = new ArrayList<byte[]>();
  }

  private void updateSelection(AliasEntry file) {
	  // Deselects every tracked entry, then selects the given one, so among tracked entries only
	  // that one stays selected. A null argument just clears every selection.
	  if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
	      for (AliasEntry f : this.files) {
	        FileSelector.deselectFile(f);
	      }
	      if (file != null) {
	        file.select();
	      }
	    }
  }

  private static void deselectFile(AliasEntry file) {
	  if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
		  if (file != null) {
			  file.deselect();
		  }
	   }
  }

  private int indexOfKey(byte[] key) {
    int foundIndex = -1;

    try {
      // Returns the first index whose bytes equal key, or -1 if none match. Any exception, such as
      // a null key, also yields -1.
      for (int fileIndex = 0; fileIndex < this.keys.size(); fileIndex++) {
        byte[] keyToExamine = keys.get(fileIndex);
        boolean keysMatch;
        // 0. Check the size
        if (keyToExamine.length == key.length) {
          keysMatch = true;
          // 1. Compare the bytes one by one
          for (int byteIndex = 0; byteIndex < keyToExamine.length; byteIndex++) {
            if (keyToExamine[byteIndex] != key[byteIndex])
            {
              keysMatch = false;
              break;
            }

          }

          if (keysMatch) {
            foundIndex = fileIndex;
            break;
          }
        }

      }
    }
    catch (Exception e) {
    }

    return foundIndex;
  }

  private static synchronized void resetInstance() {
    instance = null;
  }

  public AliasEntry findFileByName(String name) {
    AliasEntry result = null;

    for (AliasEntry f : this.files) {
      // Names are compared with equals, so the match is case-sensitive.
      if (f.getName().equals(name)) {
        result = f;
        break;
      }
    }

    return result;
  }

  public AliasEntry findFile(byte[] key) {
	boolean isZeroKey = false;
    AliasEntry result;
    if(key.length == 16)
      {
        isZeroKey = true;
        for(int i = 4; i < key.length;i++)
        {
          if(key[i] != 0)
          {
            isZeroKey = false;
            break;
          }
        }
      }
    // A 16 byte key that is zero from byte 4 on selects the active file.
    if (isZeroKey) {
      result = findActiveFile();
    }
    else {
      // Other keys match only an entry whose name equals toHexString of the key. That string is
      // uppercase, so lowercase names never match here.
      result = findFileByKey(key);
    }
    return result;
  }

  // Activates one file, or all files of the inventory when wcaid is null.
  public synchronized void activateFile(String wcaid, int qualifier) throws PluginException {

	if (wcaid != null) {
      AliasEntry projectToActivate = repository.findAlias(wcaid, qualifier);
      if (projectToActivate != null) {
        AliasEntry existingEntry = findFileByName(projectToActivate.getName());

        // A file that is already tracked is not added or enabled again; only its selection is
        // refreshed below.
        if (existingEntry == null) {
          AliasEntry f = new AliasEntry();
          existingEntry = f;
          f.setName(projectToActivate.getName());
          f.setFilename(wcaid);
          f.setQualifier(qualifier);
          // Add the file.
          this.files.add(f);
          // Add the key as well.
          byte[] key = ByteUtils.hexToBytes(f.getName());
          // The entry and its key are added before enableDevice runs, so they stay tracked even
          // when enabling fails. projNr comes from the first 8 hex characters of the name, and is
          // 0 for shorter names.
          keys.add(key);
          // Enable the project number.
          int projNr = ByteUtils.intFromHex(projectToActivate.getName());
          boolean enabled = false;
          try {
            enabled = BleManager.getInstance().enableDevice(projNr);

            if (!enabled) {
              throw new PluginException(-200, "Enabling project nr. " + projNr + " failed");
            }
          }
          catch (Exception e) {
            // Every exception, including the PluginException thrown just above, is wrapped in a
            // new PluginException.
            throw new PluginException(e);
          }

        }

        if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
          updateSelection(existingEntry);
        }
      }
      else {
        throw new PluginException(-100, "File to activate not found.");
      }

    }
    else {
      // With no wcaid, the tracked lists are replaced by the repository's full record list.
      ArrayList<AliasEntry> activatedFiles = repository.listRecords();

      if (activatedFiles != null) {
        // Replace the files and their keys.
        files.clear();
        keys.clear();
        boolean enabled = true;
        for (AliasEntry file : activatedFiles) {
          files.add(file);
          // Add the key as well.
          byte[] key = ByteUtils.hexToBytes(file.getName());
          keys.add(key);
          if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
            // Each call deselects all entries added so far and selects the current one, so after
            // the loop only the last record is selected.
            updateSelection(file);
          }
          // Enable the project number.
          int projNr = ByteUtils.intFromHex(file.getName());
          try {
            // enableDevice sits to the left of &&, so every project is enabled even after an
            // earlier failure, and the single exception comes after the loop. For example, results
            // true, false, true leave enabled false.
            enabled = BleManager.getInstance().enableDevice(projNr) && enabled;
          }
          catch (Exception e) {
            throw new PluginException(e);
          }
        }
        if (!enabled) {
          // If any project could not be enabled throw an exception.
          throw new PluginException(-200, "Enabling at least one of the projects failed");
        }
      }
      else {
        // If the inventory has failed then throw an exception.
        throw new PluginException(-200, "Inventory failed.");
      }

    }
  }

  /**
   * Returns the first entry whose isActive is true, or null if there is none.
   */
  public AliasEntry findActiveFile() {
    AliasEntry result = null;

    for (AliasEntry f : this.files) {
      if (f.isActive()) {
        result = f;
        break;
      }
    }

    return result;
  }

  public AliasEntry findFileByKey(byte[] key) {
    String hexKey = ByteUtils.toHexString(key);
    return this.findFileByName(hexKey);
  }

  // Deactivates one file, or all files when wcaid is null.
  public synchronized void deactivateFile(String wcaid, int qualifier) throws PluginException {

	if (wcaid != null) {
      // Only one project is deactivated.
      AliasEntry projectToDeactivate = repository.findAlias(wcaid, qualifier);
      if (projectToDeactivate != null) {
        // If the alias exists in the repository but is not tracked, nothing changes and no
        // exception is thrown.
        AliasEntry existingEntry = findFileByName(projectToDeactivate.getName());

        if (existingEntry != null) {

          this.files.remove(existingEntry);
          // Remove its key as well.
          byte[] key = ByteUtils.hexToBytes(existingEntry.getName());
          // The key is found by its content, not by the entry's former index.
          int keyIndex = indexOfKey(key);
          if (keyIndex >= 0) {
            this.keys.remove(keyIndex);
          }
          boolean isThereAChannel = false;
          // Get the project number of the file that we wish to close.
          int projNr = ByteUtils.intFromHex(existingEntry.getName());
          // Check whether another file still uses the same project number.
          for (AliasEntry entry : this.files) {
            // For this we get the project number again.
            int entryProjNr = ByteUtils.intFromHex(entry.getName());
            if (entryProjNr == projNr) {
              isThereAChannel = true;
              break;
            }
          }

          // Deactivate the file

          if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
            deselectFile(existingEntry);
          }

          boolean disabled = false;

          try {
            // The device is disabled only when no remaining entry has the same project number. Two
            // files that share the first four name bytes therefore keep their project enabled
            // until both are gone.
            if (!isThereAChannel) {
              disabled = BleManager.getInstance().disableDevice(projNr);
              if (!disabled) {
                throw new PluginException(-200,
                    "Disabling project nr. " + projNr + " failed");
              }

            }
          }
          catch (SeConnectionException sec) {
            throw new PluginException(sec);
          }

        }

      }
      else {
        throw new PluginException(-100, "File to deactivate not found.");
      }

    }
    else {
      // All files are deactivated.

      boolean enabled = true;
      for (AliasEntry file : files) {
        // Disable the project number.
        int projNr = ByteUtils.intFromHex(file.getName());
        try {
          // Same operand order as in activation: every tracked entry's project is disabled, once
          // per entry, even after a failure.
          enabled = BleManager.getInstance().disableDevice(projNr) && enabled;
        }
        catch (Exception e) {
          throw new PluginException(e);
        }

      }

      // On failure the lists stay intact; they are cleared only when every disable has succeeded.
      if (!enabled) {
        // If any project could not be disabled throw an exception.
        throw new PluginException(-200, "Disabling at least one of the projects failed");
      }

      // Now clear the files.
      files.clear();
      // Clean the keys as well.
      this.keys.clear();
    }

  }

  public synchronized void reset() {
    this.files.clear();
    this.keys.clear();
    // After reset this object has no repository, and resetInstance makes the next getInstance
    // create a new selector.
    repository = null;
    FileSelector.resetInstance();
  }

  public boolean containsKey(byte[] key) {
    boolean found = false;
    // Searches keys rather than files, so the result reflects the byte keys stored at activation.
    if (this.indexOfKey(key) >= 0) {
      found = true;
    }
    return found;
  }

}
