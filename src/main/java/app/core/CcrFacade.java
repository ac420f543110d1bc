/*
 * Checks its arguments and builds one CcrTokenClient that uses the shared SecureConnectionFactory.
 * Each call is then passed to that client under the facade's own lock, so calls through one facade
 * run one at a time.
 */
package app.core;

import android.content.Context;

public final class CcrFacade {

    private final CcrTokenClient tokenClient;

    public CcrFacade(
            Context context,
            String ccrServerUrl,
            String clientUuid,
            String clientPassword,
            String overrideHostName,
            CcrFacade.ErrorCallback errorCallback) {
        // overrideHostName is the only argument that may be null. It is passed on as the client's
        // endpoint name.
        if (context == null) {
            throw new NullPointerException("context");
        } else if (ccrServerUrl == null) {
            throw new NullPointerException("ccrUrl");
        } else if (clientUuid == null) {
            throw new NullPointerException("clientUuid");
        } else if (clientPassword == null) {
            throw new NullPointerException("clientPassword");
        } else if (errorCallback == null) {
            throw new NullPointerException("errorCallback");
        } else {
            this.tokenClient =
                    new CcrTokenClient(
                            context,
                            ccrServerUrl,
                            clientUuid,
                            clientPassword,
                            SecureConnectionFactory.getInstance(),
                            overrideHostName,
                            errorCallback);
        }
    }

    public final synchronized String getAccessToken() {
        return this.tokenClient.getAccessToken();
    }

    public final synchronized String getClientUuid() {
        return this.tokenClient.getClientUuid();
    }

    /**
     * Can block for the whole retry sequence while holding the facade lock, so the getters wait
     * until it finishes.
     */
    public final synchronized int requestAccessToken() {
        return this.tokenClient.requestAccessToken();
    }

    /**
     * Called by the token client when a token request ends with status 403.
     */
    public interface ErrorCallback {
        void onError();
    }
}
