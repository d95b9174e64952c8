package com.elrevia.sdk.listeners;

import com.elrevia.params.ProfileIDs;

import java.util.List;

/**
 * Told which of the requested profiles the device supports.
 */
public interface TechnologiesListener {

	/**
	 * Receives only those of the requested profiles that are supported.
	 */
	void supportedTechnologies(List<ProfileIDs> profiles);
}
