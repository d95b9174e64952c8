package com.telmerex.wallet.callback;

import com.elrevia.params.Status;
import com.elrevia.server.listeners.BaseListener;

/**
 * Data the server sends for the secure element, with the operation id its result is sent under.
 */
public interface SEDataCallback extends BaseListener {

    void onSeData(Status status, long operationId, byte[] data);
}
