package com.telmerex.core.callback;

/**
 * Result of one raw exchange with a secure element.
 */
public interface ExchangeCallback {

	/**
	 * The reply is handed over raw, without being parsed.
	 */
	void onResponse(byte[] responseData);

	void onError(Exception e);
}
