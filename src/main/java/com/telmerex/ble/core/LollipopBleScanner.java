/*
 * Drives the platform BLE scanner and advertiser, both fetched from the adapter wrapper on each
 * call. startScan turns each UUID into a service filter and scans at low latency with immediate
 * reporting. The shared scan callback passes each result's device, RSSI and raw record to the
 * listener. startAdvertising sends connectable, untimed, low-latency data listing the given UUIDs
 * and the TX power level. The scanning and advertising flags gate the stop methods and block a
 * second advertising start, and the callbacks correct them when the stack reports an
 * already-started error.
 */
package com.telmerex.ble.core;

import android.annotation.TargetApi;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class is used to Scan and Advertise BLE devices for API{>= 21 }. The advertiseListener receives {@link android.bluetooth.le.ScanResult}s
 * if the device is the one we are looking for.
 * If the device is in advertising mode, the listener receives an update on the {@link android.bluetooth.le.AdvertiseSettings}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBleScanner implements Advertiser{
    static {
        BleLibSingleton.getInstance();
    }
    private final BluetoothAdapterWrapper adapterProvider;
    private final AdvertiseListener listener;
    private ArrayList<UUID> filterUuids;
    private ArrayList<UUID> advertiseUuids;

    /**
     * Set after startScan hands a request to the scanner, or by an already-started scan failure;
     * while false, stopScan does nothing and returns false.
     */
    private boolean scanning = false;
    /**
     * Set when startAdvertising issues a request and cleared by stopAdvertising or a start
     * failure, except an already-started failure.
     */
    private boolean advertising = false;

    private ScanCallback scanCallback = null;
    private AdvertiseCallback advertiseCallback = null;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LollipopBleScanner(BluetoothAdapterWrapper adapterProvider, AdvertiseListener listener){
        this.adapterProvider = adapterProvider;
        this.listener = listener;

        scanCallback = new ScanCallback() {

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                //Check if scan failed because the scan was already started
                if(errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    // An already-started failure means a scan is running, so the flag is set to
                    // let a later stopScan stop it.
                    scanning = true;
                }

                if(listener!=null){
                    // Every failure code, including already-started, is reported to the listener
                    // as the new scan state.
                    listener.onScanStateChanged(errorCode);
                }
            }

            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                //found device is the one we are looking for
                if(listener != null){
                    // The scan filters already select matching services, so each result is
                    // forwarded without checking its UUIDs again.
                    listener.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        };
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);

                advertising = false;

                //Check if advertise failed because the service was already started
                if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                    // The flag is cleared first and restored only for already-started, so
                    // stopAdvertising can still stop the running advertisement.
                    advertising = true;
                }

                if(listener!=null){
                    listener.onAdvertiseStateChanged(errorCode);
                }
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect){
                super.onStartSuccess(settingsInEffect);
                if(listener!=null){
                    listener.onStartSuccess(settingsInEffect);
                }
            }

        };
    }

    @Override
    public boolean stopScan(){
        boolean ret = false;
        BluetoothLeScanner scanner = adapterProvider.getLeScanner();
        // A missing scanner or no running scan leaves the flag as it is and returns false.
        if(scanner != null && scanning == true){
            scanner.stopScan(scanCallback);
            scanning = false;
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean startScan(ArrayList<UUID>uuids){
        boolean ret = false;
        if(handler!=null){
            this.filterUuids = uuids;
            BluetoothLeScanner scanner = adapterProvider.getLeScanner();
            if(scanner != null && filterUuids.isEmpty() == false) {
                // Each UUID becomes a filter. An empty list starts no scan.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();
                // Two UUIDs give two filters, and the platform reports a device that matches
                // either one.
                List<ScanFilter> filters = new ArrayList<ScanFilter>(filterUuids.size());
                for (UUID filterUuid : filterUuids) {
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(filterUuid)).build());
                }
                scanner.startScan(filters, settings, scanCallback);
                // A true result only means the request was handed to the scanner; failures arrive
                // later through onScanFailed.
                scanning = true;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Start advertise mode
     * *@param advUuids the service UUIDs which are advertise in the broadcast msg.
     * *@param level The broadcast power of the advertiser.
     * */
    @Override
    public boolean startAdvertising(ArrayList<UUID> advUuids, BleLibTypes.PowerLevel level){
        boolean ret = false;
        BluetoothLeAdvertiser advertiser = adapterProvider.getLeAdvertiser();
        // A start while the flag is set returns false without touching the stack.
        if(advertiser != null && advertising == false) {
            AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
            this.advertiseUuids = advUuids;
            //Active Settings for the advertisement
            AdvertiseSettings.Builder settingBuilder = new AdvertiseSettings.Builder();

            //Add the Mode and connectable flag to the settings
            settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            settingBuilder.setConnectable(true);
            // The level's value is passed unchanged as the platform TX power constant.
            settingBuilder.setTxPowerLevel(level.getValue());
            // A timeout of 0 keeps advertising on until stopAdvertising is called.
            settingBuilder.setTimeout(0);
            for (UUID advUuid : advertiseUuids) {
                dataBuilder.addServiceUuid(new ParcelUuid(advUuid));
            }
            dataBuilder.setIncludeTxPowerLevel(true);
            advertiser.startAdvertising(settingBuilder.build(), dataBuilder.build(), advertiseCallback);
            // The flag is set before the outcome is known; onStartFailure clears it again.
            advertising = true;
            ret= true;
        }
        return ret;
    }

    @Override
    public boolean restartScan(){
        boolean ret = false;
        if(this.filterUuids != null){
            this.stopScan();
            // Only startScan's result is returned and stopScan's is ignored, so a restart works
            // whether or not a scan was running. An empty stored list returns false.
            ret = this.startScan(this.filterUuids);
        }
        return ret;
    }

    @Override
    public boolean stopAdvertising(){
        boolean ret = false;
        BluetoothLeAdvertiser advertiser = adapterProvider.getLeAdvertiser();
        if(advertising == true) {
            // The flag is cleared even without an advertiser, which returns false but lets a later
            // startAdvertising try again.
            advertising = false;
            if(advertiser != null) {
                advertiser.stopAdvertising(advertiseCallback);
                ret = true;
            }
        }
        return ret;
    }
}
