package com.telmerex.core.task;

import android.content.Context;
import android.nfc.NfcManager;

import com.calrolix.lokplatform.LokPlatformException;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.telmerex.core.WalletSyncManager;
import com.telmerex.core.callback.RegistrationIdListener;
import com.telmerex.core.session.BleActivator;
import com.telmerex.core.session.SerialReader;
import com.telmerex.core.session.ActivatorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles detecting and returnging the list of supported
 * technologies.
 */
public final class TechnologyDetectTask extends Thread {
    /**
     * List of supported technologies to pass to callbacks.
     */
    private List<ProfileIDs> supportedProfiles = new ArrayList<ProfileIDs>();

    /**
     * List of technologies to detect if they're present.
     */
    private List<ProfileIDs> requestedProfiles = new ArrayList<ProfileIDs>();

    /**
     * Reference to the RegistrationIdListener
     * interface to return the SMC serial
     * number.
     */
    private RegistrationIdListener callback;

    /**
     * Handler for detecting which SE technologies are supported.
     */
    private WalletSyncManager manager;

    /**
     * Context used for checking Android NFC methods.
     */
    private Context context;

    /**
     * TechnologiesListener to pass the list of supported
     * SE technologies to.
     */
    private TechnologiesListener techListener;

    /**
     * BLE connection state listner interface.
     */
    private BLEListener bleListener;

    /**
     * Used to hold a result returned from the detection.
     */
    private String smcResponse = null;

    /**
     * Constructor for TechnologyDetectTask class.
     * @param manager WalletSyncManager
     * @param context Android Context
     * @param techListener technologies listener
     * @param bleListener BLE connection state listener
     * @param callback RegistrationIdListener
     * @param profilesToLookFor list of technologies to detect
     */
    public TechnologyDetectTask(WalletSyncManager manager, Context context, TechnologiesListener techListener, BLEListener bleListener, RegistrationIdListener callback, List<ProfileIDs> profilesToLookFor) {
        this.manager = manager;
        this.context = context;
        this.techListener = techListener;
        this.bleListener = bleListener;
        this.callback = callback;
        this.requestedProfiles = profilesToLookFor;
    }

    @Override
    public void run() {
        // handler to check the SMC presence
        if (!this.isInterrupted() && requestedProfiles.contains(ProfileIDs.SMC_DEFI)) {
            try {
                // The second argument is passed as true for both the SD card and BLE lookups.
                SecureElement secureElement = manager.getSecureElement(SeType.SDCARD, true);

                if (secureElement != null) {
                    // The reader is bound to the fixed AID "A000000003000000", the same AID the
                    // TSM connection opens.
                    SerialReader serialReader = new SerialReader(secureElement, "A000000003000000");
                    // get serial number if there is a card in the slot
                    String serialNumber = serialReader.readCardSerial();
                    // SMC counts as supported only when a non-empty serial is read; an empty slot
                    // or a read error leaves it out without reporting anything.
                    if ((serialNumber != null) && !serialNumber.isEmpty()) {
                        // save the card ID and save in the supported list
                        smcResponse = serialNumber.replaceAll("\\s+", "");
                        supportedProfiles.add(ProfileIDs.SMC_DEFI);
                    }
                }
            } catch (SeConnectionException | SETypeNotSupportedException | LokPlatformException ex) {
                // don't respond if we get an error
            }
        }

        // handler to check the BLE presence/functionality
        if (!this.isInterrupted() && requestedProfiles.contains(ProfileIDs.BLE)) {
            // Each probe checks the interrupt flag again, so an interrupt skips the probes still
            // pending but the listeners below are still called.
            try {
                SecureElement secureElement = manager.getSecureElement(SeType.BLE, true);

                if (secureElement != null) {
                    // create Activator to check BLE functionality
                    BleActivator bleActivator = (BleActivator) ActivatorFactory.create(
                            Technologies.BLE,
                            secureElement,
                            bleListener,
                            manager);

                    // check that BLE works on this phone
                    if (bleActivator.isBluetoothSupported()) {
                        supportedProfiles.add(ProfileIDs.BLE);
                    }
                }
            } catch (SETypeNotSupportedException | LokPlatformException ex) {
                // don't respond if we get an error
            }
        }

        // handler to check the UICC presence/functionality
        if (!this.isInterrupted() && requestedProfiles.contains(ProfileIDs.UICC)) {
            // check if NFC is supported
            NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);

            // UICC support only needs an NFC adapter to be present; whether it is switched on is
            // not checked.
            if ((manager == null) || (manager.getDefaultAdapter() == null)) {
                // don't respond if we get an error
            } else {
                supportedProfiles.add(ProfileIDs.UICC);
            }
        }

        // send back the SMC serial number if one was read
        if (this.callback != null) {
            // onRegistrationId fires only when a serial was actually read; the supported list is sent
            // whether or not it is empty.
            if (this.smcResponse != null) {
                this.callback.onRegistrationId(this.smcResponse);
            }
        }
        // send back the list of supported technologies
        if (this.techListener != null) {
            // The list is passed by reference, not copied.
            this.techListener.supportedTechnologies(supportedProfiles);
        }
    }
}
