package com.telmerex.sdk.listener;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Receives the response of an HTTP post, or null when none came.
 */
public interface ResponseCallback {

    /**
     * The response may be null, so check it before reading the status or the body.
     */
    void onResponse(CloseableHttpResponse response);
}
