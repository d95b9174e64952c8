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
	private void retry(final boolean b) {
		if (retryPolicy.getRetriesLeft() > 0) {
			new StringBuilder("TSMCONNECTION: RETRYING - ATTEMPTS LEFT: ").append(retryPolicy.getRetriesLeft());

			retryPolicy.setRetriesLeft(retryPolicy.getRetriesLeft() - 1);
			retryPolicy.scheduleRetry(b);
		} else {
			finish(false);
		}
	}

	/**
	 * Closes the client and reports either success or the stored error. It does nothing once
	 * performExchange has set finished, because by then a follow-up post owns the client.
	 */
	private void finish(final Boolean b) {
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
	protected final Boolean doInBackground(final Void... p0) {
		return performExchange();
	}

	/**
	 * The body is a list of tag-length-value commands between a two-byte header and a 00 00
	 * terminator. The reply keeps that layout, and each response carries its command's tag.
	 */
	private Boolean performExchange() {
		boolean status = true;
		String s = "ok";
		byte[] array3 = null;
		URI uri = null;

		// Log all response headers
		for (final Header header : response.getAllHeaders()) {
			new StringBuilder("TSMCONNECTION: HEADER NAME: ").append(header.getName());
			new StringBuilder("TSMCONNECTION: HEADER VALUE: ").append(header.getValue());
		}

		// Establish the type of response code, 204 means no further commands
		int statusCode = response.getStatusLine().getStatusCode();

		// A 204 reply means the server has no more commands.
		boolean isFinal = statusCode == 204;
		// Check whether the server sent a next URI
		boolean hasNextUriHeader = false;
		for (Header header : response.getAllHeaders()) {
			if (header.getName().equals("X-Admin-Next-URI")) {
				hasNextUriHeader = true;
			}
		}
		if (statusCode != 200) {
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
			for (final Header next3 : response.getAllHeaders()) {
				final String name2 = next3.getName();
				if (name2.equals("X-Admin-Targeted-Application")) {
					try {
						// The channel to the current application is closed before the new one is
						// opened. If either step fails, the script status reports
						// "unknown-application" and no body is sent.
						secureElement.close(aid);
						aid = next3.getValue();
						secureElement.open(aid);
						new StringBuilder("TSMCONNECTION: CONNECTION OPENED TO NEW AID: ").append(aid);
					} catch (Exception ex) {
						s = "unknown-application";
						status = false;
					}

				} else if (name2.equals("X-Admin-Next-URI")) {
					try {
						// The next URI header gives only a path. The scheme is always https, and
						// the host is the one the session started with.
						uri = new URIBuilder().setScheme("https").setHost(host).setPath(next3.getValue()).build();
					} catch (URISyntaxException e) {
						error = e;

						return false;
					}
					new StringBuilder("TSMCONNECTION: NEXT URI SET: ").append(uri);
				}
			}
			byte[] array = null;
			InputStream content = null;
			HttpEntity entity = response.getEntity();

			try {
				content = entity.getContent();
				array = IOUtils.toByteArray(content);
				if (array != null) {
					new StringBuilder("TSMCONNECTION: BYTES READ: ").append(array.length);
				}

			} catch (IllegalStateException e2) {
				error = e2;

				return false;
			} catch (IOException e3) {
				error = e3;

				return false;
			} finally {
				IOUtils.closeQuietly(content);
			}
			final ArrayList<byte[]> list = new ArrayList<>();
			final ArrayList<Byte> list2 = new ArrayList<Byte>();
			final ArrayList<byte[]> list3 = new ArrayList<byte[]>();
			int n = 2;
			if (array != null) {
				new StringBuilder("TSMCONNECTION: APDU RECIEVED: ").append(ByteArray.bytesToHexString(array));
				// Parsing skips the two header bytes. It stops at a 00 00 pair, or when fewer than
				// two bytes remain.
				while (n + 1 < array.length && (array[n] != 0 || array[n + 1] != 0)) {
					int n2 = n + 1;
					// Tag of the command
					final byte b = (byte) (array[n] & 0xFF);
					// Position after the first length byte
					int n3 = n2 + 1;

					// First length byte
					int n4 = array[n2] & 0xFF;

					// Make sure all length bytes are present
					final int lengthBytes = (n4 >= 129 && n4 <= 132) ? n4 - 128 : 0;
					// A first length byte of 0x81 to 0x84 means the length follows in that many
					// bytes. All of those bytes must be present before they are read.
					if (n3 + lengthBytes > array.length) {
						error = new IOException("Malformed command data");

						return false;
					}

					// Now work out the value length and build a byte array with it
					if (n4 == 129) {
						// 0x81: the length is in the next byte
						n2 = n3 + 1;
						n4 = (array[n3] & 0xFF);
						n3 = n2;
					} else if (n4 == 130) {
						// 0x82: the length is in the next two bytes
						n4 = ByteArray.getShortBE(array, n3);
						n3 += 2;
					} else if (n4 == 131) {
						// 0x83: the length is in the next three bytes
						n2 = ByteArray.getShortBE(array, n3);
						n4 = n2 << 8 | (array[n3 + 2] & 0xFF);

						n3 += 3;
					} else if (n4 == 132) {
						// 0x84: the length is in the next four bytes
						n2 = ByteArray.getShortBE(array, n3);
						n4 = n2 << 16 | ByteArray.getShortBE(array, n3 + 2);
						n3 += 4;
					}
					// The value must fit in the remaining data
					if (n4 < 0 || n4 > array.length - n3) {
						error = new IOException("Malformed command data");

						return false;
					}
					// Setup a secondary byte array with the required length
					final byte[] dst = new byte[n4];
					// Copy the value into the new array
					System.arraycopy(array, n3, dst, 0, n4);
					// Add the command APDU to the list of commands
					list.add(dst);
					// Move the pointer along by the value we've just read
					n3 += n4;
					// Remember the tag of the command
					list2.add(b);
					// Move the pointer
					n = n3;
				}
			}
			// Total the length of the buffer
			int n5 = 0;
			// Send each command APDU to the secure element
			for (int k = 0; k < list.size(); ++k) {
				// Get the next command
				final byte[] array2 = list.get(k);
				if (array2 != null) {
					new StringBuilder("TSMCONNECTION: COMMAND APDU: ").append(ByteArray.bytesToHexString(array2));
				}

				byte[] array4;
				try {
					array4 = secureElement.exchange(aid, array2);
				} catch (SeConnectionException e4) {
					// Try once more, then stop the command exchange
					new StringBuilder("TSMCONNECTION: EXCHANGE FAILED: ").append(e4.getLocalizedMessage()).append(" - RETRYING");

					try {
						// A failed exchange is tried once more. If it fails again, the loop stops,
						// the remaining commands are not sent, and the responses gathered so far
						// are still posted.
						array4 = secureElement.exchange(aid, array2);
					} catch (SeConnectionException e5) {
						new StringBuilder("TSMCONNECTION: EXCHANGE FAILED: ").append(e5.getLocalizedMessage()).append(" FINISHING COMMAND EXCHANGE");
						break;
					}
				}

				if (array4 != null) {
					new StringBuilder("TSMCONNECTION: RESPONSE APDU: ").append(ByteArray.bytesToHexString(array4));
				}

				// Add the response we got from the transceive
				list3.add(array4);
				// Add the tag and the length bytes (one to five) of every response
				n5 += array4.length + (array4.length < 128 ? 2 : array4.length < 256 ? 3 : array4.length < 65536 ? 4 : array4.length < 16777216 ? 5 : 6);
			}
			// The extra four bytes hold the two header bytes and the two terminator bytes. For one
			// two-byte response: n5 = 2 + 2 = 4, so the buffer is 8 bytes long.
			array3 = new byte[n5 + 4];
			array3[0] = -81;
			array3[1] = -128;
			int n6 = 0;
			int n7 = 2;
			while (n6 < list3.size()) {
				final byte[] array4 = (byte[]) list3.get(n6);
				int n8 = n7 + 1;
				array3[n7] = (Byte) list2.get(n6);
				int b2 = array4.length;
				if (b2 < 128) {
					n7 = n8 + 1;
					array3[n8] = (byte) b2;
				} else if (b2 < 256) {
					int n9 = n8 + 1;
					array3[n8] = -127;
					n7 = n9 + 1;
					array3[n9] = (byte) b2;
				} else if (b2 < 65536) {
					final int n10 = n8 + 1;
					array3[n8] = -126;
					array3[n10] = (byte) (b2 >> 8);
					n7 = n10 + 2;
					array3[n10 + 1] = (byte) b2;
				} else if (b2 < 16777216) {
					final int n11 = n8 + 1;
					array3[n8] = -125;
					final int n12 = n11 + 1;
					array3[n11] = (byte) (b2 >> 16);
					array3[n12] = (byte) (b2 >> 8);
					n7 = n12 + 2;
					array3[n12 + 1] = (byte) b2;
				} else {
					final int n13 = n8 + 1;
					array3[n8] = -124;
					final int n14 = n13 + 1;
					array3[n13] = (byte) (b2 >> 24);
					final int n15 = n14 + 1;
					array3[n14] = (byte) (b2 >> 16);
					final int n16 = n15 + 1;
					array3[n15] = (byte) (b2 >> 8);
					n7 = n16 + 1;
					array3[n16] = (byte) b2;
				}
				System.arraycopy(array4, 0, array3, n7, b2);
				++n6;
				n7 += b2;
			}
			// This 00 00 terminator matches the one that ends the incoming command list.
			array3[n7] = 0;
			array3[n7 + 1] = 0;
			new StringBuilder("TSMCONNECTION: TOTAL RESPONSE APDU: ").append(ByteArray.bytesToHexString(array3));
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
			httpPost.addHeader("X-Admin-Script-Status", s);

			// Only send a body when the status is valid and there is response data
			if (status == true && array3 != null) {
				httpPost.setEntity(new ByteArrayEntity(array3));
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
