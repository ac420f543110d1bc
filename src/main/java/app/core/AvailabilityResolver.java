/*
 * Answers whether a client's required Play services version is available, caching each result in a
 * SparseIntArray keyed by the client's minimum version.
 */
package app.core;

import android.content.Context;
import android.util.SparseIntArray;

public final class AvailabilityResolver {
    public final SparseIntArray cache;
    private PlayServicesChecker apiAvailability;

    public AvailabilityResolver() {
        this(PlayServicesDialogs.defaultChecker);
    }

    public AvailabilityResolver(PlayServicesChecker playServicesChecker) {
        this.cache = new SparseIntArray();
        if (playServicesChecker == null) {
            throw new NullPointerException("null reference");
        }
        this.apiAvailability = playServicesChecker;
    }

    /**
     * Returns 0 for clients that do not require Play services. Otherwise a cached result for the
     * exact version wins. On a miss, a cached 0 for any higher version is reused; failing that,
     * the checker is asked, and the answer is cached. Example: with {12000: 0} cached, a request
     * for 11000 returns 0 without calling the checker and stores {11000: 0}.
     */
    public final int resolveAvailability(Context context, ServiceApi.Client client) {
        int i = 0;
        if (context == null) {
            throw new NullPointerException("null reference");
        }
        if (client == null) {
            throw new NullPointerException("null reference");
        }
        if (client.requiresPlayServices()) {
            int minVersion = client.getServiceVersion();
            // -1 marks a cache miss.
            i = this.cache.get(minVersion, -1);
            if (i == -1) {
                // A newer version already known to be available covers this one too.
                for (int i2 = 0; i2 < this.cache.size(); i2++) {
                    int i3 = this.cache.keyAt(i2);
                    if (i3 > minVersion && this.cache.get(i3) == 0) {
                        i = 0;
                        break;
                    }
                }
                if (i == -1) {
                    i = this.apiAvailability.getAvailability(context, minVersion);
                }
                this.cache.put(minVersion, i);
                return i;
            }
        }
        return i;
    }
}
