/*
 * Builds a CosmosClient from a URL, a CcrFacade, an app name, the shared SecureConnectionFactory
 * and a SecureStore tied to the given context. The no-argument constructor leaves client null. The
 * static helper copies the default locale into the context's resource configuration.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public final class CosmosUpstream {
    public CosmosClient client;

    public CosmosUpstream() {
    }

    public static void applyLocale(Context context) {
        // Below API level 24 the method does nothing, so the resources keep their current locale.
        if (Build.VERSION.SDK_INT >= 24) {
            Locale locale = Locale.getDefault();
            Configuration configuration = context.getResources().getConfiguration();
            configuration.setLocale(locale);
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }
    }

    public CosmosUpstream(Context context, String url, CcrFacade ccrFacade, String appName) {
        // The URL and the facade are both checked before anything is built, and the thrown message
        // names the missing one. A null app name is passed through unchecked.
        if (url == null) {
            throw new NullPointerException("cosmosUrl");
        } else if (ccrFacade == null) {
            throw new NullPointerException("ccrClient");
        } else {
            this.client = new CosmosClient(url, ccrFacade, new SecureStore<>(context, "053c11b8-30ee-4ce6-bfc0-2b3cd6c3d011"), SecureConnectionFactory.getInstance(), appName);
        }
    }
}
