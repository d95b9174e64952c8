package com.telmerex.a.handler;

import com.elrevia.server.listeners.ConnectionListener;

/**
 * Handles the UpdatePushId reply, a status-only reply.
 */
public final class PushIdListener extends ConnectionListenerAdapter {

    /**
     * Adds no handling of its own; status goes straight to the listener.
     */
    public PushIdListener(ConnectionListener listener) {
        super(listener);
    }
}
