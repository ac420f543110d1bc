/*
 * Posts a request and reports the response or error later through the callback.
 */
package app.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public interface HttpTransport {
    void post(HttpPost httpPost, AsyncResultCallback<HttpResponse> callback);
}
