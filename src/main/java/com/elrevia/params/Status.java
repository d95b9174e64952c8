package com.elrevia.params;

/**
 * The status of a server or plug-in reply: a code and its description.
 */
public class Status {

	/** Field names are those of the JSON reply. */
	private int code;
	private String description;

	/**
	 * No range is enforced on the code, and the description may be null.
	 */
	public Status(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
