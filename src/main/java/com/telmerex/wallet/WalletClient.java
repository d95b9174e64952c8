package com.telmerex.wallet;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.wallet.callback.InitiateRegistrationCallback;
import com.telmerex.wallet.callback.NextOperationCallback;
import com.telmerex.wallet.callback.SEDataCallback;
import com.telmerex.wallet.callback.SynchDeviceCallback;
import com.telmerex.a.handler.ConnectionListenerAdapter;
import com.telmerex.a.handler.DeviceIdHandler;
import com.telmerex.a.handler.ExchangeSEDataListener;
import com.telmerex.a.handler.OperationHandler;
import com.telmerex.a.handler.PushIdListener;
import com.telmerex.a.handler.ServerResponseHandler;
import com.telmerex.a.handler.WalletApplicationsHandler;
import com.telmerex.a.handler.WalletInstanceHandler;
import com.telmerex.a.http.HttpRequestTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class WalletClient to access the wallet REST services.
 *
 */
public final class WalletClient {

    private Gson gson;

    private HttpRequestTask currentTask;

    private String baseUrl = null;

    private String userName = null;

    private String password = null;

    /**
     * Sent only by calls made with useCookie true. Null there means basic auth is used instead.
     */
    private String cookie = null;

    /**
     * Constructor for WalletClient
     *
     * @param context the Activity or Applications context
     */
    public WalletClient(final Context context) {

        // Process-wide system property that turns off HTTP connection reuse for every
        // HttpURLConnection, not just this client's.
        System.setProperty("http.keepAlive", "false");
        context.getSystemService(Context.TELEPHONY_SERVICE);

        gson = new Gson();
    }

