/*
 * Builds a sign-in client from SignInApi.SignInOptions, converting them with build() and passing
 * false as the client's boolean flag.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class SignInClientFactory extends ClientApi.ClientFactory {
    @Override
    public final ClientApi.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.ConnectionFailedListener connectionFailedListener) {
        // There is no null fallback here: null options fail at the build() call below, and other
        // types fail this cast.
        SignInApi.SignInOptions signInOptions = (SignInApi.SignInOptions) options;
        return new SignInClient(context, looper, false, clientSettings, signInOptions.build(), connectionCallbacks, connectionFailedListener);
    }
}
