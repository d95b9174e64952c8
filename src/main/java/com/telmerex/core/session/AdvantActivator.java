package com.telmerex.core.session;

import com.calrolix.connection.ApduChannel;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.task.SoidActivateTask;

/**
 * Activates wallet applications on the SD card or the SIM: the MIFARE4Mobile applet switches the
 * application's service object (its SOID) on or off.
 */
final class AdvantActivator implements ActivationOperations {

	/**
	 * Every exchange and close on this activator goes to this AID.
	 */
	private static final String AID = "A0000003964D6634";

	private final SecureElement secureElement;
	private final BLEListener listener;

	AdvantActivator(SecureElement secureElement, BLEListener listener) {
		this.secureElement = secureElement;
		this.listener = listener;
	}

	@Override
	public void activate(String walletAppId, int qualifier) {
		// The qualifier is not sent: the applet is given the walletAppId alone as the SOID.
		start(walletAppId, true);
	}

	@Override
	public void deactivate(String walletAppId, int qualifier) {
		start(walletAppId, false);
	}

	@Override
	public void reset() {
		// Without a SOID the applet resets all service objects.
		start(null, false);
	}

	private void start(String soid, boolean activate) {
		// The channel binds exchanges and close to the applet's AID, so the task does not need to
		// know it.
		ApduChannel channel = new ApduChannel() {
			@Override
			public byte[] transmit(byte[] apdu) {
				return secureElement.exchange(AID, apdu);
			}

			@Override
			public void close() {
				secureElement.close(AID);
			}
		};
		new SoidActivateTask(channel, ActivatorFactory.reportTo(listener), secureElement, soid, activate).start();
	}
}
