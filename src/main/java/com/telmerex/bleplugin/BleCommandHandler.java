/*
 * Decodes a JSON request from raw bytes, carries out the requested operation against file storage,
 * the file selector, the BLE library or the settings singleton, and returns an encoded response.
 * handleMessage parses the bytes, parseRequest checks the fields each operation needs and builds a
 * FileRecord, and the switch passes that record, or the raw JSON, to a helper. PluginExceptions
 * raised along the way are turned into error responses carrying their status word, so callers
 * always get bytes back. The storage field is shared by the file helpers; release drops it and
 * resets the FileSelector singleton.
 */
package com.telmerex.bleplugin;

import android.util.Base64;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BleCommandHandler {

    /**
     * Storage behind WRITE, READ, DELETE and INVENTORY; release sets it to null.
     */
    private FileStorage fileManager = new FileStorage();

    /**
     * A null input and unparsable JSON both give the -200 error response; after that, any
     * PluginException from parsing or from a helper becomes an error response with that
     * exception's status word.
     */
    public byte[] handleMessage(byte[] data) {

        //no request data
        if (data == null) {
            return ResponseBuilder.errorResponse(-200);
        }

        FileRecord record = null;

        JSONObject requestJson;
        try {
            requestJson = ResponseBuilder.parseJson(data);
        } catch (JSONException e) {
            return ResponseBuilder.errorResponse(-200);
        }

        try {

            // parseRequest throws on a missing or malformed field before any operation acts, so an
            // invalid request never reaches storage, the file selector or the BLE library.
            record = parseRequest(requestJson);
            switch (record.getOperation()) {
                case WRITE:
                    return writeFile(record);
                case READ:
                    return readFile(record);
                case DELETE:
                    return deleteFile(record);
                case INVENTORY:
                    // The record built for INVENTORY carries only the operation; every stored
                    // record is listed and serialized.
                    return ResponseBuilder.inventoryToBytes(fileManager.listRecords());
                case ACTIVATE:
                    return activateFile(record);
                case DEACTIVATE:
                    return deactivateFile(record);
                case CONFIG_PARAM_UPDATED:
                    // The settings, device-id and IDC helpers read the raw JSON, because
                    // parseRequest does not copy their fields into the record.
                    return applySettings(requestJson);
                case GET_INFO:
                    return getVersionInfo();
                case AFTER_REGISTRATION:
                    // Deletes all stored files through a newly created FileStorage, then reports
                    // success.
                    FileStorage fileManager = new FileStorage();
                    fileManager.deleteAllFiles();
                    return ResponseBuilder.successResponse();
                case SET_DEVICE_ID:
                    return setDeviceIdFromJson(requestJson);
                case IDC_MESSAGE:
                    return handleIdcMessage(requestJson);
                case BLUETOOTH_SUPPORTED:
                    return isBluetoothSupported();
                // Any other operation that parsed is acknowledged with success and nothing else
                // happens.
                default:
                    return ResponseBuilder.successResponse();
            }
        } catch (PluginException e) {
            return ResponseBuilder.errorResponse(e.getStatusWord());
        }

    }

    /**
     * If a precondition was sent, it must equal the stored record's precondition; a mismatch gives
     * -2 and nothing is written. The record is saved first and then registered with BleManager
     * under a project id taken from the filename. A false result or an exception gives an error
     * response, and the saved record stays in storage.
     */
    private byte[] writeFile(FileRecord record) {
        try {
            if (record.getPrecondition() != null) {
                FileRecord currentRecord = fileManager.readRecord(record.getFilename());
                // Arrays.equals treats two nulls as equal and null against non-null as different,
                // so a precondition sent for a stored record that has none fails with -2.
                if (Arrays.equals(record.getPrecondition(), currentRecord.getPrecondition()) == false) {
                    throw new PluginException(-2, "Error in WRITE: precondition is different, so do not write anything");
                }
            }
            fileManager.saveRecord(record);

            // The filename bytes are turned into a hex string and then converted to the int
            // project id passed to the BLE library.
            int bleLibProjectId = ByteUtils.intFromHex(ByteUtils.toHexString(record.getFilename()));
            boolean added;
            try {
                added = BleManager.getInstance().addDevice(bleLibProjectId);
            } catch (Exception e) {
                // Any BLE library exception is wrapped, so the outer catch can answer with its
                // status word.
                throw new PluginException(e);
            }

            if (!added) {
                throw new PluginException(-200, "could not add project " + bleLibProjectId + " to the BleLib");
            }
        } catch (PluginException e) {
            return ResponseBuilder.errorResponse(e.getStatusWord());
        }

        return ResponseBuilder.successResponse();

    }

    /**
     * Looks up the stored record by the request's filename and encodes it with recordToBytes,
     * passing 0 as the second argument; storage failures come back as their status word.
     */
    private byte[] readFile(FileRecord record) {
        try {
            FileRecord fileRecord = fileManager.readRecord(record.getFilename());
            return ResponseBuilder.recordToBytes(fileRecord, 0);
        } catch (PluginException e) {
            return ResponseBuilder.errorResponse(e.getStatusWord());
        }

    }

    /**
     * Uses Android Base64 with DEFAULT flags. Malformed input raises IllegalArgumentException,
     * which is rethrown as -102 with a message naming the JSON field.
     */
    public static byte[] decodeBase64(String base64String, String name) throws PluginException {
        try {
            return Base64.decode(base64String, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            String errorMessage = String.format("'%s' in the json string has a non-base64 format", name);
            throw new PluginException(-102, errorMessage);
        }
    }

    /**
     * Runs the same precondition check as writeFile. It then needs an alias entry keyed by the
     * filename's hex form (-100 if there is none) and deactivates that entry's app id and
     * qualifier in FileSelector. Only after that does it delete the record, so a failed
     * deactivation leaves the record in place.
     */
    private byte[] deleteFile(FileRecord record) {
        boolean removeStatus = true;
        try {
            if (record.getPrecondition() != null) {
                //get the current record
                FileRecord currentRecord = fileManager.readRecord(record.getFilename());
                if (Arrays.equals(record.getPrecondition(), currentRecord.getPrecondition()) == false) {
                    throw new PluginException(-2, "Error in DELETE: precondition is different, so do not delete anything");
                }
            }
            String filenameHex = ByteUtils.toHexString(record.getFilename());
            AliasEntry entry = fileManager.findAliasByFilename(filenameHex);
            if (entry == null) {
                throw new PluginException(-100, "Error in DELETE: filename was not found in the database");
            }
            try {
                FileSelector.getInstance().deactivateFile(entry.getWcaid(), entry.getQualifier());
            } catch (Exception e) {
                throw new PluginException(e);
            }
            // A false result from deleteRecord gives -200.
            removeStatus = fileManager.deleteRecord(filenameHex);
            if (removeStatus == false) {
                return ResponseBuilder.errorResponse(-200);
            }

        } catch (PluginException e) {
            return ResponseBuilder.errorResponse(e.getStatusWord());
        }
        return ResponseBuilder.successResponse();

    }

    /**
     * Builds a FileRecord from "operation", then requires fields by operation. filename is needed
     * for WRITE, READ and DELETE. walletCustomerAppId, qualifier, the three keys, data and
     * filesize are needed for WRITE. qualifier is needed for ACTIVATE and DEACTIVATE only when an
     * app id is present. precondition is optional for WRITE and DELETE. A missing key gives -201
     * or -202; a wrong type or format gives -102.
     */
    private static FileRecord parseRequest(JSONObject requestJson) throws PluginException {
        try {
            // isNull is true both for an absent key and for an explicit JSON null, so both count
            // as missing.
            if (requestJson.isNull("operation")) {
                throw new PluginException(-201, "No 'operation' key defined in the JSON string");
            }
            FileRecord record = new FileRecord(requestJson.getString("operation"));
            if (record.getOperation() == Operation.WRITE || record.getOperation() == Operation.READ || record.getOperation() == Operation.DELETE) {
                if (requestJson.isNull("filename")) {
                    throw new PluginException(-202, "No 'filename' key defined in the json string");
                }
                record.setFilename(decodeBase64Field(requestJson, "filename"));
            }

            if (record.getOperation() == Operation.WRITE) {
                if (requestJson.isNull("walletCustomerAppId")) {
                    throw new PluginException(-202, "No 'walletCustomerAppId' key defined in the json string");
                }
            }

            // Read for any operation that carries it, which is how ACTIVATE and DEACTIVATE get
            // their app id; a non-string value is rejected rather than converted.
            if (!requestJson.isNull("walletCustomerAppId")) {
                if (!(requestJson.get("walletCustomerAppId") instanceof String)) {
                    throw new PluginException(-102, "'walletCustomerAppId' key is not a string");
                }
                record.setWalletCustomerAppId(requestJson.getString("walletCustomerAppId"));
            }

            if (record.getOperation() == Operation.WRITE || record.getOperation() == Operation.ACTIVATE || record.getOperation() == Operation.DEACTIVATE) {
                if (requestJson.isNull("qualifier")) {
                    // activate/deactivate requests without a wallet customer app id need no qualifier
                    if (record.getOperation() == Operation.ACTIVATE || record.getOperation() == Operation.DEACTIVATE) {
                        if (record.getWcaid() != null) {
                            throw new PluginException(-202, "No 'qualifier' key defined in the json string");
                        }
                    } else {
                        throw new PluginException(-202, "No 'qualifier' key defined in the json string");
                    }
                }
                // has() is also true for an explicit null qualifier; getInt then throws, which
                // becomes -102 even for ACTIVATE or DEACTIVATE without an app id.
                if (requestJson.has("qualifier")) {
                    try {
                        int qualifier = requestJson.getInt("qualifier");
                        record.setQualifier(qualifier);
                    } catch (JSONException e) {
                        throw new PluginException(-102, e.getMessage());
                    }
                }

            }

            if (record.getOperation() == Operation.WRITE) {
                if (requestJson.isNull("keyRO")) {
                    throw new PluginException(-202, "No valid 'keyRO' key defined in the json string");
                }
                record.setKeyRO(decodeBase64Field(requestJson, "keyRO"));

                if (requestJson.isNull("keyRW")) {
                    throw new PluginException(-202, "No valid 'keyRW' key defined in the json string");
                }
                record.setKeyRW(decodeBase64Field(requestJson, "keyRW"));

                if (requestJson.isNull("keyDeriveInfo")) {
                    throw new PluginException(-202, "No valid 'keyDeriveInfo' key defined in the json string");
                }
                record.setKeyDeriveInfo(decodeBase64Field(requestJson, "keyDeriveInfo"));

                if (requestJson.isNull("data")) {
                    throw new PluginException(-202, "No valid 'data' key defined in the json string");
                }
                record.setData(decodeBase64Field(requestJson, "data"));

                if (requestJson.isNull("filesize")) {
                    throw new PluginException(-202, "No valid 'filesize' key defined in the json string");
                }

                int fileSize;
                try {
                    fileSize = requestJson.getInt("filesize");
                } catch (JSONException e) {
                    throw new PluginException(-102, e.getMessage());
                }

                // Keeps filesize within 0 to 65535, the values that fit an unsigned 16-bit field.
                if (fileSize < 0 || fileSize > 0xFFFF) {
                    throw new PluginException(-102, "'filesize' in the json string is outside of the valid range (0 - 65535)");
                }

                // file size rounded up to a multiple of 16
                int paddedSize = (fileSize + 15) - (fileSize + 15) % 16;

                // paddedSize rounds filesize up to a multiple of 16, and the decoded data length
                // must equal it. For example, 17 gives 32, 16 gives 16 and 0 gives 0.
                if (paddedSize != record.getData().length) {
                    throw new PluginException(-102, "'filesize' and 'data' size in the json string do not correspond to each other");
                }

                // The cast keeps the 16-bit pattern, so sizes above 32767 are stored as negative
                // shorts; 65535 becomes -1.
                record.setFileSize((short) fileSize);
            }

            if (record.getOperation() == Operation.WRITE || record.getOperation() == Operation.DELETE) {
                // has() lets an explicit null through; decodeBase64Field then sees
                // JSONObject.NULL, which is not a String, and throws -102.
                if (requestJson.has("precondition")) {
                    record.setPrecondition(decodeBase64Field(requestJson, "precondition"));
                }
            }

            return record;

        } catch (JSONException e) {
            // Any other JSON access error, such as reading "operation", is reported as -102.
            throw new PluginException(-102, e);
        }
    }

    //here you get the values if not case-sensitive
    public Object getIgnoreCase(JSONObject json, String key) {
        // Scans the keys in iteration order and returns the value of the first key that matches
        // ignoring case. It returns null if no key matches or if fetching the value fails. When
        // both "RSSI" and "rssi" are present, iteration order decides which one is used.
        Iterator<String> keys = json.keys();
        Object value = null;
        while (keys.hasNext()) {
            String candidate = keys.next();
            if (candidate.equalsIgnoreCase(key)) {
                try {
                    value = json.get(candidate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return value;
    }

    /**
     * Passes the record's app id and qualifier to FileSelector; the app id may be null when the
     * request had no qualifier.
     */
    private byte[] activateFile(FileRecord record) {
        try {
            FileSelector.getInstance().activateFile(record.getWcaid(), record.getQualifier());
        } catch (PluginException e) {
            return ResponseBuilder.errorResponse(e.getStatusWord());
        }
        return ResponseBuilder.successResponse();
    }


    /**
     * Each of the three settings is optional, found ignoring case, and must be a string. They are
     * applied in this order: file selection mode, RSSI, power level. The first non-string or
     * rejected value returns an error, and any setting applied before it stays applied.
     */
    private byte[] applySettings(JSONObject requestJson) {

        try {
            //Proceed the parameter and apply it into the BLE-Library

            //File selection mode
            Object value = getIgnoreCase(requestJson, "fileselectionmode");
            if (value != null) {
                if (value instanceof String) {
                    //apply the FileSelectionMode (BLECommunicationMode in BLE lib)
                    SettingsManager.getInstance().setBLECommunicationModeAsString((String) value);
                } else {
                    return ResponseBuilder.errorResponse(-102);
                }
            }

            //RSSI
            value = getIgnoreCase(requestJson, "rssi");
            if (value != null) {
                if (value instanceof String) {

                    //apply the RSSI into the communication mode
                    SettingsManager.getInstance().setRSSIAsString((String) value);
                } else {
                    return ResponseBuilder.errorResponse(-102);
                }
            }

            //PowerLevel
            value = getIgnoreCase(requestJson, "powerlevel");
            if (value != null) {
                if (value instanceof String) {
                    //apply the Powerlevel into the communication mode
                    SettingsManager.getInstance().setPowerLevelAsString((String) value);
                } else {
                    return ResponseBuilder.errorResponse(-102);
                }
            }
        } catch (PluginException e) {
            return ResponseBuilder.errorResponse(e.getStatusWord());
        }

        return ResponseBuilder.successResponse();

    }

    private static byte[] getVersionInfo() {
        byte[] version = SettingsManager.getInstance().getVersionNumber();
        String versionString = Byte.toString(version[0]) + "." + Byte.toString(version[1]) + "." + Byte.toString(version[2])
                + "." + Byte.toString(version[3]);
        JSONObject json = new JSONObject();
        try {
            json.put("version", versionString);
        } catch (JSONException e) {
            // A failed put is only logged, and the response is still built from the JSON object.
            e.printStackTrace();
        }
        return ResponseBuilder.toBytes(json);
    }

    /**
     * Requires a deviceId key. Any failure, including a non-string or non-base64 value, is
     * reported as -102 whatever the cause. On success, SettingsManager keeps a copy and also
     * writes it to shared preferences.
     */
    private static byte[] setDeviceIdFromJson(JSONObject requestJson) {

        if (requestJson.has("deviceId") == false) {
            return ResponseBuilder.errorResponse(-202);
        }

        try {
            byte[] deviceId = decodeBase64Field(requestJson, "deviceId");
            SettingsManager.getInstance().setDeviceId(deviceId);
        } catch (Exception ex) {
            return ResponseBuilder.errorResponse(-102);
        }
        return ResponseBuilder.successResponse();

    }

    /**
     * "code" must be present but is not used; only the decoded "data" bytes are queued, in arrival
     * order, in SettingsManager.
     */
    private static byte[] handleIdcMessage(JSONObject requestJson) {

        if (requestJson.has("code") == false) {
            return ResponseBuilder.errorResponse(-202);
        } else if (requestJson.has("data") == false) {
            return ResponseBuilder.errorResponse(-202);
        } else {
            byte[] idcMessageData = null;
            try {
                idcMessageData = decodeBase64Field(requestJson, "data");
            } catch (PluginException e) {
                return ResponseBuilder.errorResponse(e.getStatusWord());
            }
            SettingsManager.getInstance().addMessageToQueue(idcMessageData);
        }
        return ResponseBuilder.successResponse();
    }

    private static byte[] isBluetoothSupported() {
        // The result is sent as 1 or 0 under the "supported" key.
        boolean bleSupported = BleManager.getInstance().checkBleSupport();
        int intValue;
        if (bleSupported) {
            intValue = 1;
        } else {
            intValue = 0;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("supported", intValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ResponseBuilder.toBytes(json);
    }

    /**
     * The value must already be a JSON string, so a number or object gives -102 instead of being
     * converted; a missing key throws a JSONException, which also becomes -102.
     */
    private static byte[] decodeBase64Field(JSONObject json, String fieldName) throws PluginException {
        String value = "";
        try {
            if ((json.get(fieldName) instanceof String) == false) {
                throw new PluginException(-102, String.format("'%s' is not a string", fieldName));
            }
            value = json.getString(fieldName);
        } catch (JSONException js) {
            js.printStackTrace();
            throw new PluginException(-102, js);
        }
        return decodeBase64(value, fieldName);
    }

    private static byte[] deactivateFile(FileRecord record) {
        try {
            FileSelector.getInstance().deactivateFile(record.getWcaid(), record.getQualifier());
        } catch (PluginException e) {
            return ResponseBuilder.errorResponse(e.getStatusWord());
        }
        return ResponseBuilder.successResponse();
    }

    /**
     * Drops the storage reference and resets the shared FileSelector state.
     */
    public void release() {
        fileManager = null;
        FileSelector.getInstance().reset();
    }

}
