/*
 * Keeps one shared CcrFacade login client for the CCR credentials held in the settings cache.
 * Every construction reads the credentials and clears the shared client when they differ from the
 * last ones seen. getClient then builds a client lazily against the tenant's token URL.
 */
package com.telteno.ms.ccr;

import android.content.Context;
import android.text.TextUtils;

import app.core.UserAgentFilters;
import app.core.CcrFacade;
import app.core.ProtectionManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

public class CcrManager {

    /**
     * Static, so every CcrManager shares it, and getClient hands the same facade to all callers
     * until the credentials change.
     */
    private static CcrFacade client;

    private static String clientUuid;
    private static String clientPassword;

    public final boolean configured;

    public CcrManager() {
        this(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.CCR_CLIENT_UUID),
                ApplicationSettings.loadCache().getString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD));
    }

    private CcrManager(String pUuid, String pPassword) {
        // A changed uuid or password makes the next getClient build a new facade instead of
        // reusing one bound to the old credentials.
        if (client != null && (!clientUuid.equals(pUuid) || !clientPassword.equals(pPassword)))
            client = null;
        clientUuid = pUuid;
        clientPassword = pPassword;
        // Both values must be non-empty: an empty password leaves configured false even with a
        // uuid present.
        this.configured = !TextUtils.isEmpty(clientUuid) && !TextUtils.isEmpty(clientPassword);
    }

    public synchronized final CcrFacade getClient() {
        // Rebuilds the client when the facade's own uuid no longer matches the current static
        // uuid, as well as when there is none yet.
        if (client == null || !client.getClientUuid().equals(clientUuid)) {
            Context context = MobileSecurityApplication.getAppContext();
            client = new CcrFacade(
                context,
                String.format("https://%1$s.gateway.example/ccr-login/token",
                    ApplicationSettings.loadCache().getString(ApplicationSettings.Key.TENANT_ID)),
                clientUuid, clientPassword,
                    UserAgentFilters.buildUserAgent(context),
                ProtectionManager.getInstance()
            );
        }
        return client;
    }
}
