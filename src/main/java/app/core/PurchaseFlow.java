/*
 * Runs a subscription lookup through BillingClient as a state machine held in state.
 * requestPurchase from IDLE asks for product ids, and onProductIdsResult then queries their
 * details. onSkuDetailsResult picks the first item of type "subs" and sends its signed data for
 * verification. onPurchaseResult reports the token or null to the PurchaseCallback and returns to
 * IDLE. Each callback asserts the state it expects with JUnit Assert, which throws when the flow
 * is out of step.
 */
package app.core;

import android.content.Context;

import com.telteno.ufo.util.FileUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public final class PurchaseFlow implements BillingClient.BillingListener {
    public final PurchaseCallback listener;
    public final BillingClient billingClient;
    public BillingState state;
    private final boolean connected = true;
    public String developerPayload;

    public interface PurchaseCallback {
        void onPurchaseFinished(String str);
    }

    /**
     * The client is started at once with autoConnect on, and the flow begins in IDLE.
     */
    public PurchaseFlow(Context context, String appId, String instanceId, PurchaseCallback listener, String developerPayload) {
        BillingRequest billingRequest = BillingRequest.newRequest(appId, 2, instanceId, null, developerPayload);
        billingRequest.enableLog = true;

        this.billingClient = new BillingClient(context, this, billingRequest);
        this.billingClient.autoConnect = true;
        this.listener = listener;
        this.billingClient.start(null);
        this.state = BillingState.IDLE;
    }

    /**
     * Looks for a subscription of this licence among the store's items; the callback gets its
     * token, or null.
     */
    public final void requestPurchase(String licenseKey) {
        // A call made while a flow is running is ignored, so only one request runs at a time; the
        // licence key is later passed to verifySubscription as the developer payload.
        if (this.state == BillingState.IDLE) {
            this.developerPayload = licenseKey;
            this.state = BillingState.QUERY_PRODUCT_IDS;
            this.billingClient.queryProductIds();
        }
    }

    @Override
    public final void onPayloadChanged(String message) {
    }

    @Override
    public final void onProductIdsResult(ReferrerUtils billingResult, List<String> products) {
        boolean z = false;
        junit.framework.Assert.assertTrue(this.state == BillingState.QUERY_PRODUCT_IDS);
        // Response code 0 counts as success; any other code ends the flow with a null result.
        if (billingResult.responseCode == 0) {
            z = true;
        }
        if (!z) {
            this.state = BillingState.IDLE;
            this.listener.onPurchaseFinished(null);
            return;
        }
        this.state = BillingState.QUERY_SKUS;
        BillingClient billingClient = this.billingClient;
        billingClient.skuQuery = billingClient.new SkuQuery(products);
        // The query runs now only if the billing service is bound; otherwise it stays stored in
        // skuQuery.
        if (billingClient.service != null) {
            billingClient.skuQuery.execute();
        }
    }

    @Override
    public final void onSkuDetailsResult(ReferrerUtils result, FileUtility skuDetails) {
        Purchase purchase = null;
        Assert.assertTrue(this.state == BillingState.QUERY_SKUS);
        if (skuDetails != null) {
            new ArrayList(skuDetails.itemsById.values());
        }
        if (skuDetails != null) {
            // The first item whose itemType is "subs" wins, in the iteration order of itemsById.
            Iterator iterator = new ArrayList(skuDetails.itemsById.values()).iterator();
            while (iterator.hasNext()) {
                Purchase purchase2 = (Purchase) iterator.next();
                if (purchase2.itemType.equals("subs")) {
                    purchase = purchase2;
                    break;
                }
            }
        }
        if (purchase != null) {
            // State passes through PURCHASING to VERIFYING, so the assertion in onPurchaseResult
            // holds when SignatureCheckCallback reports back.
            this.state = BillingState.PURCHASING;
            junit.framework.Assert.assertTrue(this.state == BillingState.PURCHASING);
            this.state = BillingState.VERIFYING;
            this.billingClient.verifySubscription(purchase.signedData, purchase.signature, this.developerPayload, new SignatureCheckCallback(this, purchase));
            return;
        }
        this.listener.onPurchaseFinished(null);
    }

    @Override
    public final void onPurchaseResult(ReferrerUtils result, Purchase purchase) {
        junit.framework.Assert.assertTrue(this.state == BillingState.PURCHASING || this.state == BillingState.VERIFYING);
        // The listener runs before state returns to IDLE, so a requestPurchase made from inside
        // the callback is ignored.
        this.listener.onPurchaseFinished(result.responseCode == 0 ? purchase.token : null);
        this.state = BillingState.IDLE;
    }

    @Override
    public final void onConsumeResult(Purchase purchase, ReferrerUtils result) {
        // Reports no token after a consume, then returns to IDLE.
        junit.framework.Assert.assertTrue(this.state == BillingState.CONSUMING);
        this.listener.onPurchaseFinished(null);
        this.state = BillingState.IDLE;
    }

    @Override
    public final void markVerifying() {
        junit.framework.Assert.assertTrue(this.state == BillingState.PURCHASING);
        this.state = BillingState.VERIFYING;
    }

    public enum BillingState {
        IDLE,
        QUERY_PRODUCT_IDS,
        QUERY_SKUS,
        WAIT_USER_PRODUCT_PROMPT,
        PURCHASING,
        VERIFYING,
        CONSUMING
    }
}
