package com.telmerex.bleplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

/** The phone's side of Bluetooth under Robolectric, for tests that bring a door lock to the plug-in. */
public final class PhoneBluetooth {

    private PhoneBluetooth() {
    }

    /** The phone's GATT server, opened by the BLE library inside the running plug-in. */
    public static BluetoothGattServer gattServer() {
        Object library = ReflectionHelpers.getField(BleManager.getInstance(), "bleController");
        Object engine = ReflectionHelpers.getField(library, "serviceManager");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "gattServer"), "gattServer");
    }

    /** Confirms the services on the GATT server, as Android's stack does after addService. */
    public static void confirmServices() {
        BluetoothGattServer server = gattServer();
        BluetoothGattServerCallback stack = ((ShadowBluetoothGattServer) Shadow.extract(server)).getGattServerCallback();
        for (BluetoothGattService service : server.getServices()) {
            stack.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
