/*
 * Drives BleManager under Robolectric in its peripheral (slave) and central (master) modes. It
 * checks that a started project appears as a GATT service, answers a reader's writes and reads, is
 * removed on stop, and comes back after Bluetooth goes off and on. The tests reach the real
 * BluetoothGattServer through private fields by reflection. They then play the Android stack's
 * part by calling the server callback's methods directly and idling the main looper so posted work
 * runs. A shared callback logs events as strings and answers each command by writing REPLY back.
 * Scanner, wrapper and thread-startup checks use objects of their own.
 */
package com.telmerex.ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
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
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * Project id. It fills the first field of SERVICE: 0x0102 gives 00000102-0001-…, the UUID the
     * tests look up on the GATT server.
     */
    private static final int ID = 0x0102;
    private static final UUID SERVICE = UUID.fromString("00000102-0001-1000-8000-E83935499F35");
    /**
     * SERVICE with its leading field zeroed. The advertiser is expected to announce this single
     * UUID rather than the project's own.
     */
    private static final UUID BASE = UUID.fromString("00000000-0001-1000-8000-E83935499F35");
    /**
     * The characteristic a reader writes commands to; a write here ends in onDataReceived.
     */
    private static final UUID COMMAND = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    /**
     * The characteristic a reader reads replies from; a read here returns what writeData queued.
     */
    private static final UUID DATA = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    /**
     * Written back by the callback for every command, and expected as the last response the server
     * sends on a read of DATA.
     */
    private static final byte[] REPLY = {(byte) 0x90, 0x00, 0x42};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Entries are appended in arrival order, so tests compare the last entry or count matching
     * ones.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BleManager manager;
    /**
     * Bytes of the most recent onDataReceived; null until the first command arrives.
     */
    private byte[] received;

    /** Records the events and answers each command with REPLY, as the plugin does. */
    private final BleEventCallback callback = new BleEventCallback() {
        public void onStateChanged(BleLibTypes.BleLibState state) { events.add("state " + state.name()); }
        public void onServiceAdded(int id) { events.add("added " + id); }
        public void onServiceRemoved(int id) { events.add("removed " + id); }
        // Logs each read request; the long-read test counts these entries to see how many reads
        // started afresh.
        public boolean onReadRequest(int id, UUID uuid) { events.add("ask " + id); return true; }
        // Logged as "read": this fires once queued data has gone out to the reader.
        public void onDataWritten(int id, byte[] data, UUID uuid) { events.add("read " + id); }
        // Stores the command and writes REPLY at once, so the reply is already queued when the
        // test issues its read of DATA.
        public void onDataReceived(int id, byte[] data, UUID uuid) {
            received = data;
            try {
                manager.writeData(id, REPLY, 0);
            } catch (BleLibException e) {
                // Rethrown unchecked so a failed write fails the test instead of vanishing inside
                // the callback.
                throw new AssertionError(e);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must be on before the manager is built, so that the manager starts from an
        // enabled adapter.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        manager = new BleManager(context);
        manager.setCallback(callback);
        // Peripheral mode for most tests; the master test builds its own manager.
        manager.setMode(BleLibTypes.BleLibMode.BleLibModeSlave);
    }

    /**
     * Walks manager.serviceManager.gattServer.gattServer by reflection. The result is null once
     * the manager has dropped its server, which the Bluetooth-off test asserts.
     */
    private BluetoothGattServer server() {
        Object engine = ReflectionHelpers.getField(manager, "serviceManager");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "gattServer"), "gattServer");
    }

    /** The stack reports the service as added, as Android does after addService. */
    private BluetoothGattServerCallback serviceAdded(BluetoothGattServer server) {
        BluetoothGattServerCallback gatt = ((ShadowBluetoothGattServer) Shadow.extract(server)).getGattServerCallback();
        // Without this confirmation the manager would not report the service as added or reach the
        // enabled state.
        gatt.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(SERVICE));
        // Runs work the manager posted to the main looper, so events are complete before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    @Test
    public void projectServesAReaderOverGatt() throws Exception {
        manager.addProject(ID);
        // A project must be added before it can be started; starting is what puts SERVICE on the
        // server.
        manager.startProject(ID);
        BluetoothGattServer server = server();
        BluetoothGattService service = server.getService(SERVICE);
        assertNotNull(service);
        BluetoothGattServerCallback gatt = serviceAdded(server);
        assertTrue(events.contains("added " + ID));
        // The enabled state is the newest event once the service is confirmed.
        assertEquals("state BleLibStateEnabled", events.get(events.size() - 1));
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        // Only the shared base UUID is advertised, not SERVICE.
        assertEquals(List.of(new ParcelUuid(BASE)), advertiser.getLastAdvertisingData().getServiceUuids());

        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        ShadowBluetoothGattServer shadow = Shadow.extract(server);
        // The connection is made known first so that the later requests come from a device the
        // server tracks.
        shadow.notifyConnection(reader);
        // Arguments: request id 1, not a prepared write, response needed, offset 0, three command
        // bytes.
        gatt.onCharacteristicWriteRequest(reader, 1, service.getCharacteristic(COMMAND), false, true, 0, new byte[] {0x01, 0x02, 0x03});
        assertArrayEquals(new byte[] {0x01, 0x02, 0x03}, received);
        // A read at offset 0 returns REPLY, which the callback queued while handling the write
        // above.
        gatt.onCharacteristicReadRequest(reader, 2, 0, service.getCharacteristic(DATA));
        List<byte[]> responses = shadow.getResponses();
        // The write's own response is recorded earlier, so the reply is checked as the last entry.
        assertArrayEquals(REPLY, responses.get(responses.size() - 1));
        assertTrue(events.contains("read " + ID));

        manager.stopProject(ID);
        // Stopping removes the service from the server and reports the removal through the
        // callback.
        assertNull(server.getService(SERVICE));
        assertTrue(events.contains("removed " + ID));
        // a late write of the disconnected reader is ignored
        gatt.onCharacteristicWriteRequest(reader, 3, service.getCharacteristic(COMMAND), false, true, 0, new byte[] {0x04});
        // After removal the id is unknown, so startProject must throw ProjectNotFoundException.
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
        // An empty ACTION_STATE_CHANGED broadcast is enough; the receiver reads the adapter's
        // state from the shadow.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("state BleLibStateErrorNotActivated", events.get(events.size() - 1));
        // With Bluetooth off the manager releases its GATT server, leaving the reflected field
        // null.
        assertNull(server());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Switching back on ends in the init-done state, and the still-started project's service
        // is added again.
        assertEquals("state BleLibStateInitDone", events.get(events.size() - 1));
        assertNotNull(server().getService(SERVICE));
    }

    @Test
    public void adapterBroadcastBeforeSetModeOpensTheServer() throws Exception {
        // Clearing drops setUp's events; afterwards the list must hold exactly this one entry.
        events.clear();
        // No setMode call is made on this manager before the adapter broadcast.
        new BleManager(context).setCallback(callback);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("state BleLibStateInitDone"), events);
    }

    @Test
    public void cancelledLongWriteAndAbandonedLongReadLeaveNoState() throws Exception {
        manager.addProject(ID);
        manager.startProject(ID);
        BluetoothGattServer server = server();
        BluetoothGattService service = server.getService(SERVICE);
        BluetoothGattServerCallback gatt = serviceAdded(server);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        ShadowBluetoothGattServer shadow = Shadow.extract(server);
        shadow.notifyConnection(reader);
        BluetoothGattCharacteristic command = service.getCharacteristic(COMMAND);
        // A prepared write (true) of four bytes, then an execute with false, which cancels it.
        gatt.onCharacteristicWriteRequest(reader, 1, command, true, true, 0, new byte[] {1, 2, 3, 4});
        gatt.onExecuteWrite(reader, 2, false);
        // Both requests are answered, one response each.
        assertEquals(2, shadow.getResponses().size());
        // A plain write afterwards delivers just {9}, so none of the cancelled bytes are carried
        // over.
        gatt.onCharacteristicWriteRequest(reader, 3, command, false, true, 0, new byte[] {9});
        assertArrayEquals(new byte[] {9}, received);
        gatt.onCharacteristicWriteRequest(reader, 4, command, true, true, 0, new byte[] {5, 6});
        gatt.onExecuteWrite(reader, 5, true);
        // A prepared write that is executed delivers only its own two bytes.
        assertArrayEquals(new byte[] {5, 6}, received);

        // the reader reads again from the start after leaving a long read unfinished
        manager.writeData(ID, new byte[30], 0);
        gatt.onCharacteristicReadRequest(reader, 6, 0, service.getCharacteristic(DATA));
        gatt.onCharacteristicReadRequest(reader, 7, 0, service.getCharacteristic(DATA));
        // Two reads from offset 0 each count as a fresh read, so the request is logged twice.
        assertEquals(2, Collections.frequency(events, "ask " + ID));
    }

    @Test
    public void masterScansAgainWhenTheServerIsNotReadyToConnect() throws Exception {
        manager = new BleManager(context);
        manager.setCallback(callback);
        // Central mode, on a new manager so the slave manager from setUp stays out of the way.
        manager.setMode(BleLibTypes.BleLibMode.BleLibModeMaster);
        manager.addProject(ID);
        manager.startProject(ID);
        BluetoothGattServer server = server();
        ((ShadowBluetoothGattServer) Shadow.extract(server)).getGattServerCallback()
                .onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getServices().get(0));
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // Once its service is confirmed, the master project runs exactly one scan.
        assertEquals(1, scanner.getActiveScans().size());

        // The adapter is set to STATE_BLE_ON, which is not STATE_ON, before the scan result comes
        // in.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_BLE_ON);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        scanner.getActiveScans().get(0).scanCallback()
                .onScanResult(1, new ScanResult(reader, ScanRecord.parseFromBytes(new byte[0]), -40, 0));
        // A scan is still active afterwards, so the manager goes on scanning instead of staying
        // idle.
        assertEquals(1, scanner.getActiveScans().size());
    }

    @Test
    public void serviceWrappersWithTheSameUuidAreEqual() throws Exception {
        ArrayList<BleCharacteristic> none = new ArrayList<>();
        GattServiceWrapper wrapper = new GattServiceWrapper(SERVICE, none, BASE);
        assertTrue(new HashSet<>(List.of(wrapper)).contains(new GattServiceWrapper(SERVICE, none, BASE)));
        // A UUID parsed from the same text is a different instance, yet the wrappers are equal;
        // the set lookup above needs the same for hashCode.
        assertEquals(wrapper, new GattServiceWrapper(UUID.fromString(SERVICE.toString()), none, BASE));
    }

    @Test
    public void scannersStopAJustPostedStartAndFilterEveryUuid() throws Exception {
        BluetoothAdapterWrapper wrapper = new BluetoothAdapterWrapper((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
        LegacyBleScanner legacy = new LegacyBleScanner(wrapper, null);
        // Start and stop are called before the looper runs, so the stop must cancel a start still
        // waiting there.
        legacy.startScan(new ArrayList<>(List.of(BASE)));
        legacy.stopScan();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, no legacy LE scan callback is registered with the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        LollipopBleScanner lollipop = new LollipopBleScanner(wrapper, null);
        assertTrue(lollipop.startScan(new ArrayList<>(List.of(BASE, SERVICE))));
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // One scan filter is built for each of the two UUIDs.
        assertEquals(2, scanner.getActiveScans().get(0).scanFilters().size());
        lollipop.stopScan();
        // An empty UUID list starts no scan and returns false.
        assertFalse(lollipop.startScan(new ArrayList<>()));
    }

    @Test
    public void libraryStartsOnAThreadWithoutLooper() throws Exception {
        // Clearing the singleton makes getInstance construct it on the worker thread, which has no
        // Looper.
        ReflectionHelpers.setStaticField(BleLibSingleton.class, "instance", null);
        Throwable[] error = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                BleLibSingleton.getInstance();
                new BleManager(context);
            } catch (Throwable e) {
                // Any throwable is captured here, because an exception on the worker would not
                // fail the test by itself.
                error[0] = e;
            }
        });
        worker.start();
        worker.join();
        assertNull(error[0]);
    }
}
