package com.telmerex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class is used to scan BLE devices for API{ >= 18 && < 21}. It checks if a scanned device is the one we are looking for and sends
 * {@link AdvertiseListener} events when a device is discovered.
 */
public class LegacyBleScanner implements BluetoothAdapter.LeScanCallback, Advertiser{
    static {
        BleLibSingleton.getInstance();
    }
    private final BluetoothAdapterWrapper adapter;
    private final AdvertisingDataParser parser;
    private final AdvertiseListener listener;
    private ArrayList<UUID> filterUuids;

    private boolean scanning = false;
    /**
     * The Handler binds to the main looper. Start and stop run there, in posted order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LegacyBleScanner(BluetoothAdapterWrapper adapter, AdvertiseListener listener){
        this.adapter = adapter;
        this.parser = new AdvertisingDataParser();
        this.listener = listener;
    }

    @Override
    public boolean stopScan(){
        boolean ret =false;
        // scanning is set when the start is posted, so a stop issued right after a start is posted
        // behind it and runs after it.
        if(handler!=null && scanning){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.stopLeScan(LegacyBleScanner.this);
                    scanning = false;
                }
            });
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean startScan(ArrayList<UUID> uuid){
        boolean ret = false;
        if(handler !=null){
            // The filter is kept so restartScan can reuse it. The scan itself is unfiltered, and
            // matching happens in onLeScan.
            this.filterUuids = uuid;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.startLeScan(LegacyBleScanner.this);
                }
            });
            scanning = true;
            ret =true;
        }else{
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean startAdvertising(ArrayList<UUID> uuid, BleLibTypes.PowerLevel level){
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public boolean restartScan(){
        boolean ret = false;
        if(this.filterUuids != null){
            this.stopScan();
            ret = this.startScan(this.filterUuids);
        }
        return ret;
    }

    @Override
    public boolean stopAdvertising(){
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    /**
     * On new scan we look if the defined UUID is defined in the scanRecord.
     * If so it will forward the scanResults to the advertiseListener.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
        // Results arriving before a filter is set are ignored. Only the single UUID that the
        // parser extracts is compared.
        if(filterUuids != null && this.parser != null && this.listener != null){
            this.parser.parse(scanRecord);
            if(parser.hasUuid()){
                UUID foundUuid = parser.getUuid();
                if(filterUuids.contains(foundUuid)){
                    //We found same definied UUID's
                    this.listener.onLeScan(device, rssi, scanRecord);
                }
            }
        }
    }
}
