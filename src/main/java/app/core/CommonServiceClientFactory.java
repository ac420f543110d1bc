/*
 * Builds a CommonServiceClient for the Common API. The Object options argument is not passed on,
 * and every other argument is forwarded unchanged.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class CommonServiceClientFactory extends Api.ClientFactory {
    @Override
    public final Api.Client createClient(Context context, Looper callbackLooper, ClientSettings clientSettings, Object o, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.ConnectionFailedListener failedListener) {
        return new CommonServiceClient(context, callbackLooper, clientSettings, connectionCallbacks, failedListener);
    }
}
