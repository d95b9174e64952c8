package com.telmerex.wallet.callback;

import com.elrevia.server.listeners.BaseListener;

/**
 * Result of completing a registration with the confirmation code.
 */
public interface DeviceIdListener extends BaseListener {

    void onDeviceRegistered(boolean alreadyRegistered, byte[] deviceId);
}
