/*
 * Adapts an HTTP response callback to a Void callback: a successful response is dropped and the
 * delegate gets onSuccess(null), while failures pass through unchanged.
 */
package app.core;

import org.apache.http.HttpResponse;

public final class ForwardingCallback implements AsyncResultCallback<HttpResponse> {
    private AsyncResultCallback<Void> delegate;
    private PushRegistrar registrar;

    public ForwardingCallback(PushRegistrar pushRegistrar, AsyncResultCallback<Void> callback) {
        this.registrar = pushRegistrar;
        this.delegate = callback;
    }

    @Override
    public final void onSuccess(HttpResponse httpResponse) {
        this.delegate.onSuccess(null);
    }

    @Override
    public final void onFailure(Throwable th) {
        this.delegate.onFailure(th);
    }
}
