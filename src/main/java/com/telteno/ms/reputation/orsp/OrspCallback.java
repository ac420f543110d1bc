package com.telteno.ms.reputation.orsp;

import com.telteno.spapi.OrspNrsTuple;

import app.core.OrspNrsCallback;

/**
 * Callback for delivering ORSP event to client.
 */
public abstract class OrspCallback {

    /**
     * ORSP result callback.
     */
    class LightOrspResponseCallback extends OrspNrsCallback.Stub {

        private OrspCallback owner;

        /**
         * Holds the enclosing callback so the response can be forwarded to it.
         */
        LightOrspResponseCallback() {
            this.owner = OrspCallback.this;
        }

        @Override
        public void QueryNrsResponseReceived(OrspNrsTuple result, String[] extras) {
            int flags = 0;
            int action = 0;
            String domain = null;
            OrspConnector.OrspCategoryAdapter[] cats = null;
            int index = 0;
            if (result != null) {
                flags = result.flags;
                action = result.action;
                domain = result.domain;
                // A missing or empty category list both reach the owner as null, never as an empty
                // array.
                if ((result.cats != null) && (result.cats.length > 0)) {
                    cats = new OrspConnector.OrspCategoryAdapter[result.cats.length];
                    while (index < result.cats.length) {
                        // A null entry in the list is kept as an adapter with a null name and
                        // value -1.
                        cats[index] = new OrspConnector.OrspCategoryAdapter(result.cats[index]);
                        index++;
                    }
                }
            }
            // The owner is always called exactly once per response, even when result is null; it
            // then receives zero flags and action, a null domain and null categories.
            owner.onResponse(flags, action, cats, domain);
        }
    }

    /**
     * Called for result delivery from ORSP.
     *
     * @param flags   Flags.
     * @param action  Action.
     * @param cats    Categories found for URL.
     * @param domanin Domain queried.
     */
    protected abstract void onResponse(int flags, int action, OrspConnector.OrspCategoryAdapter[] cats, String domanin);
}
