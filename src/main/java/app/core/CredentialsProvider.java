/*
 * Lazily builds one shared Credentials object on the first get() call and returns that same object
 * afterwards. Synchronization keeps concurrent first calls from building two.
 */
package app.core;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Holds the credentials that the scanner's network clients share: Doorman tokens for the scan,
 * lorsp and obus contexts, or the fixed service URLs when no Doorman address is configured.
 */
public final class CredentialsProvider {
    /**
     * Null until the first get(); nothing in this class resets it.
     */
    private static Credentials instance;

    private CredentialsProvider() {
    }

    public static synchronized Credentials get() {
        if (instance == null) {
            if (!TextUtils.isEmpty("https://doorman.service.example/doorman/v1/tokens")) {
                // One DigestEntry per context (scan, lorsp, obus), all handed to
                // UltralightSettings2.
                ArrayList<DigestEntry> apis = new ArrayList<>();
                apis.add(new DigestEntry("scan", "fso", 1));
                apis.add(new DigestEntry("lorsp", "fr", 1));
                apis.add(new DigestEntry("obus", "telemetry_ultralight_android", 1));
                instance = new UltralightSettings2(apis);
            } else {
                instance = new FallbackConfig();
            }
        }
        return instance;
    }
}
