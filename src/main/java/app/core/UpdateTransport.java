/*
 * Each request first stores its inputs on the shared UpdateRequestBuilder, then builds that
 * message type's address and parameters from it, and sends them through the one SecureHttpClient.
 * Activation, key acceptance and promotion requests are posted. The software download instead
 * carries its parameters in the query. Every reply passes through readResponse, so responseCode
 * always reflects the latest exchange, and a caller that gets a null stream reads the reason
 * there.
 */
package app.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * Sends the update server's requests (activation, key acceptance, promotion messages, software
 * download) and keeps the HTTP status of the last reply in {@link #responseCode}.
 */
public final class UpdateTransport {
	public final UpdateRequestBuilder requestBuilder;
	public final SecureHttpClient httpClient;

	/**
	 * HTTP status of the last reply; -1 until a reply arrives.
	 */
	public int responseCode = -1;

	public UpdateTransport(Context context) {
		this.requestBuilder = new UpdateRequestBuilder(context);
		this.httpClient = new SecureHttpClient();
	}

	/**
	 * Appends the (already encoded) parameters to the address as its query.
	 */
	public static String appendParams(String url, Hashtable<String, String> params) {
		StringBuilder buffer = new StringBuilder(url);
		char separator = (url.indexOf('?') == -1) ? '?' : '&';
		for (Map.Entry<String, String> param : params.entrySet()) {
			buffer.append(separator).append(param.getKey()).append('=').append(param.getValue());
			separator = '&';
		}
		return buffer.toString();
	}

	/**
	 * Records the reply's status; only a 200 reply gives its body, any other gives null.
	 */
	public final InputStream readResponse(HttpURLConnection connection) throws IOException {
		// Stored before the status check, so a failed reply still leaves its code for the caller.
		responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			return null;
		}
		return connection.getInputStream();
	}

	/**
	 * Activation or update request; the code is sent as the key of a long key activation.
	 */
	public final InputStream requestActivation(MessageType requestType, String code) throws IOException {
		// The builder keeps this code, so it is also present in every later request built by this
		// transport.
		requestBuilder.avsIdCode = code;
		return post(requestType);
	}

	/**
	 * Accepts the key of the server's reply; the reply's settings are kept for the later requests.
	 */
	public final InputStream requestKeyAcceptance(MessageType requestType, Hashtable<String, String> productSettings)
			throws IOException {
		requestBuilder.productSettings = productSettings;
		return post(requestType);
	}

	public final InputStream requestPromotionMessage(String apiVersion) throws IOException {
		requestBuilder.apiVersion = apiVersion;
		return post(MessageType.mmtPromotionMessage);
	}

	public final InputStream requestSoftwareDownload() throws IOException {
		URL url = new URL(appendParams(requestBuilder.buildUrl(MessageType.mmtSoftwareDownload),
				requestBuilder.buildParams(MessageType.mmtSoftwareDownload)));
		HttpURLConnection connection = httpClient.openConnection(url);
		connection.connect();
		return readResponse(connection);
	}

	public final void close() {
		httpClient.disconnect();
	}

	/**
	 * Shared by the three posted requests: the builder supplies both the address and the form
	 * parameters for the same message type.
	 */
	private InputStream post(MessageType requestType) throws IOException {
		URL url = new URL(requestBuilder.buildUrl(requestType));
		return readResponse(httpClient.post(url, requestBuilder.buildParams(requestType)));
	}
}
