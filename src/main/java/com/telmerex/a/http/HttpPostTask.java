/*
 * Runs an HTTP POST on a background thread with the Apache client and hands the response to a
 * ResponseCallback on the main thread. setRequest must be called before execute, since
 * doInBackground sends whatever request is stored at that point.
 */
package com.telmerex.a.http;

import android.os.AsyncTask;

import com.telmerex.sdk.listener.ResponseCallback;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

public final class HttpPostTask extends AsyncTask<CloseableHttpClient, Void, CloseableHttpResponse> {

    private ResponseCallback listener;
    private HttpPost request;

    public HttpPostTask(ResponseCallback handler) {
        this.listener = handler;
    }

    private CloseableHttpResponse executeRequest(CloseableHttpClient... clients) {

        CloseableHttpResponse response = null;
        try {
            // Only the first client passed to execute is used; protocol and I/O failures leave the
            // response null.
            response = clients[0].execute(this.request);
        } catch (ClientProtocolException e) {
            // no response on failure
        } catch (IOException e) {
            // no response on failure
        }

        return response;
    }

    public final void setRequest(HttpPost request) {
        this.request = request;
    }

    @Override
    public final CloseableHttpResponse doInBackground(CloseableHttpClient... params) {
        return this.executeRequest(params);
    }

    @Override
    public final void onPostExecute(CloseableHttpResponse response) {

        // The listener receives null when the request failed.
        this.listener.onResponse(response);
    }
}
