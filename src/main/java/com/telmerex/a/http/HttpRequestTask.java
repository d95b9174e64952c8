/*
 * Sends a JSON request body over a prepared HttpURLConnection on a background thread and passes
 * the parsed reply to a ServerResponseHandler on the main thread. performRequest writes the body
 * and, for operation requests, stores the session cookie in the WalletClient. It turns a non-200
 * status into a synthetic JSON status object so the handler reports it as an error. The connection
 * is disconnected and cleared after one request, so each task instance serves a single call.
 */
package com.telmerex.a.http;

import android.os.AsyncTask;

import com.telmerex.wallet.WalletClient;
import com.telmerex.a.handler.OperationHandler;
import com.telmerex.a.handler.ServerResponseHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestTask extends AsyncTask {

    private ServerResponseHandler listener;
    private HttpURLConnection connection;
    private JSONObject requestBody;
    private WalletClient sessionStore;

    /**
     * requestBody must not be null, since it is serialised here and again when the request is
     * sent.
     */
    public HttpRequestTask(HttpURLConnection connection, ServerResponseHandler handler, JSONObject requestBody, WalletClient sessionStore) {
        this.connection = connection;
        this.listener = handler;
        this.requestBody = requestBody;
        this.sessionStore = sessionStore;

        try {
            new StringBuilder("JSON Request: ")
                    .append(requestBody.toString(5));
        } catch (JSONException jse) {
        }
    }

    private JSONObject performRequest() {

        JSONObject response = null;

        try {
            // getOutputStream requires the connection to be set up for output already, which must
            // happen before the task runs.
            OutputStream os = this.connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(this.requestBody.toString());
            writer.flush();
            writer.close();
            os.close();

            new StringBuilder("HttpUrlConnectionTask = Response Code: ")
                    .append(this.connection.getResponseCode());

            String cookieHeader = "Set-Cookie";

            // the session cookie is only taken from operation responses
            if (this.listener instanceof OperationHandler) {
                List<String> headerValues = this.connection
                        .getHeaderFields().get(cookieHeader);

                if (headerValues != null) {
                    for (String cookie : headerValues) {
                        // Every Set-Cookie value containing "sessionId" is stored in turn, so when
                        // there are several the last one wins.
                        if (cookie.contains("sessionId")) {
                            this.sessionStore.setCookie(cookie);
                        }
                    }
                }
            }

            // Any status other than 200, including other 2xx codes, takes this path. For example,
            // 401 "Unauthorized" becomes
            // {"unauthorisedResponse":{"status":{"code":401,"description":"Unauthorized"}}}, which
            // the handler's status search finds under the nested key and reports as onError(401,
            // "Unauthorized").
            if (this.connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                int responseCode = this.connection.getResponseCode();
                String responseMessage = this.connection.getResponseMessage();

                response = new JSONObject();

                JSONObject representation = new JSONObject();

                JSONObject statusRep = new JSONObject();
                statusRep.put("code", responseCode);
                statusRep.put("description", responseMessage);

                representation.put("status", statusRep);

                response.put("unauthorisedResponse", representation);

            } else {
                BufferedReader reader = null;
                try {
                    StringBuilder resSb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
                    String responseLine;

                    // readLine drops line breaks, so the lines are joined with none between them;
                    // valid JSON still parses.
                    while ((responseLine = reader.readLine()) != null) {
                        resSb.append(responseLine);
                    }

                    response = new JSONObject(resSb.toString());
                } catch (IOException ioe) {
                    ioe.getMessage();
                    // A read or parse failure yields null, which the handler reports as "No
                    // response from server".
                    response = null;
                } catch (JSONException jse) {
                    jse.getMessage();
                    response = null;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ioe) {
                            // unable to close stream
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            response = null;
        } catch (JSONException jse) {
            response = null;
        } finally {
            this.connection.disconnect();
            this.connection = null;
        }

        return response;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.performRequest();
    }

    @Override
    protected final void onPostExecute(Object result) {

        JSONObject response = (JSONObject) result;
        // Runs on the main thread; a null result is passed straight through to handleResponse.
        this.listener.handleResponse(response);
    }
}
