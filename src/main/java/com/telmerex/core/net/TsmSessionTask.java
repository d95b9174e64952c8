package com.telmerex.core.net;

import android.os.AsyncTask;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;
import com.telmerex.sdk.listener.ResponseCallback;
import com.telmerex.a.http.HttpPostTask;
import com.telmerex.core.callback.SessionListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Runs one round of a remote admin session: it turns the server's commands into secure element
 * exchanges, then posts the responses back. Each reply starts a new task through the callback.
 */
public final class TsmSessionTask extends AsyncTask<Void, Void, Boolean> {
	private boolean keepChannel = false;
	private Exception error = null;
	private CloseableHttpResponse response;
	private CloseableHttpClient httpClient;
	private boolean finished = false;
	private String host;
	private String adminFrom;
	private String aid;
	private URI nextUri;
	private TsmConnection retryPolicy;
	private SessionListener listener;
	private SecureElement secureElement;
	private ResponseCallback callback = new ResponseCallback() {
		@Override
		public final void onResponse(final CloseableHttpResponse httpResponse) {
			try {
				// If there is no HTTP response, the callback retries while retries remain; with none
				// left the session ends with an error. Any other response is passed to a fresh task
				// for the next round.
				if (httpResponse == null && retryPolicy.getRetriesLeft() > 0) {
					retry(false);
				} else if (httpResponse == null) {
					throw new IOException("No response returned and retries exceeded");
				} else {
					TsmSessionTask sessionTask = new TsmSessionTask(secureElement, listener, httpResponse, httpClient, host, adminFrom, nextUri, aid, keepChannel, retryPolicy);

					sessionTask.execute();
				}
			} catch (Exception e) {
				// If the next round cannot be started, the client is closed and the session ends
				// with the error.
				try {
					httpClient.close();
				} catch (Exception ex) {
					new StringBuilder("TSMCONNECTION: CLIENT CLOSE EXCEPTION: ").append(ex.toString());
				}

				listener.onSessionError(e, keepChannel);
			}
		}
	};

	public TsmSessionTask(SecureElement secureElement, SessionListener listener, CloseableHttpResponse response, CloseableHttpClient httpClient, String host, String adminFrom, URI nextUri, String aid, boolean keepChannel, TsmConnection retryPolicy) {
		this.listener = listener;
		this.secureElement = secureElement;
		this.response = response;
		this.httpClient = httpClient;
		this.host = host;
		this.adminFrom = adminFrom;
		this.nextUri = nextUri;
		this.aid = aid;
		this.keepChannel = keepChannel;
		this.retryPolicy = retryPolicy;
	}

	/**
	 * Each call uses up one retry before it schedules the next attempt. When no retries are left,
	 * the session ends through finish.
	 */
	private void retry(final boolean resume) {
		if (retryPolicy.getRetriesLeft() > 0) {
			new StringBuilder("TSMCONNECTION: RETRYING - ATTEMPTS LEFT: ").append(retryPolicy.getRetriesLeft());

			retryPolicy.setRetriesLeft(retryPolicy.getRetriesLeft() - 1);
			retryPolicy.scheduleRetry(resume);
		} else {
			finish(false);
		}
	}

	/**
	 * Closes the client and reports either success or the stored error. It does nothing once
	 * performExchange has set finished, because by then a follow-up post owns the client.
	 */
	private void finish(final Boolean result) {
		if (!finished) {
			try {
				httpClient.close();
			} catch (Exception e) {
				new StringBuilder("TSMCONNECTION: CLIENT CLOSE EXCEPTION: ").append(e.toString());
			}

			if (error == null) {
				listener.onSessionFinished(keepChannel);
			} else {
				listener.onSessionError(error, keepChannel);
			}
		}
	}

	@Override
	protected final void onPostExecute(final Boolean value) {
		this.finish(value);
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		return performExchange();
	}

