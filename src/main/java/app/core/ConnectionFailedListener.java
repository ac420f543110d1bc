/*
 * Adapts an ApiClient.ConnectionFailedListener to GmsListeners.OnConnectionFailedListener by
 * forwarding each ConnectionResult unchanged.
 */
package app.core;

import com.google.android.gms.common.ConnectionResult;

final class ConnectionFailedListener implements GmsListeners.OnConnectionFailedListener {
    private final ApiClient.ConnectionFailedListener callback;

    ConnectionFailedListener(ApiClient.ConnectionFailedListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        this.callback.onConnectionFailed(result);
    }
}
