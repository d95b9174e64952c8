/*
 * Declares one callback carrying the already-registered flag, the wallet instance id and a token.
 */
package com.telmerex.wallet.callback;

import com.elrevia.server.listeners.BaseListener;

/**
 * Result of starting a registration.
 */
public interface InitiateRegistrationCallback extends BaseListener {

    void onRegistrationInitiated(boolean alreadyRegistered, String walletInstanceId, String token);
}