	/**
	 * The body is a list of tag-length-value commands between a two-byte header and a 00 00
	 * terminator. The reply keeps that layout, and each response carries its command's tag.
	 */
	private Boolean performExchange() {
		boolean status = true;
		String scriptStatus = "ok";
		byte[] reply = null;
		URI uri = null;

		// Log all response headers
		for (final Header header : response.getAllHeaders()) {
			new StringBuilder("TSMCONNECTION: HEADER NAME: ").append(header.getName());
			new StringBuilder("TSMCONNECTION: HEADER VALUE: ").append(header.getValue());
		}

		// Establish the type of response code, 204 means no further commands
		int statusCode = response.getStatusLine().getStatusCode();

		// A 204 reply means the server has no more commands.
		boolean isFinal = statusCode == HttpStatus.SC_NO_CONTENT;
		// Check whether the server sent a next URI
		boolean hasNextUriHeader = false;
		for (Header header : response.getAllHeaders()) {
			if (header.getName().equals("X-Admin-Next-URI")) {
				hasNextUriHeader = true;
			}
		}
		if (statusCode != HttpStatus.SC_OK) {
			// A 204 without a next URI ends the session
			if (isFinal) {
				if (hasNextUriHeader == false) {
					// Returning here leaves finished false, so onPostExecute closes the client and
					// reports the session finished.
					return true;
				}
				// A 204 with a next URI: the empty post below goes to that URI
				try {
					uri = new URIBuilder().setScheme("https").setHost(host).setPath(response.getFirstHeader("X-Admin-Next-URI").getValue()).build();
				} catch (URISyntaxException e) {
					error = e;

					return false;
				}
			} else {
				// Any other status: retry, and post nothing on this round. The retry, or the end of
				// the session when none is left, takes over. The reply is closed, releasing its connection.
				IOUtils.closeQuietly(response);
				retry(true);
				finished = true;
				return false;
			}

		} else {
			// Handle the admin headers
			for (final Header header : response.getAllHeaders()) {
				final String headerName = header.getName();
				if (headerName.equals("X-Admin-Targeted-Application")) {
					try {
						// The channel to the current application is closed before the new one is
						// opened. If either step fails, the script status reports
						// "unknown-application" and no body is sent.
						secureElement.close(aid);
						aid = header.getValue();
						secureElement.open(aid);
						new StringBuilder("TSMCONNECTION: CONNECTION OPENED TO NEW AID: ").append(aid);
					} catch (Exception ex) {
						scriptStatus = "unknown-application";
						status = false;
					}

				} else if (headerName.equals("X-Admin-Next-URI")) {
					try {
						// The next URI header gives only a path. The scheme is always https, and
						// the host is the one the session started with.
						uri = new URIBuilder().setScheme("https").setHost(host).setPath(header.getValue()).build();
					} catch (URISyntaxException e) {
						error = e;

						return false;
					}
					new StringBuilder("TSMCONNECTION: NEXT URI SET: ").append(uri);
				}
			}
			byte[] body = null;
			InputStream content = null;
			HttpEntity entity = response.getEntity();

			try {
				content = entity.getContent();
				body = IOUtils.toByteArray(content);
				if (body != null) {
					new StringBuilder("TSMCONNECTION: BYTES READ: ").append(body.length);
				}

			} catch (IllegalStateException e) {
				error = e;

				return false;
			} catch (IOException e) {
				error = e;

				return false;
			} finally {
				IOUtils.closeQuietly(content);
			}
			final ArrayList<byte[]> commands = new ArrayList<>();
			final ArrayList<Byte> tags = new ArrayList<Byte>();
			final ArrayList<byte[]> responses = new ArrayList<byte[]>();
			int offset = 2;
			if (body != null) {
				new StringBuilder("TSMCONNECTION: APDU RECIEVED: ").append(ByteArray.bytesToHexString(body));
				// Parsing skips the two header bytes. It stops at a 00 00 pair, or when fewer than
				// two bytes remain.
				while (offset + 1 < body.length && (body[offset] != 0 || body[offset + 1] != 0)) {
					int lengthOffset = offset + 1;
					// Tag of the command
					final byte tag = (byte) (body[offset] & 0xFF);
					// Position after the first length byte
					int valueOffset = lengthOffset + 1;

					// First length byte
					int length = body[lengthOffset] & 0xFF;

					// Make sure all length bytes are present
					final int lengthBytes = (length >= 129 && length <= 132) ? length - 128 : 0;
					// A first length byte of 0x81 to 0x84 means the length follows in that many
					// bytes. All of those bytes must be present before they are read.
					if (valueOffset + lengthBytes > body.length) {
						error = new IOException("Malformed command data");

						return false;
					}

					// Now work out the value length and build a byte array with it
					if (length == 129) {
						// 0x81: the length is in the next byte
						length = (body[valueOffset] & 0xFF);
						valueOffset += 1;
					} else if (length == 130) {
						// 0x82: the length is in the next two bytes
						length = ByteArray.getShortBE(body, valueOffset);
						valueOffset += 2;
					} else if (length == 131) {
						// 0x83: the length is in the next three bytes
						length = ByteArray.getShortBE(body, valueOffset) << 8 | (body[valueOffset + 2] & 0xFF);

						valueOffset += 3;
					} else if (length == 132) {
						// 0x84: the length is in the next four bytes
						length = ByteArray.getShortBE(body, valueOffset) << 16 | ByteArray.getShortBE(body, valueOffset + 2);
						valueOffset += 4;
					}
					// The value must fit in the remaining data
					if (length < 0 || length > body.length - valueOffset) {
						error = new IOException("Malformed command data");

						return false;
					}
					// Setup a secondary byte array with the required length
					final byte[] dst = new byte[length];
					// Copy the value into the new array
					System.arraycopy(body, valueOffset, dst, 0, length);
					// Add the command APDU to the list of commands
					commands.add(dst);
					// Move the pointer along by the value we've just read
					valueOffset += length;
					// Remember the tag of the command
					tags.add(tag);
					// Move the pointer
					offset = valueOffset;
				}
			}
			// Total the length of the buffer
			int responsesLength = 0;
			// Send each command APDU to the secure element
			for (int k = 0; k < commands.size(); ++k) {
				// Get the next command
				final byte[] command = commands.get(k);
				if (command != null) {
					new StringBuilder("TSMCONNECTION: COMMAND APDU: ").append(ByteArray.bytesToHexString(command));
				}

				byte[] responseApdu;
				try {
					responseApdu = secureElement.exchange(aid, command);
				} catch (SeConnectionException e) {
					// Try once more, then stop the command exchange
					new StringBuilder("TSMCONNECTION: EXCHANGE FAILED: ").append(e.getLocalizedMessage()).append(" - RETRYING");

					try {
						// A failed exchange is tried once more. If it fails again, the loop stops,
						// the remaining commands are not sent, and the responses gathered so far
						// are still posted.
						responseApdu = secureElement.exchange(aid, command);
					} catch (SeConnectionException retryError) {
						new StringBuilder("TSMCONNECTION: EXCHANGE FAILED: ").append(retryError.getLocalizedMessage()).append(" FINISHING COMMAND EXCHANGE");
						break;
					}
				}

				if (responseApdu != null) {
					new StringBuilder("TSMCONNECTION: RESPONSE APDU: ").append(ByteArray.bytesToHexString(responseApdu));
				}

				// Add the response we got from the transceive
				responses.add(responseApdu);
				// Add the tag and the length bytes (one to five) of every response
				responsesLength += responseApdu.length + (responseApdu.length < 128 ? 2 : responseApdu.length < 256 ? 3 : responseApdu.length < 65536 ? 4 : responseApdu.length < 16777216 ? 5 : 6);
			}
			// The extra four bytes hold the two header bytes and the two terminator bytes. For one
			// two-byte response: responsesLength = 2 + 2 = 4, so the buffer is 8 bytes long.
			reply = new byte[responsesLength + 4];
			reply[0] = -81;
			reply[1] = -128;
			int i = 0;
			int writeOffset = 2;
			while (i < responses.size()) {
				final byte[] responseApdu = responses.get(i);
				int lengthOffset = writeOffset + 1;
				reply[writeOffset] = tags.get(i);
				int length = responseApdu.length;
				if (length < 128) {
					writeOffset = lengthOffset + 1;
					reply[lengthOffset] = (byte) length;
				} else if (length < 256) {
					reply[lengthOffset] = -127;
					writeOffset = lengthOffset + 2;
					reply[lengthOffset + 1] = (byte) length;
				} else if (length < 65536) {
					reply[lengthOffset] = -126;
					reply[lengthOffset + 1] = (byte) (length >> 8);
					writeOffset = lengthOffset + 3;
					reply[lengthOffset + 2] = (byte) length;
				} else if (length < 16777216) {
					reply[lengthOffset] = -125;
					reply[lengthOffset + 1] = (byte) (length >> 16);
					reply[lengthOffset + 2] = (byte) (length >> 8);
					writeOffset = lengthOffset + 4;
					reply[lengthOffset + 3] = (byte) length;
				} else {
					reply[lengthOffset] = -124;
					reply[lengthOffset + 1] = (byte) (length >> 24);
					reply[lengthOffset + 2] = (byte) (length >> 16);
					reply[lengthOffset + 3] = (byte) (length >> 8);
					writeOffset = lengthOffset + 5;
					reply[lengthOffset + 4] = (byte) length;
				}
				System.arraycopy(responseApdu, 0, reply, writeOffset, length);
				++i;
				writeOffset += length;
			}
			// This 00 00 terminator matches the one that ends the incoming command list.
			reply[writeOffset] = 0;
			reply[writeOffset + 1] = 0;
			new StringBuilder("TSMCONNECTION: TOTAL RESPONSE APDU: ").append(ByteArray.bytesToHexString(reply));
		}

		try {
			// Update next URI
			if (uri != null) {
				// The URI from this reply is used if present. Otherwise the post goes to the same
				// URI as the previous round.
				nextUri = uri;
			}

			// get ready to post back to the TSM
			final HttpPost httpPost = new HttpPost(nextUri);
			// add host
			httpPost.addHeader("Host", host);
			// add admin headers
			httpPost.addHeader("X-Admin-Protocol", "globalplatform-remote-admin/1.0");
			httpPost.addHeader("X-Admin-From", adminFrom);
			// add Content type
			httpPost.addHeader("Content-Type", "application/vnd.globalplatform.card-content-mgt-response;version=1.0");
			// Script status of this exchange
			httpPost.addHeader("X-Admin-Script-Status", scriptStatus);

			// Only send a body when the status is valid and there is response data
			if (status == true && reply != null) {
				httpPost.setEntity(new ByteArrayEntity(reply));
			}

			// Post the response asynchronously
			final HttpPostTask postTask = new HttpPostTask(this.callback);
			postTask.setRequest(httpPost);

			// Log the outgoing headers
			final Header[] allHeaders = httpPost.getAllHeaders();

			for (Header header : allHeaders) {
				new StringBuilder("TSMCONNECTION: NEW POST HEADER NAME: ").append(header.getName());
				new StringBuilder("TSMCONNECTION: NEW POST HEADER VALUE: ").append(header.getValue());
			}

			// run the task
			postTask.execute(httpClient);
		} catch (Exception e) {
			error = e;

			return false;
		}

		// Setting finished stops onPostExecute from closing the client while the post is still in
		// flight.
		finished = true;

		return false;
	}
}
