/*
 * Adapts an ApiClient.ConnectionCallbacks to GmsListeners.OnConnectionCallbacks by forwarding
 * onConnected with its Bundle and onConnectionSuspended with its cause, both unchanged.
 */
package app.core;

import android.os.Bundle;

final class ConnectionCallbacksListener implements GmsListeners.OnConnectionCallbacks {
    private final ApiClient.ConnectionCallbacks callback;

    ConnectionCallbacksListener(ApiClient.ConnectionCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.callback.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.callback.onConnected(bundle);
    }
}
