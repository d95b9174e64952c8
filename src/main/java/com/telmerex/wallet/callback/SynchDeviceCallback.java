package com.telmerex.wallet.callback;

import com.elrevia.params.WalletApplication;
import com.elrevia.server.listeners.BaseListener;

import java.util.List;

/**
 * The wallet applications the server holds for the device.
 */
public interface SynchDeviceCallback extends BaseListener {

    void onSynchronised(List<WalletApplication> walletApplications);
}
