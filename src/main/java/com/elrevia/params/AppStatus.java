package com.elrevia.params;

/**
 * The status of a wallet application.
 */
public enum AppStatus {

	DEPLOYED("deployed"),
	NOT_ACTIVE("notactive"),
	REMOVED("removed");

	/**
	 * The name the server knows the status by: lower case, letters and digits only.
	 */
	private String name;

	private AppStatus(String name) {
		this.name = name;
	}

	/**
	 * @param name a status name, such as "deployed" or "notactive"
	 * @throws IllegalArgumentException if no status has that name
	 */
	public static AppStatus fromString(String name) {
		for (AppStatus status : values()) {
			// Case is ignored, so "Deployed" matches. A null name matches nothing and ends in the
			// exception.
			if (status.name.equalsIgnoreCase(name)) {
				return status;
			}
		}
		throw new IllegalArgumentException("Unknown application status: " + name);
	}

	public final String getName() {
		return this.name;
	}
}
