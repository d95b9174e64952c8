/*
 * Converts between byte arrays, uppercase hex strings, big-endian integers, an MD5 digest and
 * Base64 text for the other plugin classes. intFromHex chains hexToBytes into toIntOrZero, so a
 * hex name becomes a number in one call.
 */
package com.telmerex.bleplugin;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtils {



	private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();



	public static int intFromHex(String hexString) {

		// Only the first 8 hex characters (4 bytes) count, and a shorter string yields 0; for
		// example "0000002A" gives 42 and "2A" gives 0.
		return ByteUtils.toIntOrZero(hexToBytes(hexString));

	}



	public static int toIntOrZero(byte[] array) {
		int result = 0;
		// Fewer than four bytes returns 0 instead of throwing, and bytes after the fourth are
		// ignored. The top byte needs no mask because its sign bits are shifted out.
		if (array.length >= 4)
			result = array[0] << 24 | (array[1] & 0xFF) << 16 | (array[2] & 0xFF) << 8 | (array[3] & 0xFF);
		return result;

	}



	public static String toHexString(byte[] bytes) {
		char[] hexChars = new char[bytes.length << 1];
		int v = 0;
		for (int j = 0; j < bytes.length; j++) {
			v = bytes[j] & 0xFF;
			// Each byte becomes two characters, high nibble first, so 0x3F gives "3F".
			hexChars[j << 1] = hexDigits[v >>> 4];
			hexChars[(j << 1) + 1] = hexDigits[v & 0x0F];
		}
		return new String(hexChars);

	}



	public static byte[] hexToBytes(String input) {

		int length = input.length();

		byte[] output = new byte[length / 2];

		// With an odd-length string, charAt(i + 1) throws StringIndexOutOfBoundsException on the
		// last pair.
		for (int i = 0; i < length; i += 2) {

			output[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));

		}

		return output;

	}



	public static int toInt(byte[] data) {

		// Reads the first four bytes big-endian; an array shorter than four throws
		// ArrayIndexOutOfBoundsException.
		return ((data[3] & 0xff) | ((data[2] & 0xff) << 8) | ((data[1] & 0xff) << 16) | ((data[0] & 0xff) << 24));

	}



	public static short toShort(byte[] data) {

		return (short) ((data[1] & 0xff) | ((data[0] & 0xff) << 8));

	}



	public static byte[] md5(byte[] data) {

		MessageDigest md = null;

		try {

			md = MessageDigest.getInstance("MD5");

		}

		catch (NoSuchAlgorithmException e) {

			throw new PluginException(-200, "Unable to create MD5: " + e.getMessage());

		}

		md.update(data);

		return md.digest();

	}



	public static String toBase64(byte[] data) {

		return Base64.encodeToString(data, Base64.DEFAULT);

	}

}
