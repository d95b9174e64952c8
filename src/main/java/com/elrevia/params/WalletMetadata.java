package com.elrevia.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata of a wallet application: the system parameters and the custom parameters the
 * server gives it, each under its lower-case name.
 */
public class WalletMetadata {

	private Map<String, Object> fields = new HashMap<String, Object>();
	private Map<String, Object> customParameters = new HashMap<String, Object>();

	public void setField(String name, Object value) {
		// The name is stored as given; lower-casing it is up to the caller.
		fields.put(name, value);
	}

	public void setListField(String name, List<Object> values) {
		fields.put(name, values);
	}

	public Map<String, Object> getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(Map<String, Object> customParameters) {
		// Replaces the map itself rather than copying entries; a null map is stored as is.
		this.customParameters = customParameters;
	}

	@Override
	public String toString() {
		return "WalletMetadata " + fields + " " + customParameters;
	}
}
