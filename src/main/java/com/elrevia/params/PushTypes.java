package com.elrevia.params;

/**
 * The push messaging services the server can reach the wallet through.
 */
public enum PushTypes {

	/** Google Cloud Messaging */
	GCM("GCM");

	private String pushTypeName;

	private PushTypes(String pushTypeName) {
		// The push type name equals the constant's name, "GCM".
		this.pushTypeName = pushTypeName;
	}

	public final String getPushTypeName() {
		return this.pushTypeName;
	}
}
