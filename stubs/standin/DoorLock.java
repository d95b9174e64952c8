package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a hotel door lock: a BLE central that reads a room key from the phone over the
 * lock protocol (GetVersion, SelectFile, SelectAuthKey, Authenticate, GetState, ReadBinary,
 * ExchangeMessage) and answers with an IDC status (0x00 granted, or the error code it is set to).
 * It knows only the room's file key and read key, and computes its side of the mutual
 * authentication, the CMAC chain and the secure messaging from them.
 * <p>
 * It runs under Robolectric, whose Bluetooth stack carries no radio traffic: the lock reads the
 * phone's advertisement from the shadowed advertiser and sends its ATT requests to the callback
 * of the shadowed {@link BluetoothGattServer}, reading the server's answers from that shadow.
 */
public final class DoorLock {

    private static final UUID BASE = UUID.fromString("00000000-0001-1000-8000-E83935499F35");
    private static final UUID COMMAND = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID DATA = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    private static final byte[] INIT = "IDCONNECT INIT V".getBytes(StandardCharsets.US_ASCII);
    /** An ATT read carries at most 22 bytes (the default MTU of 23). */
    private static final int READ_PART = 22;

    private final byte[] fileKey;
    private final byte[] readKey;
    private final BluetoothDevice device =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:0C:10:CC:00:01");
    private final SecureRandom random = new SecureRandom();
    private int answer;

    private Object radio;
    private BluetoothGattServerCallback gatt;
    private BluetoothGattService service;
    private int requestId;
    private byte[] macKey;
    private byte[] encKey;
    private byte[] chain;

    private int status = -1;
    private byte[] deviceId;
    private byte[] file;
    private byte[] appMessage;

    /**
     * @param fileKey the room's 16-byte key file name; its first four bytes are the BLE project
     * @param readKey the room's 16-byte read-only key
     */
    public DoorLock(byte[] fileKey, byte[] readKey) {
        this.fileKey = fileKey.clone();
        this.readKey = readKey.clone();
    }

    /** The IDC status the lock answers with: 0x00 (the default) grants access. */
    public void setAnswer(int status) {
        this.answer = status;
    }

