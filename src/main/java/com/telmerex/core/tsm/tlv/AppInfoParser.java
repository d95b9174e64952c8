/*
 * Reads application details from TLV-encoded bytes: the constructor passes data that starts with
 * tag 0x81 to the inherited parse, and onTlv handles each element, re-parsing the values of
 * container tags so nested fields reach the same handler.
 */
package com.telmerex.core.tsm.tlv;

import com.calrolix.utilities.TlvParser;

public final class AppInfoParser extends TlvParser {
	private String label = "";
	private String version = "";
	private String alias = "";
	private int priority = 0;

	public AppInfoParser(final byte[] data) {
		super();

		// Empty input or any other first byte leaves every field at its default.
		if (data.length != 0 && (data[0] & 0xFF) == 0x81) {
			parse(data, 0, data.length);
		}
	}

	public final String getLabel() {
		return this.label;
	}

	@Override
	public final void onTlv(final int tag, final int length, final byte[] data, final int offset) {
		switch (tag) {
		case 0x81: {
			parse(data, offset, length);
			break;
		}
		case 0xbe: {
			this.version = "";
			// Starts at 1, skipping the first value byte; values 00 01 02 03 give "1.2.3".
			for (int i = 1; i < length; ++i) {
				this.version = this.version + (data[offset + i] & 0xFF);
				if (i != length - 1) {
					this.version += ".";
				}
			}
			break;
		}
		case 0x89: {
			parse(data, offset, length);
			break;
		}
		case 0x8c: {
			this.alias = new String(data, offset, length);
			break;
		}
		case 0x8b: {
			this.label = new String(data, offset, length);
			break;
		}
		case 0xbc: {
			// Big-endian from the second and third value bytes, so 00 01 02 gives 258.
			this.priority = ((data[offset + 1] & 0xFF) << 8) + (data[offset + 2] & 0xFF);
			break;
		}
		case 0x84: {
			parse(data, offset, length);
			break;
		}
		case 0x85: {
			parse(data, offset, length);
			break;
		}
		case 0x86: {
			parse(data, offset, length);
			break;
		}
		case 0x83: {
			parse(data, offset, length);
			break;
		}
		}
	}

	public final String getAlias() {
		return this.alias;
	}
}
