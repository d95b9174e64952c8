package com.telmerex.core.callback;

/**
 * End of a TSM session; release tells whether the SDK is to be released afterwards.
 */
public interface SessionListener {

	void onSessionError(Exception exception, boolean release);

	void onSessionFinished(boolean release);
}
