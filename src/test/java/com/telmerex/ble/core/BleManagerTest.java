package com.telmerex.ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final int ID = 0x0102;
    private static final UUID SERVICE = UUID.fromString("00000102-0001-1000-8000-E83935499F35");
    private static final UUID BASE = UUID.fromString("00000000-0001-1000-8000-E83935499F35");
    private static final UUID COMMAND = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID DATA = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    private static final byte[] REPLY = {(byte) 0x90, 0x00, 0x42};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BleManager manager;
    private byte[] received;

    /** Records the events and answers each command with REPLY, as the plugin does. */
    private final BleEventCallback callback = new BleEventCallback() {
        public void onStateChanged(BleLibTypes.BleLibState state) { events.add("state " + state.name()); }
        public void onServiceAdded(int id) { events.add("added " + id); }
        public void onServiceRemoved(int id) { events.add("removed " + id); }
        public boolean onReadRequest(int id, UUID uuid) { return true; }
        public void onDataWritten(int id, byte[] data, UUID uuid) { events.add("read " + id); }
        public void onDataReceived(int id, byte[] data, UUID uuid) {
            received = data;
            try {
                manager.writeData(id, REPLY, 0);
            } catch (BleLibException e) {
                throw new AssertionError(e);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        manager = new BleManager(context);
        manager.setCallback(callback);
        manager.setMode(BleLibTypes.BleLibMode.BleLibModeSlave);
    }

    private BluetoothGattServer server() {
        Object engine = ReflectionHelpers.getField(manager, "serviceManager2");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "gattServer"), "gattServer");
    }

    /** The stack reports the service as added, as Android does after addService. */
    private BluetoothGattServerCallback serviceAdded(BluetoothGattServer server) {
        BluetoothGattServerCallback gatt = ((ShadowBluetoothGattServer) Shadow.extract(server)).getGattServerCallback();
        gatt.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    @Test
    public void projectServesAReaderOverGatt() throws Exception {
        manager.addProject(ID);
        manager.startProject(ID);
        BluetoothGattServer server = server();
        BluetoothGattService service = server.getService(SERVICE);
        assertNotNull(service);
        BluetoothGattServerCallback gatt = serviceAdded(server);
        assertTrue(events.contains("added " + ID));
        assertEquals("state BleLibStateEnabled", events.get(events.size() - 1));
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        assertEquals(List.of(new ParcelUuid(BASE)), advertiser.getLastAdvertisingData().getServiceUuids());

        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        ShadowBluetoothGattServer shadow = Shadow.extract(server);
        shadow.notifyConnection(reader);
        gatt.onCharacteristicWriteRequest(reader, 1, service.getCharacteristic(COMMAND), false, true, 0, new byte[] {0x01, 0x02, 0x03});
        assertArrayEquals(new byte[] {0x01, 0x02, 0x03}, received);
        gatt.onCharacteristicReadRequest(reader, 2, 0, service.getCharacteristic(DATA));
        List<byte[]> responses = shadow.getResponses();
        assertArrayEquals(REPLY, responses.get(responses.size() - 1));
        assertTrue(events.contains("read " + ID));

        manager.stopProject(ID);
        assertNull(server.getService(SERVICE));
        assertTrue(events.contains("removed " + ID));
        // a late write of the disconnected reader is ignored
        gatt.onCharacteristicWriteRequest(reader, 3, service.getCharacteristic(COMMAND), false, true, 0, new byte[] {0x04});
        manager.removeProject(ID);
        try {
            manager.startProject(ID);
            throw new AssertionError("removed project started");
        } catch (ProjectNotFoundException expected) {
        }
    }

    @Test
    public void bluetoothOffAndOnIsReportedAndTheProjectComesBack() throws Exception {
        manager.addProject(ID);
        manager.startProject(ID);
        serviceAdded(server());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("state BleLibStateErrorNotActivated", events.get(events.size() - 1));
        assertNull(server());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("state BleLibStateInitDone", events.get(events.size() - 1));
        assertNotNull(server().getService(SERVICE));
    }

    @Test
    public void adapterBroadcastBeforeSetModeOpensTheServer() throws Exception {
        events.clear();
        new BleManager(context).setCallback(callback);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("state BleLibStateInitDone"), events);
    }
}
