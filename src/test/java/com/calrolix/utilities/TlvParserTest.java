/*
 * Checks hex conversion in ByteArray, the BER length forms TlvParser decodes, its walk over a
 * sequence of TLV items, and the comparison of long arrays.
 */
package com.calrolix.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TlvParserTest {

    @Test
    public void hexConvertsBothWays() {
        byte[] bytes = ByteArray.hexStrToBytes("00A4040008a000000003000000");
        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0, 0, 0, 3, 0, 0, 0}, bytes);
        assertEquals("00 A4 04 00 08 A0 00 00 00 03 00 00 00", ByteArray.bytesToHexString(bytes));
        // Odd-length input gets a leading zero nibble, so "ABC" becomes 0A BC.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, ByteArray.hexStrToBytes("ABC"));
    }

    @Test
    public void berLengthForms() {
        byte[] data = ByteArray.hexStrToBytes("05" + "8180" + "820123" + "83010203");
        assertEquals(5, TlvParser.decodeLength(data, 0));
        // 0x81 says one length byte follows, so the length is 0x80 and the field takes 2 bytes;
        // 0x82 and 0x83 are followed by two and three length bytes.
        assertEquals(0x80, TlvParser.decodeLength(data, 1));
        assertEquals(2, TlvParser.getLengthFieldSize(data, 1));
        assertEquals(0x123, TlvParser.decodeLength(data, 3));
        assertEquals(3, TlvParser.getLengthFieldSize(data, 3));
        assertEquals(0x10203, TlvParser.decodeLength(data, 6));
        assertEquals(4, TlvParser.getLengthFieldSize(data, 6));
    }

    @Test
    public void parseVisitsEachItemWithItsValue() {
        final List<String> items = new ArrayList<>();
        TlvParser parser = new TlvParser() {
            @Override
            public void onTlv(int tag, int length, byte[] data, int offset) {
                items.add(Integer.toHexString(tag) + ":" + length + ":"
                        + ByteArray.bytesToHexString(data, offset, length, ""));
            }
        };
        byte[] value = new byte[0x81];
        // 9F has its low five bits all set, so 9F70 is a two-byte tag; BE's length 81 81 is 129,
        // followed by 129 zero bytes.
        byte[] data = ByteArray.hexStrToBytes("8C024142" + "9F7001FF" + "BE8181" + ByteArray.bytesToHexString(value, 0, value.length, ""));
        parser.parse(data, 0, data.length);
        // Three items, because BE's value is reported whole and not parsed as nested items.
        assertEquals(3, items.size());
        assertEquals("8c:2:4142", items.get(0));
        assertEquals("9f70:1:FF", items.get(1));
        assertEquals("be:129:" + ByteArray.bytesToHexString(value, 0, value.length, ""), items.get(2));
    }

    @Test
    public void comparesArraysLongerThan32767Bytes() {
        // 40000 bytes exceed Short.MAX_VALUE, so the comparison must not stop or wrap at 32767.
        assertTrue(ByteArray.arrayCompare(new byte[40000], new byte[40000]));
    }
}
