/*
 * Stand-in for the Play store's in-app billing service (version 3), which a test machine does not
 * have. It ANSWERS UNPAID: nothing is owned, a purchase is never paid (the store answers "user
 * canceled"), and there is nothing to consume. It offers only the products a test lists with
 * offer(), and it records every call it receives. A test hands it to the app's bindService for the
 * intent "com.android.vending.billing.InAppBillingService.BIND" (package "com.android.vending").
 */
package com.android.vending.billing;

import android.os.Bundle;

import com.telteno.billing.v3.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> offers = new LinkedHashMap<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Puts a product on offer for the given item type ("inapp" or "subs").
     */
    public synchronized void offer(String productId, String type, String title, String price) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", productId);
            details.put("type", type);
            details.put("title", title);
            details.put("description", title);
            details.put("price", price);
            offers.put(productId, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The calls received, e.g. "getBuyIntent premium subs".
     */
    public List<String> calls() {
        return new ArrayList<>(calls);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        calls.add("isBillingSupported " + type);
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> requested = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        calls.add("getSkuDetails " + type + " " + requested);
        ArrayList<String> details = new ArrayList<>();
        if (requested != null) {
            for (String productId : requested) {
                JSONObject offer = offers.get(productId);
                if (offer != null && type.equals(offer.optString("type"))) {
                    details.add(offer.toString());
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        calls.add("getBuyIntent " + sku + " " + type);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and none is ever returned, unlike the Play store,
        // which uses it to page through a long purchase list.
        calls.add("getPurchases " + type);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        calls.add("consumePurchase " + purchaseToken);
        return RESULT_ITEM_NOT_OWNED;
    }
}
