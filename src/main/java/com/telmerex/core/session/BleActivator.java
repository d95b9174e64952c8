package com.telmerex.core.session;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.callback.ExchangeCallback;
import com.telmerex.core.task.ApduExchangeTask;
import com.telmerex.core.task.JsonApduTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activates wallet applications in the BLE plug-in. Operations go to the plug-in as its JSON
 * commands, each on its own thread.
 */
public final class BleActivator implements ActivationOperations {

	private final SecureElement secureElement;
	private final BLEListener listener;

	BleActivator(SecureElement secureElement, BLEListener listener) {
		this.secureElement = secureElement;
		this.listener = listener;
	}

	@Override
	public void activate(String walletAppId, int qualifier) {
		sendOperation(operation("ACTIVATE", walletAppId, qualifier));
	}

	@Override
	public void deactivate(String walletAppId, int qualifier) {
		sendOperation(operation("DEACTIVATE", walletAppId, qualifier));
	}

	@Override
	public void reset() {
		// A DEACTIVATE without an application deactivates all of them.
		sendOperation(operation("DEACTIVATE", null, 0));
	}

	/** Sends a JSON operation to the plug-in; its status goes to the listener. */
	public void sendOperation(JSONObject operation) {
		new JsonApduTask(operation, this, secureElement, ActivatorFactory.reportTo(listener)).start();
	}

	/** Sends data to the plug-in as it is; the plug-in's reply goes to the callback. */
	public void sendRaw(byte[] data, ExchangeCallback callback) {
		new ApduExchangeTask(data, secureElement, callback).start();
	}

	/** Asks the plug-in, on the caller's thread, whether the phone supports BLE. */
	public boolean isBluetoothSupported() {
		try {
			// A null AID addresses the plug-in rather than an applet. The call blocks the caller
			// until the reply arrives. The default charset is used, and the JSON here is ASCII.
			byte[] reply = secureElement.exchange(null, operation("BLUETOOTH_SUPPORTED", null, 0).toString().getBytes());
			// optInt gives 0 when "supported" is missing or not a number, so only an explicit 1
			// counts as supported.
			return (reply != null) && (new JSONObject(new String(reply)).optInt("supported") == 1);
		} catch (JSONException | SeConnectionException e) {
			return false;
		}
	}

	private static JSONObject operation(String name, String walletAppId, int qualifier) {
		JSONObject operation = new JSONObject();
		try {
			operation.put("operation", name);
			// The qualifier is sent only together with an app id; reset relies on both being
			// absent.
			if (walletAppId != null) {
				operation.put("walletCustomerAppId", walletAppId);
				operation.put("qualifier", qualifier);
			}
		} catch (JSONException e) {
			// the keys and values are never invalid
		}
		return operation;
	}
}
