package com.telmerex.core.session;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.WalletSyncManager;
import com.telmerex.core.callback.ActivationCallback;

/**
 * Creates the activator of a technology, reporting each result to the given listener.
 */
public final class ActivatorFactory {

	private ActivatorFactory() {
	}

	public static ActivationOperations create(Technologies technology, SecureElement secureElement, BLEListener listener,
			WalletSyncManager manager) {
		// Only ADVANT gets the applet activator; every other technology goes to the BLE plug-in.
		if (technology == Technologies.ADVANT) {
			return new AdvantActivator(secureElement, listener);
		}
		return new BleActivator(secureElement, listener);
	}

	/**
	 * @param technologyName a wallet application's technology name, such as "BLE"
	 */
	public static ActivationOperations create(String technologyName, SecureElement secureElement, BLEListener listener,
			WalletSyncManager manager) {
		return create(Technologies.fromString(technologyName), secureElement, listener, manager);
	}

	/** Hands a task's result on to the listener. */
	static ActivationCallback reportTo(final BLEListener listener) {
		return new ActivationCallback() {
			@Override
			public void onSuccess() {
				listener.success();
			}

			@Override
			public void onError(Exception e) {
				// A SeConnectionException is passed on as it is; any other error is wrapped, so
				// the listener always receives a SeConnectionException.
				listener.failure((e instanceof SeConnectionException) ? (SeConnectionException) e : new SeConnectionException(e));
			}
		};
	}
}
