package com.telmerex.core.net;

import com.calrolix.secureelement.SecureElement;
import com.telmerex.core.callback.SessionListener;
import com.telmerex.core.tsm.tlv.AppInfoParser;
import com.telmerex.sdk.listener.ResponseCallback;
import com.telmerex.a.http.HttpPostTask;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Manages the TSM connection. Handles opening
 * the secure element and the HTTP session,
 * and routing the returned data to the session
 * task.
 */
public final class TsmConnection {
    /**
     * Secure Element handler.
     */
    private SecureElement secureElement;

    /**
     * GlobalPlatform TSM-specific data handler.
     */
    private AppInfoParser endpointConfig;

    /**
     * Listener object for result callbacks.
     */
    private SessionListener resultListener;

    /**
     * Timer used for handling attempt retries if
     * needed.
     */
    private Timer retryTimer;

    /**
     * Flag which determines whether or not
     * failures should be reported to the
     * SessionListener interface.
     */
    private boolean reportFailures = false;

    /**
     * TSM host address.
     */
    private String host;

    /**
     * Holds the GlobalPlatform URI.
     */
    private URI uri;

    /**
     * Holds the created HTTP client.
     */
    private CloseableHttpClient httpClient;

    /**
     * Application name to select on the SE.
     */
    private String applicationAid;

    /**
     * Agent ID string to connect to the TSM
     * with.
     */
    private String agentId;

    /**
     * Number of retries remaining before
     * a failure results.
     */
    private int retriesLeft = 4;

    /**
     * Constructor for TSM connection class. Creates an
     * object that can send GP APDUs to the TSM and handle
     * the results.
     * @param secureElement appropriate secure element to use for issuing APDUs
     * @param resultListener callback for reporting completion or failure
     * @param reportFailures flag which determines if failures should be reported
     * @param host host URL string
     * @param endpointConfig supplies the agent ID and the request path
     */
    public TsmConnection(SecureElement secureElement, SessionListener resultListener, boolean reportFailures, String host, AppInfoParser endpointConfig) {
        this.resultListener = resultListener;
        this.secureElement = secureElement;
        this.reportFailures = reportFailures;
        this.endpointConfig = endpointConfig;
        this.retryTimer = null;

        // Any host string containing the primary name is mapped to it; every other value,
        // including different domains, goes to the secondary host. A null host throws here.
        if (host.contains("api.tsm-primary.example")) {
            this.host = "api.tsm-primary.example";
        } else {
            this.host = "api.tsm-secondary.example";
        }
    }

    private ResponseCallback responseHandler = new ResponseCallback() {
        @Override
        public void onResponse(CloseableHttpResponse response) {
            // A null response uses up one retry. Starting from 4 gives up to four rescheduled
            // attempts, each 60 s apart, before the failure is reported.
            if (response == null && getRetriesLeft() > 0) {
                setRetriesLeft((getRetriesLeft() - 1));
                TsmConnection.this.scheduleRetry(false);
                return;
            } else if (response == null && getRetriesLeft() == 0) {
                try {
                    httpClient.close();
                } catch (Exception ex) {
                    // ignore close failures
                }
                // retries exhausted: report the failure
                Exception e = new Exception("No response returned and retries exceeded");
                resultListener.onSessionError(e, reportFailures);
                return;
            }
            // The session task takes ownership of the response and the client and receives this
            // connection, so it can call scheduleRetry itself.
            TsmSessionTask sessionTask = new TsmSessionTask(secureElement, resultListener, response, httpClient, host, agentId, uri, applicationAid, reportFailures, TsmConnection.this);

            sessionTask.execute();
            return;
        }
    };

    public int getRetriesLeft() {
        return retriesLeft;
    }

    public void setRetriesLeft(int retries) {
        retriesLeft = retries;
    }

    /**
     * Opens the secure element and creates an HTTP
     * post request, which is fired off to the TSM.
     *
     * @param resume Flag which determines whether or not
     *                 the X-Admin-Resume header is sent.
     */
    public void connect(boolean resume) {
        try {
            applicationAid = "A000000003000000";
            // Label and alias from the config become the X-Admin-From agent ID and the URI path.
            agentId = endpointConfig.getLabel();
            // build the global platform uri
            uri = new URIBuilder()
                    .setScheme("https")
                    .setHost(host)
                    .setPath(endpointConfig.getAlias())
                    .build();

            // set a longer socket timeout
            RequestConfig requestConfig = RequestConfig.custom()
                    .setSocketTimeout(60000)
                    .setConnectionRequestTimeout(60000)
                    .setConnectTimeout(60000)
                    .setStaleConnectionCheckEnabled(true)
                    .build();

            // create the HTTP client; a retry first closes the client of the attempt before
            IOUtils.closeQuietly(httpClient);
            httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();

            // create the HTTP post
            HttpPost request = new HttpPost(uri);

            // Sets Host explicitly to the same value used in the URI.
            request.addHeader("Host", host);
            request.addHeader("X-Admin-Protocol", "globalplatform-remote-admin/1.0");
            request.addHeader("X-Admin-From", agentId);

            if (resume) {
                // ask the TSM to resume the previous session
                request.addHeader("X-Admin-Resume", "true");
            }

            // create the HTTP task to invoke the post
            HttpPostTask task = new HttpPostTask(responseHandler);

            // set the task's HTTP request
            task.setRequest(request);

            // pass the AID to open the appropriate SE application --
            // if there's an exception it will be passed to the onSessionError callback
            // of the listener, and nothing is posted
            secureElement.open(applicationAid);

            // The post is sent only once the SE application is open.
            task.execute(httpClient);
        } catch (Exception ex) {
            // attempt to close the HTTP client
            try {
                // httpClient can still be null if the failure happened before it was built; that
                // NPE is swallowed here.
                httpClient.close();
            } catch (Exception e) {
                // ignore close failures
            }

            // hit the listener with the error
            resultListener.onSessionError(ex, reportFailures);
        }
    }

    /**
     * Only one retry is pending at a time; scheduling again cancels the earlier timer. Retries
     * wait 60 s.
     */
    public void scheduleRetry(boolean resume) {
        if (retryTimer != null) {
            retryTimer.cancel();
        }

        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Clears the timer before reconnecting, so a retry scheduled during connect is not
                // cancelled by this one.
                retryTimer.cancel();
                retryTimer = null;
                connect(resume);
            }
        }, 60000);
    }
}
