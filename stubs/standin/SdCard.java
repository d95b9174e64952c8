/*
 * Stand-in for the SD-card secure element (a device, not rebuilt): the card in slot 2 of the LOK
 * platform (Platform.getSecureElement(2)). It holds a few applets, each with its data objects, and
 * answers command APDUs as a card would: SELECT finds an applet (9000 or 6A82); GET DATA returns
 * an object as tag, length and value (the issuer security domain holds the card's CPLC data, with
 * its IC serial number) or 6A88; STORE DATA keeps an object (DGI, length, value); the MIFARE4Mobile
 * activation (INS 51) answers the status word the run sets (9000 unless told otherwise); any other
 * well-formed command 9000, a malformed one 6700. A command to an applet the card lacks fails. It
 * keeps every command it got.
 */
package standin;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SdCard implements SecureElement {

    /** The issuer security domain. */
    public static final String ISD = "A000000003000000";
    /** The MIFARE4Mobile applet that switches service objects on and off. */
    public static final String M4M = "A0000003964D6634";
    /** A payment applet. */
    public static final String PAYMENT = "A0000000041010";

    private static final int CPLC = 0x9F7F;
    private static final byte[] SERIAL = {0x4D, 0x31, 0x7A, 0x02};

    private final Map<String, Map<Integer, byte[]>> applets = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private int activationStatus = 0x9000;

    public SdCard() {
        for (String aid : new String[] {ISD, M4M, PAYMENT}) {
            applets.put(aid, new HashMap<>());
        }
        byte[] cplc = new byte[42];
        System.arraycopy(SERIAL, 0, cplc, 12, SERIAL.length);
        applets.get(ISD).put(CPLC, cplc);
    }

    /** The IC serial number in the card's CPLC data, as hex. */
    public String serial() {
        return hex(SERIAL);
    }

    /** The status word the activation command (INS 51) answers from now on. */
    public synchronized void setActivationStatus(int statusWord) {
        activationStatus = statusWord;
    }

    /** Every command the card got, oldest first, each as "AID APDU" in hex. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    @Override
    public synchronized void open(String aid) throws SeConnectionException {
        open.add(applet(aid));
    }

    @Override
    public synchronized void close(String aid) {
        if (aid != null) {
            open.remove(aid.toUpperCase());
        }
    }

    @Override
    public synchronized byte[] exchange(String aid, byte[] apdu) throws SeConnectionException {
        String key = applet(aid);
        open.add(key);
        received.add(key + " " + hex(apdu));
        Map<Integer, byte[]> objects = applets.get(key);
        int ins = apdu.length > 1 ? apdu[1] & 0xFF : -1;
        if (ins == 0x51) {
            return sw(key.equals(M4M) ? activationStatus : 0x6D00);
        }
        int n = apdu.length;
        int lc = n > 4 ? apdu[4] & 0xFF : 0;
        boolean data = n > 5 && lc != 0 && (n == 5 + lc || n == 6 + lc);
        if (!(n == 4 || n == 5 || data)) {
            return sw(0x6700);
        }
        int tag = n > 3 ? ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF) : 0;
        switch (ins) {
            case 0xA4:
                return sw(data && applets.containsKey(hex(Arrays.copyOfRange(apdu, 5, 5 + lc))) ? 0x9000 : 0x6A82);
            case 0xCA: {
                byte[] value = objects.get(tag);
                return value == null ? sw(0x6A88) : withSw(tlv(tag, value), 0x9000);
            }
            case 0xE2: {
                // DGI (two bytes), a one-byte length, the value
                if (!data || lc < 3 || (apdu[7] & 0xFF) != lc - 3) {
                    return sw(0x6A80);
                }
                objects.put(((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF), Arrays.copyOfRange(apdu, 8, 5 + lc));
                return sw(0x9000);
            }
            default:
                // Every other instruction gets 9000 here, while under ISO 7816-4 a card answers
                // 6D00 to an instruction it does not support.
                return sw(0x9000);
        }
    }

    @Override
    public synchronized byte[] getSelectResponse(String aid) {
        return (aid != null && open.contains(aid.toUpperCase())) ? sw(0x9000) : null;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void enableContactlessInterface(boolean enable) {
    }

    @Override
    public synchronized void release() {
        open.clear();
    }

    private String applet(String aid) {
        if (aid == null || !applets.containsKey(aid.toUpperCase())) {
            throw new SeConnectionException(null, "Applet not found: " + aid, SeConnectionException.REASON_APPLET_NOT_PRESENT);
        }
        return aid.toUpperCase();
    }

    private static byte[] tlv(int tag, byte[] value) {
        int n = value.length;
        byte[] length = n < 0x80 ? new byte[] {(byte) n} : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n}
                : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
        byte[] out = new byte[2 + length.length + n];
        out[0] = (byte) (tag >> 8);
        out[1] = (byte) tag;
        System.arraycopy(length, 0, out, 2, length.length);
        System.arraycopy(value, 0, out, 2 + length.length, n);
        return out;
    }

    private static byte[] withSw(byte[] data, int sw) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return out;
    }

    private static byte[] sw(int sw) {
        return withSw(new byte[0], sw);
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
