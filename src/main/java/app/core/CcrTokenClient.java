/*
 * Gets an access token by posting the client UUID and password as JSON to the configured URL. The
 * token is kept in a SecureStore, so it lasts beyond a single instance. The constructor discards a
 * stored token when the credentials have changed. requestAccessToken then calls postCredentials in
 * a loop: shouldRetry honours any Retry-After delay, and RetryPolicy decides all other retries.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import app.core.StreamUtils.StreamReader;

final class CcrTokenClient {
  private final String ccrUrl;
  private final String clientUuid;
  private final String clientPassword;
  private final SecureConnectionFactory connector;
  private final String endpointName;
  private final SecureStore<TokenKey> tokenStore;
  private final CcrFacade.ErrorCallback errorCallback;
  /**
   * Set from a 429 response's Retry-After header, and reset to zero by every call to shouldRetry.
   */
  private int retryAfterSeconds;

  public CcrTokenClient(
      Context context,
      String ccrUrl,
      String clientUuid,
      String clientPassword,
      SecureConnectionFactory connector,
      String endpointName,
      CcrFacade.ErrorCallback errorCallback) {
    this.ccrUrl = ccrUrl;
    this.clientUuid = clientUuid;
    this.clientPassword = clientPassword;
    this.connector = connector;
    this.endpointName = endpointName;
    this.errorCallback = errorCallback;
    this.tokenStore = new SecureStore<>(context, "d69554d2-ba4a-4615-8d00-aba1f67a663f");
    String existingCredentialHash = this.tokenStore.getString(TokenKey.CCR_CREDENTIAL_HASH);
    String digestHex =
        DigestUtil.digestHex(DigestUtil.DigestAlgorithm.SHA256, clientUuid + clientPassword);
    // A different hash means different credentials, so the stored token is blanked. If hashing
    // returned null, the token is kept.
    if (digestHex != null && !digestHex.equals(existingCredentialHash)) {
      this.tokenStore.putRaw(TokenKey.ACCESS_TOKEN, "");
    }
    this.tokenStore.putRaw(TokenKey.CCR_CREDENTIAL_HASH, digestHex);
  }

  public final synchronized String getAccessToken() {
    return this.tokenStore.getString(TokenKey.ACCESS_TOKEN);
  }

  public final synchronized String getClientUuid() {
    return this.clientUuid;
  }

  public final synchronized int requestAccessToken() {
    int responseStatusCode;
    RetryPolicy retryPolicy = new RetryPolicy();
    boolean retryEnabled = true;
    do {
      responseStatusCode = 400;  // Bad Request
      try {
        responseStatusCode = this.postCredentials();
        // Retries the no-response value -1, statuses below 400 other than 200, server errors and
        // 429. Any other 4xx status ends the loop at once. Example: 503 loops again, while 404
        // returns 404.
        retryEnabled =
            (responseStatusCode != 200
                && (responseStatusCode < 400
                    || responseStatusCode >= 500
                    || responseStatusCode == 429));
        // shouldRetry runs first. When it has slept for a Retry-After delay, retryPolicy is not
        // asked.
        if (!retryEnabled || (!this.shouldRetry(responseStatusCode) && !retryPolicy.retry())) {
          break;
        }
      } catch (IOException e) {
        // Only a malformed URL gets here, because postCredentials catches all other failures. The
        // 400 set above is returned, and the error callback is not called.
        return responseStatusCode;
      }
    } while (true);
    if (responseStatusCode == 403) {
      errorCallback.onError();
    }
    return responseStatusCode;
  }

  private int postCredentials() throws MalformedURLException {
    URL url = new URL(ccrUrl);
    String payload =
        String.format(
            "{\"client_uuid\": %1$s, \"client_password\": %2$s}",
            JSONObject.quote(this.clientUuid), JSONObject.quote(this.clientPassword));
    int i = -1;  // no valid response
    OutputStreamWriter out = null;
    HttpURLConnection conn = null;
    try {
      conn = this.connector.openConnection(url, this.endpointName);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      // Zero asks for the default chunk size, so the body is streamed without a fixed length.
      conn.setChunkedStreamingMode(0);
      out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
      out.write(payload);
      out.flush();
      i = conn.getResponseCode();
      if (i == 200) {
        String str = StreamReader.read(conn.getInputStream());
        String res = new JSONObject(str).getString("access_token");
        this.tokenStore.putRaw(TokenKey.ACCESS_TOKEN, res);
      } else if (i == 429) {
        String rh = conn.getHeaderField("Retry-After");
        if (!TextUtils.isEmpty(rh)) {
          // A non-numeric value throws, and the catch below absorbs it. The status stays 429 and
          // no delay is set.
          retryAfterSeconds = Integer.valueOf(rh);
        }
      } else if (i >= 400) {
        StreamReader.read(conn.getErrorStream());
      }
    } catch (Exception e) {
      // the last status code read is returned, or -1 if no usable response was read
      if (i == 200) {
        // A 200 whose body could not be read or parsed becomes -1, which requestAccessToken treats
        // as retryable.
        i = -1;
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
      if (out != null) {
        try {
          out.close();
        } catch (IOException ignored) {
        }
      }
    }
    return i;
  }

  private boolean shouldRetry(int responseStatusCode) {
    boolean retryEnabled = false;
    // Only a 429 with a positive delay waits and allows a retry. Example: Retry-After 5 sleeps
    // 5000 ms.
    if (responseStatusCode == 429 && retryAfterSeconds > 0) {
      try {
        Thread.sleep(retryAfterSeconds * 1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      retryEnabled = true;
    }
    retryAfterSeconds = 0;
    return retryEnabled;
  }

  /**
   * Keys for the entries kept in the token store, each with a fixed integer returned by getValue.
   */
  enum TokenKey implements HasId {
    ACCESS_TOKEN(0),
    CCR_CREDENTIAL_HASH(1);

    private final int value;

    TokenKey(int value) {
      this.value = value;
    }

    @Override
    public final int getValue() {
      return this.value;
    }
  }
}