    /**
     * Throws ServerParamException when the URL or any credential is missing. Its flags report
     * which of userName, password and baseUrl are set. I/O and TLS setup errors are not rethrown:
     * the returned connection is then null or only partly set up.
     */
    private HttpURLConnection openConnection(final URL url, final String method, final String cookie) throws ServerParamException {

        if (url == null || baseUrl == null || userName == null || password == null) {
            throw new ServerParamException((userName != null), (password != null), (baseUrl != null));
        }

        HttpURLConnection conn = null;

        try {

            // A new factory per request, so each connection gets a freshly initialised SSLContext.
            final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory();

            new StringBuilder("Starting request to: ").append(url.toString());

            conn = (HttpURLConnection) url.openConnection();

            // Only https URLs get the custom factory. A plain http base URL proceeds without TLS.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(tlsSocketFactory);
            }

            // Values are in milliseconds: a 65 s read timeout and a 15 s connect timeout.
            conn.setReadTimeout(65000);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
            conn.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
            conn.setRequestMethod(method);
            conn.setDoOutput(true);

            // Without a cookie the request authenticates with basic auth.
            if (cookie == null) {
                // Encodes "userName:password" as UTF-8 and then Base64; for example "a:b" becomes
                // "YTpi". NO_WRAP keeps line breaks out of the header value. An unsupported
                // encoding would be caught as an IOException below.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
            }
            else {

                // Otherwise the given cookie is sent in the Cookie header.
                conn.setRequestProperty("Cookie", cookie); //$NON-NLS-1$

                new StringBuilder("Connection with Cookie Header: ").append(conn.getRequestProperty("Cookie"));
            }
        }
        catch (IOException e) {
            e.getMessage();
        }
        catch (NoSuchAlgorithmException e) {
            e.getMessage();
        }
        catch (KeyManagementException e) {
            e.getMessage();
        }
        return conn;
    }

    /**
     * Overwrites currentTask, so cancel() reaches only the most recently started request. Earlier
     * ones keep running.
     */
    private void executeRequest(final HttpURLConnection connection, final ServerResponseHandler responseHandler, final JSONObject requestJson) {
        currentTask = new HttpRequestTask(connection, responseHandler, requestJson, this);
        currentTask.execute();
    }

    /**
     * Call this to cancel the current running HTTP request.
     */
    public void cancel() {

        if (currentTask != null) {
            // Only the latest task is cancelled. Nothing is done when no request has been started.
            currentTask.cancel(true);
        }
    }

    /**
     * Call this when the client is no longer used: cancels the running request and drops the
     * session cookie.
     */
    public void release() {
        cancel();
        // Credentials and base URL are kept, so the client can still authenticate with basic auth
        // afterwards.
        cookie = null;
    }

    /**
     * Sends the result data of an SE data exchange operation to the server.
     *
     * @param callback      ConnectionListener to receive results
     * @param operationId   The operationId the data belongs to
     * @param data          The binary data, sent Base64 encoded
     * @param useCookie     Whether to authenticate with the stored cookie
     */
    public void exchangeSEDataResult(final ConnectionListener callback, final long operationId, final byte[] data, boolean useCookie) throws ServerParamException {

        URL url = null;
        try {
            // A null baseUrl concatenates to "null/WalletServer/...", which has no protocol. That
            // throws here and leaves url null.
            url = new URL(baseUrl + "/WalletServer/ExchangeSEDataResult"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }

        // The cookie is used only if useCookie is true and a cookie is stored. Otherwise basic
        // auth applies.
        final HttpURLConnection connection = openConnection(url, "POST", (useCookie) ? cookie : null); //$NON-NLS-1$

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        try {
            // DEFAULT inserts line breaks into long output, unlike the NO_WRAP encoding used for
            // the auth header.
            final String base64 = Base64.encodeToString(data, Base64.DEFAULT);

            request.put("operationId", operationId); //$NON-NLS-1$
            request.put("data", base64); //$NON-NLS-1$

            requestJson.put("exchangeSEDataResultRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        executeRequest(connection, new ConnectionListenerAdapter(callback), requestJson);
    }

    /**
     * Unregisters the Wallet instance on the server.
     *
     * @param callback       ConnectionListener to receive results
     * @param walletInstanceId the walletInstanceId to be removed
     */
    public void unregisterWallet(final ConnectionListener callback, final String walletInstanceId) throws ServerParamException {

        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/UnregisterWallet"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        // Always authenticates with basic auth, even if a cookie is stored.
        final HttpURLConnection connection = openConnection(url, "POST", null);

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        try {

            request.put("walletInstanceId", walletInstanceId); //$NON-NLS-1$

            requestJson.put("unregisterWalletRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        executeRequest(connection, new ConnectionListenerAdapter(callback), requestJson);
    }

    /**
     * Associates a Wallet app with the Wallet instance.
     *
     * @param callback               ConnectionListener to receive results
     * @param walletInstanceId     The Wallet instance id
     * @param walletAppId  App id to associate to the Wallet instance id
     */
    public void addAppFromWallet(final ConnectionListener callback, final String walletInstanceId, final String walletAppId) throws ServerParamException {

        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/AddAppFromWallet"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        final HttpURLConnection connection = openConnection(url, "POST", null);

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        try {

            request.put("walletInstanceId", walletInstanceId); //$NON-NLS-1$
            request.put("walletAppId", walletAppId); //$NON-NLS-1$

            requestJson.put("addAppFromWalletRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        executeRequest(connection, new ConnectionListenerAdapter(callback), requestJson);
    }

    /**
     * Removes the association of a Wallet app with the Wallet instance.
     *
     * @param callback               ConnectionListener to receive results
     * @param walletInstanceId     The Wallet instance id
     * @param walletAppId  App id to remove from the Wallet instance id
     * @param qualifier              Sent as the qualifier of the Wallet app
     */
    public void removeAppFromWallet(final ConnectionListener callback, final String walletInstanceId, final String walletAppId, final int qualifier) throws ServerParamException {

        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/RemoveAppFromWallet"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        final HttpURLConnection connection = openConnection(url, "POST", null);

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        try {

            request.put("walletInstanceId", walletInstanceId); //$NON-NLS-1$
            request.put("walletAppId", walletAppId); //$NON-NLS-1$
            request.put("qualifier", qualifier); //$NON-NLS-1$

            requestJson.put("removeAppFromWalletRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        executeRequest(connection, new ConnectionListenerAdapter(callback), requestJson);
    }

    /**
     * Sends a new push registration id of the Wallet instance to the server.
     *
     * @param callback             ConnectionListener to receive results
     * @param walletInstanceId   The Wallet instance id
     * @param registrationId       The new pushId
     * @param pushType             Type of the PushService
     */
    public void updatePushId(final ConnectionListener callback, final String walletInstanceId, final String registrationId, final PushTypes pushType) throws ServerParamException {

        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/UpdatePushId"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        final HttpURLConnection connection = openConnection(url, "POST", null);

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        try {

            request.put("newRegistrationId", registrationId); //$NON-NLS-1$
            request.put("walletInstanceId", walletInstanceId); //$NON-NLS-1$
            // pushType must be non-null. A NullPointerException here is not caught by the
            // JSONException handler.
            request.put("pushType", pushType.getPushTypeName()); //$NON-NLS-1$

            requestJson.put("updatePushIdRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        // Same request pattern, but the response goes through a push-id specific handler.
        executeRequest(connection, new PushIdListener(callback), requestJson);
    }

    /**
     * Registers the Wallet instance with the given token on the server.
     *
     * @param callback           Listener to receive results
     * @param walletInstanceId The Wallet instance id
     * @param confirmationCode   The confirmation code sent as the registration token
     */
    public void registerWallet(final com.telmerex.wallet.callback.DeviceIdListener callback, final String walletInstanceId, final String confirmationCode) throws ServerParamException {

        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/RegisterWallet"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        final HttpURLConnection connection = openConnection(url, "POST", null);

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        try {

            request.put("walletInstanceId", walletInstanceId); //$NON-NLS-1$
            // The confirmation code is sent under the field name "token".
            request.put("token", confirmationCode); //$NON-NLS-1$

            requestJson.put("registerWalletRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        executeRequest(connection, new DeviceIdHandler(callback), requestJson);
    }

    /**
     * Starts an SE data exchange for the Wallet instance.
     *
     * @param callback       Callback to receive result data
     * @param walletInstanceId The desired Wallet instance id
     * @param useCookie      Whether to authenticate with the stored cookie
     */
    public void exchangeSEData(final SEDataCallback callback, final String walletInstanceId, boolean useCookie) throws ServerParamException {

        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/ExchangeSEData"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        final HttpURLConnection connection = openConnection(url, "POST", (useCookie) ? cookie : null); //$NON-NLS-1$

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        try {

            request.put("walletInstanceId", walletInstanceId); //$NON-NLS-1$

            requestJson.put("exchangeSEDataRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        executeRequest(connection, new ExchangeSEDataListener(callback), requestJson);
    }

    /**
     * Requests the next pending operation of the Wallet instance.
     *
     * @param callback       Callback to receive result data
     * @param walletInstanceId The desired Wallet instance id
     * @param useCookie      The stored cookie is sent when this is true
     */
    public void nextOperation(final NextOperationCallback callback, final String walletInstanceId, boolean useCookie) throws ServerParamException {

        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/NextOperation"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        final HttpURLConnection connection = openConnection(url, "POST", (useCookie) ? cookie : null); //$NON-NLS-1$

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        try {

            request.put("walletInstanceId", walletInstanceId); //$NON-NLS-1$

            requestJson.put("nextOperationRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        executeRequest(connection, new OperationHandler(callback), requestJson);
    }

    /**
     * Starts the registration of a Wallet at the server.
     *
     * @param callback            Callback to receive result data
     * @param pushRegistrationId  The push registration id, sent only if not empty
     * @param newWalletInstanceId The wallet id to register
     * @param publicDefiId        The public id of the SE
     * @param pushType            Type of the PushService
     * @param smcSerial           Sent as cud when the SMC_DEFI profile is requested
     * @param profileIds          List of requested profile ids
     * @param sdkVersion          The current used version of the Wallet SDK
     * @param info                List with additional Key/Value pairs
     * @param mode                Confirmation method of the registration
     */
    public void initiateWalletRegistration(final InitiateRegistrationCallback callback, final String pushRegistrationId, final String newWalletInstanceId, final String publicDefiId, final PushTypes pushType,
                                           final String smcSerial, final List<ProfileIDs> profileIds, final String sdkVersion, final List<Property> info, final ConfirmationMethod mode) throws ServerParamException {

        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/InitiateWalletRegistration"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        // Opened before the body is built. If building fails below, this connection is never used.
        final HttpURLConnection connection = openConnection(url, "POST", null); //$NON-NLS-1$

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        final JSONArray infoArray = new JSONArray();

        final JSONArray profileArray = new JSONArray();

        try {
            // info and profileIds must be non-null, since both loops would throw otherwise. Empty
            // lists send empty arrays.
            for (Property property : info) {
                JSONObject elem = new JSONObject();
                elem.put("key", property.getKey()); //$NON-NLS-1$
                elem.put("value", property.getValue()); //$NON-NLS-1$
                infoArray.put(elem);
            }

            boolean defiInUse = false;

            for (ProfileIDs id : profileIds) {
                // Any occurrence of SMC_DEFI enables "cud", and duplicates are harmless. Without
                // it, smcSerial is not sent at all.
                if (id == ProfileIDs.SMC_DEFI) defiInUse = true;
                profileArray.put(id.getType());
            }

            // Omitted entirely when null or empty rather than sent as an empty string.
            if (pushRegistrationId != null && !pushRegistrationId.isEmpty()) {
                request.put("registrationId", pushRegistrationId); //$NON-NLS-1$
            }
            request.put("walletId", newWalletInstanceId); //$NON-NLS-1$
            request.put("pushType", pushType.getPushTypeName()); //$NON-NLS-1$
            request.put("profileId", profileArray); //$NON-NLS-1$
            request.put("sdkVersion", sdkVersion); //$NON-NLS-1$
            request.put("info", infoArray); //$NON-NLS-1$
            request.put("publicSEId", publicDefiId); //$NON-NLS-1$
            // mode must be non-null, for the same reason as pushType.
            request.put("confirmationMethod", mode.getType());
            if (defiInUse) request.put("cud", smcSerial); //$NON-NLS-1$

            requestJson.put("initiateWalletRegistrationRequest", request); //$NON-NLS-1$

        } catch (JSONException e) {
            e.getMessage();
            // Unlike the other calls, a JSON failure here aborts without sending any request, so
            // the callback is never invoked.
            return;
        }

        executeRequest(connection, new WalletInstanceHandler(callback), requestJson);
    }

    /**
     * Sends the application list of the Wallet instance to the server.
     *
     * @param callback          Callback to receive results
     * @param walletInstanceId  The Wallet instance id
     * @param appList           A list of WalletApplicationInfo objects, may be null
     * @param useCookie         Whether to authenticate with the stored cookie
     */
    public void synchDeviceFromWallet(final SynchDeviceCallback callback, final String walletInstanceId, List<WalletApplicationInfo> appList, boolean useCookie) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(baseUrl + "/WalletServer/SynchDeviceFromWallet"); //$NON-NLS-1$
        }
        catch (MalformedURLException mue) {
            // Do nothing. This will result in a ServerParamException in openConnection()
        }
        final HttpURLConnection connection = openConnection(url, "POST", (useCookie) ? cookie : null); //$NON-NLS-1$

        final JSONObject requestJson = new JSONObject();

        final JSONObject request = new JSONObject();

        final JSONArray appsJson = new JSONArray();

        try {


            // A null appList is sent as an empty array rather than left out.
            if (appList != null) {
                for (WalletApplicationInfo app : appList) {
                    // Serialised with Gson and reparsed, so the JSON field names follow Gson's
                    // naming of WalletApplicationInfo.
                    JSONObject jsonObject = new JSONObject(gson.toJson(app));
                    new StringBuilder("SyncDevice, info object: ").append(jsonObject.toString(5));
                    appsJson.put(jsonObject);
                }
            }

            request.put("walletInstanceId", walletInstanceId); //$NON-NLS-1$
            request.put("walletApplicationInfo", appsJson); //$NON-NLS-1$

            requestJson.put("synchDeviceFromWalletRequest", request); //$NON-NLS-1$
        } catch (JSONException e) {
            e.getMessage();
        }

        executeRequest(connection, new WalletApplicationsHandler(callback), requestJson);
    }

    /**
     * Sent verbatim in the Cookie header. Passing null makes later cookie calls fall back to basic
     * auth.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the baseUrl
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @param baseUrl the baseUrl to set
     */
    public void setBaseUrl(String baseUrl) {
        // Endpoint paths are appended starting with a slash, so the base needs a scheme and no
        // trailing slash, or the URL gets a double slash.
        this.baseUrl = baseUrl;
    }
}
