/*
 * Builds the list of wallet applications from a successful synchronisation reply and passes it to
 * SynchDeviceCallback.onSynchronised, or sends errors to fail. onResponse walks the
 * "walletApplications" array and reads each entry's optional strings, its qualifier and its
 * normalised status and technology names. Through parseMetadata it also builds a WalletMetadata
 * from the "meta" entries, with each value resolved by parseTypedValue. An entry that throws
 * JSONException or IllegalArgumentException is skipped, so the list can be shorter than the array.
 */
package com.telmerex.a.handler;

import com.elrevia.params.AppStatus;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletMetadata;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.callback.SynchDeviceCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WalletApplicationsHandler extends ServerResponseHandler {

    private SynchDeviceCallback listener;

    public WalletApplicationsHandler(BaseListener listener) {
        this.listener = (SynchDeviceCallback) listener;
    }

    /**
     * Lowercases the name and drops underscores so server parameter names match one spelling, e.g.
     * "Card_Holder_Name" becomes "cardholdername".
     */
    private static String normalizeKey(String key) {
        return key.toLowerCase().replace("_", "");
    }

    private static String getOptionalString(JSONObject obj, String key) throws JSONException {

        // Treats a missing key and an explicit JSON null alike, returning null for both.
        if (obj.has(key) && !obj.isNull(key)) {
            return obj.getString(key);
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no "meta" array. Each entry is stored under its normalised
     * systemParamName through the metadata setters or, failing that, under its normalised
     * customParamName in the custom map. An entry with neither name is dropped.
     */
    private static WalletMetadata parseMetadata(JSONObject metaObj) throws JSONException {

        WalletMetadata metadata = null;

        if (metaObj.has("meta")) {
            metadata = new WalletMetadata();
            JSONArray keysArray = metaObj.getJSONArray("meta");
            Map<String, Object> customParametersMap = new HashMap<>();

            for (int i = 0; i < keysArray.length(); i++) {

                JSONObject obj = keysArray.getJSONObject(i);
                Object[] listItem = null;
                boolean isList = false;

                // An entry counts as a list only if "listValue" is present, not null and not
                // empty; an empty array falls back to the single "value".
                if (obj.has("listValue") && !obj.isNull("listValue") && !obj.getJSONArray("listValue").toString().equals("[]")) {

                    isList = true;
                    JSONArray list = obj.getJSONArray("listValue");
                    listItem = new Object[list.length()];

                    for (int j = 0; j < list.length(); j++) {

                        JSONObject item = list.getJSONObject(j);
                        listItem[j] = parseTypedValue(item);
                    }
                }

                // isNull is also true for a missing key, so an entry without systemParamName is
                // tried as a custom parameter.
                if (!obj.isNull("systemParamName")) {

                    String paramName = obj.getString("systemParamName");
                    if (isList) {
                        metadata.setListField(normalizeKey(paramName), Arrays.asList(listItem));
                    } else {
                        metadata.setField(normalizeKey(paramName), parseMetadataValue(obj));
                    }

                } else if (!obj.isNull("customParamName")) {

                    String paramName = obj.getString("customParamName");
                    if (isList) {
                        // Custom list values are stored as the raw Object array, while system list
                        // values go through Arrays.asList.
                        customParametersMap.put(normalizeKey(paramName), listItem);
                    } else {
                        customParametersMap.put(normalizeKey(paramName), parseMetadataValue(obj));
                    }
                }
            }

            metadata.setCustomParameters(customParametersMap);
        }

        return metadata;
    }

    private static Object parseMetadataValue(JSONObject obj) throws JSONException {

        if (!obj.isNull("value")) {

            JSONObject valueObj = obj.getJSONObject("value");
            return parseTypedValue(valueObj);

        } else {
            return null;
        }
    }

    /**
     * Returns the first of the three keys that is present and non-null, in the order shown; e.g.
     * {"stringValue":"a","longValue":5} yields "a". Values come back as the JSON library's own
     * types, so a Base64 value stays an undecoded string.
     */
    private static Object parseTypedValue(JSONObject obj) throws JSONException {

        String[] possibleKeys = {"base64BinaryValue", "stringValue", "longValue"};
        for (String key : possibleKeys) {
            if (!obj.isNull(key)) {
                return obj.get(key);
            }
        }

        return null;
    }

    @Override
    protected final void onError(int errorCode, String errorMessage) {
        listener.fail(errorCode, errorMessage);
    }

    @Override
    protected final void onResponse(JSONObject response) {

        JSONArray walletApps = null;
        try {
            // A missing key leaves size at 0, so onSynchronised is still called, with an empty
            // list.
            walletApps = response.has("walletApplications") ? response.getJSONArray("walletApplications") : null;
        } catch (JSONException jse) {
            listener.fail(-1, "Incorrectly formatted response from server");
            return;
        }

        int size = walletApps != null ? walletApps.length() : 0;

        List<WalletApplication> walletApplicationList = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            try {
                JSONObject obj = walletApps.getJSONObject(i);
                WalletMetadata metadata = null;

                if (!obj.isNull("metadata")) {
                    JSONObject metadataObj = obj.getJSONObject("metadata");

                    // check if there is an icon to log
                    JSONObject tempIcon = new JSONObject(obj.toString());
                    // Only the logging copy has its icon replaced; metadataObj is still parsed
                    // from the original entry.
                    if (tempIcon.has("icon")) {
                        tempIcon.remove("icon");
                        tempIcon.put("icon", "<icon data removed form logging");
                    }

                    new StringBuilder("Pre-Parse metadata").append(tempIcon.toString());

                    metadata = parseMetadata(metadataObj);
                }

                int qualifier = 0;
                // qualifier defaults to 0 when absent or null; a non-numeric value throws
                // JSONException and skips the entry.
                if (obj.has("qualifier") && !obj.isNull("qualifier")) {
                    qualifier = obj.getInt("qualifier");
                }

                String appStatusStr = getOptionalString(obj, "appStatus");
                AppStatus appStatus = null;
                if (appStatusStr != null) {
                    // Removes everything except letters and decimal digits and lowercases the rest
                    // before the lookup, e.g. "In_Progress " becomes "inprogress".
                    appStatus = AppStatus.fromString(appStatusStr.replaceAll("[^\\p{L}\\p{Nd}]+", "").toLowerCase().trim());
                }

                String technologyStr = getOptionalString(obj, "technologyName");
                Technologies technology = null;
                if (technologyStr != null) {
                    technology = Technologies.fromString(technologyStr.replaceAll("[^\\p{L}\\p{Nd}]+", "").toLowerCase().trim());
                }

                String walletAppId = getOptionalString(obj, "walletAppId");

                String parentId = getOptionalString(obj, "parentId");

                String metadataVersion = getOptionalString(obj, "metadataVersion");

                String seTypeStr = getOptionalString(obj, "seType");
                // Unlike the two fields above, seType is looked up even when the string is null.
                SeType seType = SeType.fromString(seTypeStr);

                WalletApplication walletApp = new WalletApplication(walletAppId, parentId, appStatus, metadataVersion, metadata, technology, seType, qualifier);
                walletApplicationList.add(walletApp);
                new StringBuilder("SDRH: Wallet App created: ").append(walletApp.toString());
                new StringBuilder("SDRH: Wallet Metadata created: " + metadata == null ? metadata.toString() : "NULL");
            } catch (JSONException | IllegalArgumentException jse) {
                // try the next application
            }
        }

        // Called once after the loop, even when every entry was skipped.
        listener.onSynchronised(walletApplicationList);
    }
}
