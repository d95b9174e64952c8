/*
 * Checked exception that records three flags, saying whether the username, password and URL were
 * set when it was thrown. The catching code reads each flag back to tell which of these settings
 * were present.
 */
package com.elrevia.server.exceptions;

public class ServerParamException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private boolean usernameSet;
	private boolean passwordSet;
	private boolean urlSet;

	public ServerParamException(boolean usernameSet, boolean passwordSet, boolean urlSet) {
		this.usernameSet = usernameSet;
		this.passwordSet = passwordSet;
		this.urlSet = urlSet;
	}

	public boolean isPasswordSet() {
		return passwordSet;
	}

	public boolean isUrlSet() {
		return urlSet;
	}

	public boolean isUsernameSet() {
		return usernameSet;
	}
	
}