    /**
     * Finds the phone's advertised key service, connects, selects the room's file, authenticates
     * with the read key and reads the whole file. Returns false at the first step that fails;
     * {@link #getStatus()} then holds the status of the phone's last reply.
     */
    public boolean approach(BluetoothGattServer phone) {
        status = -1;
        file = null;
        try {
            radio = shadow(phone);
            gatt = (BluetoothGattServerCallback) call(radio, "getGattServerCallback");
            AdvertiseData advertised = (AdvertiseData) call(shadow(
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()), "getLastAdvertisingData");
            int project = ByteBuffer.wrap(fileKey).getInt();
            service = phone.getService(new UUID(BASE.getMostSignificantBits() | (long) project << 32,
                    BASE.getLeastSignificantBits()));
            if (advertised == null || advertised.getServiceUuids() == null
                    || !advertised.getServiceUuids().contains(new ParcelUuid(BASE)) || service == null) {
                return false;
            }
            call(radio, "notifyConnection", device);
            byte[] reply = transceive(new byte[] {0x07, 0x01, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00});
            if (reply == null) {
                return leave();
            }
            deviceId = Arrays.copyOfRange(reply, 11, 11 + reply[10]);

            reply = transceive(concat(new byte[] {0x11, 0x02}, fileKey));
            if (reply == null) {
                return leave();
            }
            int size = (reply[reply.length - 2] & 0xFF) << 8 | reply[reply.length - 1] & 0xFF;

            if (!authenticate() || (reply = transceive(new byte[] {0x01, 0x00})) == null || reply[3] != 3) {
                return leave();
            }

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int padded = (size + 15) / 16 * 16;
            while (data.size() < padded) {
                int offset = data.size();
                int length = Math.min(224, padded - offset);
                reply = transceive(withMac(new byte[] {0x0C, 0x03, (byte) (offset >> 8), (byte) offset, (byte) length}));
                if (reply == null || !macMatches(reply)) {
                    return leave();
                }
                data.write(reply, 4, length);
            }
            file = Arrays.copyOf(data.toByteArray(), size);
            return true;
        } catch (GeneralSecurityException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits (polling the phone every 20 ms) for the app's message after the file was read, then
     * answers with the IDC status and disconnects. Returns true when the answer was delivered.
     * Called on Robolectric's main thread, it runs the main looper's tasks while it waits.
     */
    public boolean unlock(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        byte[] message = exchange(new byte[0]);
        while (message != null && message.length == 0 && System.currentTimeMillis() < end) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    call(shadow(Looper.getMainLooper()), "idle");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            Thread.sleep(20);
            message = exchange(new byte[0]);
        }
        boolean answered = message != null && message.length > 0
                && exchange(new byte[] {0x00, 0x01, (byte) answer}) != null;
        appMessage = message;
        leave();
        return answered;
    }

    /**
     * One secure ExchangeMessage: sends the message (empty for a poll) and returns the phone's
     * queued message (empty when it has none), or null when the phone refused the frame.
     */
    public byte[] exchange(byte[] message) {
        try {
            byte[] cipher = new byte[0];
            if (message.length > 0) {
                cipher = aes(Cipher.ENCRYPT_MODE, "CBC", encKey, chain,
                        Arrays.copyOf(message, (message.length + 15) / 16 * 16));
                chain = Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length);
            }
            byte[] reply = transceive(withMac(concat(new byte[] {(byte) (cipher.length + 10), 0x05,
                    (byte) message.length}, cipher)));
            if (reply == null) {
                return null;
            }
            byte[] answerCipher = Arrays.copyOfRange(reply, 4, reply.length - 8);
            byte[] plain = new byte[0];
            if (answerCipher.length > 0) {
                plain = aes(Cipher.DECRYPT_MODE, "CBC", encKey, chain, answerCipher);
                chain = Arrays.copyOfRange(answerCipher, answerCipher.length - 16, answerCipher.length);
            }
            return macMatches(reply) ? Arrays.copyOf(plain, reply[3] & 0xFF) : null;
        } catch (GeneralSecurityException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Disconnects from the phone; returns false. */
    public boolean leave() {
        try {
            if (radio != null) {
                call(radio, "notifyDisconnection", device);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** The status byte of the phone's last reply (0x00 ok, 0x80 authentication failed, ...). */
    public int getStatus() {
        return status;
    }

    /** The device id the phone gave on GetVersion. */
    public byte[] getDeviceId() {
        return deviceId;
    }

    /** The room-key file read by the last approach, cut to its size. */
    public byte[] getFile() {
        return file;
    }

    /** The app's message that {@link #unlock} received. */
    public byte[] getAppMessage() {
        return appMessage;
    }

    /** SelectAuthKey (read key) and Authenticate; derives the session keys. */
    private boolean authenticate() throws GeneralSecurityException, ReflectiveOperationException {
        byte[] reply = transceive(new byte[] {0x02, (byte) 0xF0, 0x00});
        if (reply == null) {
            return false;
        }
        byte[] phoneRandom = aes(Cipher.DECRYPT_MODE, "ECB", readKey, null, Arrays.copyOfRange(reply, 3, 19));
        byte[] lockRandom = new byte[16];
        random.nextBytes(lockRandom);
        byte[] proof = aes(Cipher.ENCRYPT_MODE, "CBC", readKey, INIT, concat(lockRandom, phoneRandom));
        reply = transceive(concat(new byte[] {0x21, (byte) 0xF1}, proof));
        if (reply == null || !Arrays.equals(Arrays.copyOfRange(reply, 3, 19),
                aes(Cipher.ENCRYPT_MODE, "ECB", readKey, null, lockRandom))) {
            return false;
        }
        byte[] sessionKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionKey[i] = (byte) (lockRandom[i] ^ phoneRandom[i]);
        }
        macKey = aes(Cipher.ENCRYPT_MODE, "ECB", sessionKey, null, "INITVECTOR KEY4C".getBytes(StandardCharsets.US_ASCII));
        encKey = aes(Cipher.ENCRYPT_MODE, "ECB", sessionKey, null, "INITVECTOR KEY4E".getBytes(StandardCharsets.US_ASCII));
        chain = INIT.clone();
        return true;
    }

    /**
     * Writes a frame to the command characteristic and reads the reply from the data
     * characteristic, part by part. Returns null when the phone gave no reply or an error status.
     */
    @SuppressWarnings("unchecked")
    private byte[] transceive(byte[] frame) throws ReflectiveOperationException {
        gatt.onCharacteristicWriteRequest(device, ++requestId, service.getCharacteristic(COMMAND), false, true, 0, frame);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int part = READ_PART;
        while (part == READ_PART) {
            List<byte[]> responses = (List<byte[]>) call(radio, "getResponses");
            int before = responses.size();
            gatt.onCharacteristicReadRequest(device, ++requestId, reply.size(), service.getCharacteristic(DATA));
            responses = (List<byte[]>) call(radio, "getResponses");
            if (responses.size() == before || responses.get(before) == null) {
                return null;
            }
            part = Math.min(READ_PART, responses.get(before).length);
            reply.write(responses.get(before), 0, part);
        }
        byte[] bytes = reply.toByteArray();
        status = bytes.length > 2 ? bytes[2] & 0xFF : -1;
        return status == 0 && bytes.length == (bytes[0] & 0xFF) + 1 ? bytes : null;
    }

    private byte[] withMac(byte[] frame) throws GeneralSecurityException {
        return concat(frame, Arrays.copyOf(mac(frame), 8));
    }

    private boolean macMatches(byte[] reply) throws GeneralSecurityException {
        byte[] expected = mac(Arrays.copyOf(reply, reply.length - 8));
        return Arrays.equals(Arrays.copyOf(expected, 8), Arrays.copyOfRange(reply, reply.length - 8, reply.length));
    }

    /** AES-CMAC under the MAC key, its chaining value started from the last MAC instead of zero. */
    private byte[] mac(byte[] message) throws GeneralSecurityException {
        byte[] k1 = doubled(aes(Cipher.ENCRYPT_MODE, "ECB", macKey, null, new byte[16]));
        byte[] k2 = doubled(k1);
        int blocks = Math.max(1, (message.length + 15) / 16);
        boolean whole = message.length > 0 && message.length % 16 == 0;
        byte[] x = chain.clone();
        for (int b = 0; b < blocks; b++) {
            byte[] block = Arrays.copyOfRange(message, b * 16, b * 16 + 16);
            int length = Math.min(16, message.length - b * 16);
            if (b == blocks - 1) {
                Arrays.fill(block, Math.max(length, 0), 16, (byte) 0);
                if (!whole) {
                    block[Math.max(length, 0)] = (byte) 0x80;
                }
                xor(block, whole ? k1 : k2);
            }
            xor(x, block);
            x = aes(Cipher.ENCRYPT_MODE, "ECB", macKey, null, x);
        }
        chain = x;
        return x;
    }

    private static byte[] doubled(byte[] block) {
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (byte) (block[i] << 1 | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((block[0] & 0x80) != 0) {
            result[15] ^= (byte) 0x87;
        }
        return result;
    }

    private static void xor(byte[] target, byte[] other) {
        for (int i = 0; i < 16; i++) {
            target[i] ^= other[i];
        }
    }

    private static byte[] aes(int mode, String chaining, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/" + chaining + "/NoPadding");
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, "AES"));
        } else {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** Robolectric's shadow of a framework object (Robolectric is on the classpath of its runs). */
    private static Object shadow(Object real) throws ReflectiveOperationException {
        return call(Class.forName("org.robolectric.shadow.api.Shadow"), "extract", real);
    }

    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
