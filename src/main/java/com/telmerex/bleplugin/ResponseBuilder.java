/*
 * Builds the plug-in's JSON replies and converts JSON to and from UTF-8 bytes. Every reply has a
 * "code" field: errorResponse is the status-only form, and successResponse is errorResponse(0).
 * Any JSONException during building is rethrown as PluginException -200. Byte fields are sent as
 * base64 with no line breaks, and a null array becomes a null value, which org.json's put drops
 * from the object.
 */
package com.telmerex.bleplugin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON replies of the plug-in, as UTF-8 bytes. Each carries the SDK's status field "code"
 * (0 on success).
 */
public final class ResponseBuilder {

    private ResponseBuilder() {
    }

    public static JSONObject parseJson(byte[] data) throws JSONException {
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    public static byte[] toBytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] errorResponse(int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
        } catch (JSONException e) {
            throw new PluginException(-200, e);
        }
        return toBytes(json);
    }

    public static byte[] successResponse() {
        return errorResponse(0);
    }

    /** The stored files: file name, wallet customer app id and qualifier of each. */
    public static byte[] inventoryToBytes(ArrayList<AliasEntry> entries) {
        try {
            JSONArray files = new JSONArray();
            for (AliasEntry entry : entries) {
                // The hex file name is turned back into bytes before encoding. For example, hex
                // "0102" becomes bytes 01 02, which is sent as "AQI=".
                files.put(new JSONObject()
                        .put("filename", base64(ByteUtils.hexToBytes(entry.getFilename())))
                        .put("walletCustomerAppId", entry.getWcaid())
                        .put("qualifier", entry.getQualifier()));
            }
            // Inventory replies always use code 0, with the entries in the list's order under
            // "files".
            return toBytes(new JSONObject().put("code", 0).put("files", files));
        } catch (JSONException e) {
            throw new PluginException(-200, e);
        }
    }

    /** A stored file with its data and, as "precondition", the checksum a later change must give. */
    public static byte[] recordToBytes(FileRecord record, int code) {
        try {
            return toBytes(new JSONObject().put("code", code)
                    .put("filename", base64(record.getFilename()))
                    .put("walletCustomerAppId", record.getWcaid())
                    .put("qualifier", record.getQualifier())
                    .put("filesize", record.getCounter() & 0xFFFF)
                    .put("data", base64(record.getData()))
                    .put("precondition", base64(record.getPrecondition())));
        } catch (JSONException e) {
            throw new PluginException(-200, e);
        }
    }

    private static String base64(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
