package com.telmerex.wallet.callback;

import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.model.Operation;

/**
 * The operation the server asks the device to do next.
 */
public interface NextOperationCallback extends BaseListener {

    void onNextOperation(Operation operation);
}
