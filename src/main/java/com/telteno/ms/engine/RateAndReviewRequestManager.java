/*
 * Tracks whether the user should be asked to rate the app, as a status held in a static field and
 * mirrored to the settings cache. The status is read from the cache on first use.
 * promptIfUnanswered moves a stored 0 to requested, while dismissing or opening the store marks it
 * answered.
 */
package com.telteno.ms.engine;

import android.content.Context;

import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.SecureStore;

public final class RateAndReviewRequestManager {

    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_RATE_AND_REVIEW_REQUESTED = 1;
    private static final int STATE_RATE_AND_REVIEW_ANSWERED = 2;
    /**
     * -1 means not loaded yet; a stored 0 means never asked.
     */
    private static int requestStatus = STATE_UNKNOWN;

    private RateAndReviewRequestManager() {}

    public static void openStoreForReview(Context ctx) {
        setRequestStatus(STATE_RATE_AND_REVIEW_ANSWERED);
        PackageUtility.openStorePage(ctx);
    }

    public static boolean shouldShowRequest() {
        if (requestStatus == STATE_UNKNOWN) {
            SecureStore cache = ApplicationSettings.loadCache();
            requestStatus = cache.getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS);
        }
        return requestStatus == STATE_RATE_AND_REVIEW_REQUESTED;
    }

    public static void promptIfUnanswered() {
        if (requestStatus == STATE_UNKNOWN) {
            SecureStore cache = ApplicationSettings.loadCache();
            requestStatus = cache.getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS);
        }
        if (requestStatus == 0) {
            setRequestStatus(STATE_RATE_AND_REVIEW_REQUESTED);
        }
    }

    public static void dismissRequest() {
        setRequestStatus(STATE_RATE_AND_REVIEW_ANSWERED);
    }

    private static void setRequestStatus(int code) {
        // Writes only on a change, serialized as an int with the cache's Gson.
        if (code != requestStatus) {
            requestStatus = code;
            SecureStore cache = ApplicationSettings.loadCache();
            cache.putRaw(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS,
                    cache.gson.toJson(code, int.class));
        }
    }
}
