/*
 * Sends a JSON string by HTTP POST to the base URL plus a suffix, with a bearer token from the
 * session, and retries on failure. postWithRetry gets a token first if none is held, then calls
 * postOnce in a loop. On 401 or 403 it requests a new token and repeats that attempt once. Other
 * non-200 codes go to waitForRetryAfter and then RetryPolicy to decide whether to loop again.
 * postOnce stores a 429 response's Retry-After value in retryAfterSeconds, which waitForRetryAfter
 * consumes and resets, so the two share that field and must run in that order.
 */
package com.telteno.ms.dis;

import android.text.TextUtils;


import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.core.CcrFacade;
import app.core.SecureConnectionFactory;
import app.core.RetryPolicy;

class DisConnection {
    private final CcrFacade session;
    private final SecureConnectionFactory connectionFactory;

    private final String baseUrl;
    private final String connectionConfig;

    /**
     * Seconds from the last 429 response's Retry-After header; zero means the server gave no delay
     * or the value was already used.
     */
    private int retryAfterSeconds;

    DisConnection(String baseUrl, CcrFacade session, SecureConnectionFactory connectionFactory, String connectionConfig) {
        this.baseUrl = baseUrl;
        this.session = session;
        this.connectionFactory = connectionFactory;
        this.connectionConfig = connectionConfig;
    }

    /**
     * Returns the final HTTP status. If no token is held and requestAccessToken answers non-200,
     * that code is returned without posting anything.
     */
    final int postWithRetry(String urlSuffix, String dataWritten) {
        int httpResponseCode = 200;
        if (TextUtils.isEmpty(this.session.getAccessToken())) {
            httpResponseCode = this.session.requestAccessToken();
        }
        if (httpResponseCode == 200) {
            boolean shouldRetry = false;
            RetryPolicy retryPolicy = new RetryPolicy();
            do {
                try {
                    httpResponseCode = this.postOnce(urlSuffix, dataWritten);
                    if (httpResponseCode == 401 || httpResponseCode == 403) {
                        // Refresh the token once and repeat the request
                        if (this.session.requestAccessToken() == 200) {
                            httpResponseCode = this.postOnce(urlSuffix, dataWritten);
                        } else {
                            // A failed token refresh ends the loop and returns the original 401 or
                            // 403.
                            return httpResponseCode;
                        }
                    }
                    if (httpResponseCode != 200) {
                        // Because || short-circuits, retry() is not called when a Retry-After wait
                        // happened. Example: 429 with Retry-After 5 sleeps 5000 ms and loops; a
                        // 500 loops only if retry() returns true.
                        if(this.waitForRetryAfter(httpResponseCode) || retryPolicy.retry()){
                            shouldRetry = true;
                        }
                        else{
                            shouldRetry = false;
                        }
                    } else {
                        return httpResponseCode;
                    }
                } catch (IOException e) {
                    // postOnce only declares MalformedURLException, raised when baseUrl plus
                    // suffix is not a valid URL.
                    return 400;
                }
            } while (shouldRetry);
        }
        return httpResponseCode;
    }

    private int postOnce(String urlSuffix, String dataPosted) throws MalformedURLException {
        // Base URL and suffix are joined by plain concatenation with no separator added or
        // removed.
        URL httpsUrl = new URL("" + this.baseUrl + urlSuffix);
        HttpURLConnection httpsConn = null;
        DataOutputStream wr = null;
        int httpResponseCode = 400;
        try {
            httpsConn = this.connectionFactory.openConnection(httpsUrl, this.connectionConfig);
            httpsConn.setRequestProperty("Authorization", "Bearer " + this.session.getAccessToken());
            byte[] postData = dataPosted.getBytes("UTF-8");
            int postDataLength = postData.length;
            httpsConn.setDoOutput(true);
            httpsConn.setDoInput(true);
            // With redirects off, a 3xx comes back as the status code and is treated like any
            // other non-200 code.
            httpsConn.setInstanceFollowRedirects(false);
            httpsConn.setUseCaches(false);
            // The fixed length must be the UTF-8 byte count, not the character count, or multibyte
            // text would not match the declared length.
            httpsConn.setFixedLengthStreamingMode(postDataLength);
            httpsConn.setRequestProperty("Content-Type", "application/json");
            httpsConn.setRequestProperty("Accept", "application/json");
            httpsConn.setRequestProperty("Charset", "utf-8");
            httpsConn.setRequestMethod("POST");
            wr = new DataOutputStream(httpsConn.getOutputStream());
            wr.write(postData);
            wr.flush();
            wr.close();
            httpResponseCode = httpsConn.getResponseCode();
            if(httpResponseCode == 429){
                String headerValue = httpsConn.getHeaderField("Retry-After");
                if(!TextUtils.isEmpty(headerValue)) {
                    // A non-numeric header makes Integer.valueOf throw; the catch below then
                    // re-reads the status (429) and the previous retryAfterSeconds is kept.
                    this.retryAfterSeconds = Integer.valueOf(headerValue);
                }
            }
            return httpResponseCode;
        } catch (Exception e) {
            httpResponseCode = 400;
            try {
                httpResponseCode = httpsConn.getResponseCode();
            } catch (Exception ignored) {
                // no response code available, report 400
            }
            return httpResponseCode;
        }
        finally {
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
            // wr was already closed on the success path; a second close is harmless and its
            // IOException is swallowed.
            if(wr != null){
                try {
                    wr.close();
                }
                catch(IOException e){
                    // already closed
                }
            }
        }
    }

    /**
     * Sleeps and reports a retry only for 429 with a positive delay, e.g. 30 seconds sleeps 30000
     * ms. The field is cleared on every call so a stale delay cannot affect a later response. An
     * interrupt is printed and the retry still happens.
     */
    private boolean waitForRetryAfter(int httpResponseCode){
        boolean retry = false;
        if(httpResponseCode == 429 && this.retryAfterSeconds > 0){
            try {
                Thread.sleep(this.retryAfterSeconds * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retry = true;
        }
        this.retryAfterSeconds = 0;
        return retry;
    }
}
