/*
 * Sends HTTP POST requests on a background AsyncTask through one Apache DefaultHttpClient per
 * transport, with retries governed by a policy that the RetryPolicyProvider supplies for each
 * post. A status below 400 yields a rebuilt response holding the body as text, while error
 * statuses and I/O errors are retried or reported depending on the policy. Callbacks run on the
 * task's background thread, not the main thread.
 */
package app.core;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

public final class AsyncHttpTransport implements HttpTransport {
    /**
     * Shared by every post on this transport, so concurrent tasks reuse its connection manager and
     * the route and scheme settings made in the constructor.
     */
    DefaultHttpClient httpClient = new DefaultHttpClient();
    private RetryPolicyProvider retryPolicyProvider;

    public AsyncHttpTransport(RetryPolicyProvider retryPolicyProvider) {
        this.retryPolicyProvider = retryPolicyProvider;
        // Requests follow the device's proxy setting, as the app's HttpURLConnection requests do.
        // https goes through the platform's SSLSocketFactory (it stands in place of the served
        // client's), which only the adapting Scheme constructor layers over the proxy's tunnel.
        this.httpClient.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
        // Registering under "https" replaces any earlier scheme of that name, and 443 is used for
        // URLs that give no port.
        this.httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    }

    @Override
    public final void post(final HttpPost httpPost, final AsyncResultCallback<HttpResponse> callback) {
        // The policy is fetched once per post, before the task starts, so every retry of this
        // request draws on the same attempt count.
        final HttpRetryPolicy retryPolicy = this.retryPolicyProvider.getRetryPolicy();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... params) {
                // Failed attempts are repeated as long as the policy allows it
                while (retryPolicy.hasAttemptsLeft()) {
                    try {
                        // Reading the entity to a string consumes its stream; buildResponse wraps
                        // the saved text in a new response so the callback still gets a readable
                        // body.
                        HttpResponse execute = AsyncHttpTransport.this.httpClient.execute(httpPost);
                        int statusCode = execute.getStatusLine().getStatusCode();
                        String str = "";
                        if (execute.getEntity() != null) {
                            str = EntityUtils.toString(execute.getEntity());
                        }
                        // Any status below 400, 3xx included, counts as success; a 204 with no
                        // entity reaches the callback with an empty-string body.
                        if (statusCode < 400) {
                            callback.onSuccess(AsyncHttpTransport.buildResponse(statusCode, str));
                            return null;
                        } else if (!retryPolicy.shouldRetryOnError()) {
                            // Reached only when the policy refuses another try; otherwise control
                            // returns to the loop's check of remaining attempts. The message
                            // carries status and body, e.g. "HTTP post failed with 503: busy".
                            StringBuilder stringBuilder = new StringBuilder("HTTP post failed with ");
                            stringBuilder.append(statusCode);
                            stringBuilder.append(": ");
                            stringBuilder.append(str);
                            callback.onFailure(new RuntimeException(stringBuilder.toString()));
                            return null;
                        }
                    } catch (IOException e) {
                        // An I/O error is handled like an error status: reported as is if the
                        // policy refuses, else retried while attempts remain.
                        if (!retryPolicy.shouldRetryOnError()) {
                            callback.onFailure(e);
                            return null;
                        }
                    }
                }
                // Reached when hasAttemptsLeft turns false, including when it is false from the
                // start, in which case no request is sent at all.
                callback.onFailure(new RuntimeException("Out of retries"));
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Rebuilds an HTTP/1.1 response with the given status, no reason phrase and the text as a
     * StringEntity; the checked encoding exception is rethrown unchecked.
     */
    static HttpResponse buildResponse(int i, String str) {
        BasicStatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), i, null);
        HttpResponse basicHttpResponse = new BasicHttpResponse(basicStatusLine);
        try {
            basicHttpResponse.setEntity(new StringEntity(str));
            return basicHttpResponse;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
