/*
 * Finds and caches the billing fragment through a fragment manager, and builds a JSON license
 * payload from the update-information version string. IIabWrapper defines a billing wrapper with
 * setup, disposal and a purchase-started listener.
 */
package com.telteno.ms.ui;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;

import app.core.BillingFragment;
import android.support.v4.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class IabActivityHelper {

    /**
     * Cached after the first successful lookup; stays null until a fragment with the expected tag
     * exists.
     */
    BillingFragment iabFragment;

    /**
     * Builds a JSON payload holding the license key.
     *
     * @return the JSON text, or the plain license key if building it fails.
     */
    static String buildLicensePayload(Context context) {
        // The value stored under license_key is the version string from FsmsUpdateInformation.
        String licenseKey = FsmsUpdateInformation.getInstance(context).getVersion();

        String result = licenseKey;
        // On JSONException, the plain value is returned unchanged.
        try {
            JSONObject obj = new JSONObject();
            obj.put("license_key", licenseKey);
            obj.toString(4);
            result = obj.toString();
        } catch (JSONException e) {
        }

        return result;
    }

    final boolean hasIabFragment(FragmentManager fragmentManager) {
        if (this.iabFragment == null) {
            // Looks the fragment up by BillingFragment's simple class name, so it must have been
            // added with that tag.
            this.iabFragment = (BillingFragment) fragmentManager.findFragmentByTag(BillingFragment.class.getSimpleName());
        }

        return this.iabFragment != null;
    }

    /**
     * Contract for a billing wrapper: register the purchase-started listener, start setup, and
     * dispose when done.
     */
    interface IIabWrapper {
        void setPurchaseStartedListener(IPurchaseOperationStartedListener listener);
        void startSetup();
        void dispose();
    }
}
