package com.telmerex.core.tsm.tlv;

import com.calrolix.utilities.TlvParser;

/**
 * Reads label, alias, version and priority from nested TLV data. Fields that are not present keep
 * their empty or zero defaults.
 */
public final class AppInfoParser extends TlvParser {
	private String label = "";
	private String version = "";
	private String alias = "";
	private int priority = 0;

	public AppInfoParser(final byte[] array) {
		super();

		// Parsing only happens when the data starts with tag 0x81. Anything else leaves every
		// field at its default.
		if (array.length != 0 && (array[0] & 0xFF) == 0x81) {
			parse(array, 0, array.length);
		}
	}

	public final String getLabel() {
		return this.label;
	}

	@Override
	public final void onTlv(final int n, final int n2, final byte[] array, final int n3) {
		switch (n) {
		case 0x81: {
			parse(array, n3, n2);
			break;
		}
		case 0xbe: {
			this.version = "";
			// The first value byte is skipped, and the others are joined with dots. For example,
			// the value 01 02 03 gives "2.3".
			for (int i = 1; i < n2; ++i) {
				int unsignedByte;
				this.version = this.version + (unsignedByte = (array[n3 + i] & 0xFF));
				if (i != n2 - 1) {
					this.version += ".";
				}
			}
			break;
		}
		case 0x89: {
			parse(array, n3, n2);
			break;
		}
		case 0x8c: {
			// Strings are decoded with the platform's default charset.
			this.alias = new String(array, n3, n2);
			break;
		}
		case 0x8b: {
			this.label = new String(array, n3, n2);
			break;
		}
		case 0xbc: {
			// Priority is read big-endian from value bytes 1 and 2. For example, xx 01 02 gives
			// 258.
			int n4 = (array[n3 + 1] & 0xFF) << 8;
			this.priority = n4 + (array[n3 + 2] & 0xFF);
			break;
		}
		case 0x84: {
			parse(array, n3, n2);
			break;
		}
		case 0x85: {
			parse(array, n3, n2);
			break;
		}
		case 0x86: {
			parse(array, n3, n2);
			break;
		}
		case 0x83: {
			parse(array, n3, n2);
			break;
		}
		}
	}

	public final String getAlias() {
		return this.alias;
	}
}
