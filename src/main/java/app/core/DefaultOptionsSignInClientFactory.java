/*
 * Builds a sign-in client from the generic options object, passing true as the client's boolean
 * constructor flag.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class DefaultOptionsSignInClientFactory extends ClientApi.ClientFactory {
    @Override
    public final ClientApi.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.ConnectionFailedListener connectionFailedListener) {
        // Options of any other type throw ClassCastException here, and null options fall back to
        // SignInConfig.DEFAULT below.
        SignInConfig signInOptions = (SignInConfig) options;
        return new SignInClient(context, looper, true, clientSettings, signInOptions == null ? SignInConfig.DEFAULT : signInOptions, connectionCallbacks, connectionFailedListener);
    }
}
