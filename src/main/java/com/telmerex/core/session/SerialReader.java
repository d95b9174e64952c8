package com.telmerex.core.session;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;

/**
 * Reads the serial number of a card from its CPLC data (GlobalPlatform GET DATA).
 */
public final class SerialReader {

	private static final byte[] GET_CPLC = { (byte) 0x80, (byte) 0xCA, (byte) 0x9F, (byte) 0x7F, 0x00 };

	private final SecureElement secureElement;
	private final String aid;

	public SerialReader(SecureElement secureElement, String aid) {
		this.secureElement = secureElement;
		this.aid = aid;
	}

	/**
	 * @return the IC serial number as hex bytes separated by spaces, or null when the card gives
	 *         no CPLC data
	 */
	public String readCardSerial() throws SeConnectionException {
		// The finally block closes the AID even when the reply is rejected or too short.
		secureElement.open(aid);
		try {
			byte[] reply = secureElement.exchange(aid, GET_CPLC);
			// The last two bytes are the status word; anything other than 9000 gives null.
			if ((reply == null) || (reply.length < 2) || (ByteArray.getShortBE(reply, reply.length - 2) != 0x9000)) {
				return null;
			}
			// The data may come with its tag 9F7F and length.
			int start = ((reply[0] == (byte) 0x9F) && (reply[1] == (byte) 0x7F)) ? 3 : 0;
			// The IC serial number is the 4 bytes after fabricator, type, OS id, OS date, OS level
			// and fabrication date.
			if (reply.length - 2 < start + 16) {
				// At least start+16 data bytes must come before the status word, which is 19 when
				// the tag header is present.
				return null;
			}
			// The start of 3 skips two tag bytes and one length byte, so with the header the
			// serial is bytes 15 to 18.
			return ByteArray.bytesToHexString(reply, start + 12, 4, " ");
		} finally {
			secureElement.close(aid);
		}
	}
}
