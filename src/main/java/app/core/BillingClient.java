/*
 * Binds the store's billing service with start; serviceConnection guards it, so a second call
 * returns at once. Product ids come from BillingRequest on a worker thread, then a SkuQuery,
 * either stored in skuQuery until the connection is up or executed directly, reads owned items and
 * details into a FileUtility. purchase launches the store's screen, handleActivityResult takes its
 * answer and verifySubscription checks it; consume uses up one-time items. Worker threads post
 * every listener call through mainHandler, each result a ReferrerUtils built from a response code
 * and a message.
 */
package app.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.telteno.billing.v3.IInAppBillingService;
import com.telteno.billing.v3.IabException;
import com.telteno.billing.v3.SkuDetails;
import com.telteno.ufo.util.FileUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing: binds the Play store's billing service, asks the purchase server for the products
 * on offer, reads their details and the owned items, runs a purchase and has it verified. Results
 * reach the listener on the main thread.
 */
public final class BillingClient {

    /**
     * Receives each step's result; a response code of 0 is success.
     */
    public interface BillingListener {
        void onPayloadChanged(String payload);
        void onProductIdsResult(ReferrerUtils result, List<String> productIds);
        void onSkuDetailsResult(ReferrerUtils result, FileUtility inventory);
        void onPurchaseResult(ReferrerUtils result, Purchase purchase);
        void onConsumeResult(Purchase purchase, ReferrerUtils result);
        void markVerifying();
    }

    public interface VerificationCallback {
        void onVerified(boolean verified);
    }

    /**
     * Passed to startIntentSenderForResult; handleActivityResult ignores any other code, so the
     * host Activity must forward its results to it.
     */
    public static final int REQUEST_CODE_PURCHASE = 12345;
    /**
     * Version number passed to every billing service call.
     */
    private static final int API_VERSION = 3;

    public final Context context;
    private final BillingListener listener;
    private final BillingRequest request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean enableLog;
    public boolean enableSubscriptions;
    /**
     * Binds the service again when the connection is lost.
     */
    public boolean autoConnect;
    /**
     * Set when the licence does not allow an in-app purchase; a purchase then ends with an error.
     */
    public boolean purchaseBlocked;
    /**
     * True only when bindService accepted the binding; onServiceDisconnected rebinds only while it
     * is true.
     */
    public boolean serviceBound;
    public ServiceConnection serviceConnection;
    public IInAppBillingService service;
    /**
     * The details query waiting for, or run on, the service connection.
     */
    public SkuQuery skuQuery;
    /**
     * Set by setPayload and used in handleActivityResult to derive the licence key; it is separate
     * from the payload parameter of purchase.
     */
    private String payload;
    /**
     * Item type of the last purchase launched, kept so handleActivityResult can build the
     * Purchase; it is null if no purchase was launched by this object.
     */
    private String purchaseItemType;

    public BillingClient(Context context, BillingListener listener, BillingRequest request) {
        this.context = context;
        this.listener = listener;
        this.request = request;
    }

    /**
     * Binds the billing service; the waiting details query and then onConnected run once it is
     * connected.
     */
    public final void start(final Runnable onConnected) {
        // While a connection object exists start does nothing, so the onConnected of a second call
        // is never run.
        if (serviceConnection != null) {
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // service stays null until this point; purchases and queries made earlier hit the
                // null and report -1001.
                service = IInAppBillingService.Stub.asInterface(binder);
                // execute clears skuQuery first, so a waiting query runs once per connection.
                if (skuQuery != null) {
                    skuQuery.execute();
                }
                if (onConnected != null) {
                    onConnected.run();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                // The old binding is released and serviceConnection cleared before start is
                // called, because start returns early while serviceConnection is set.
                if (autoConnect && serviceBound) {
                    context.unbindService(this);
                    serviceBound = false;
                    serviceConnection = null;
                    start(onConnected);
                }
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If binding fails serviceBound is false, but serviceConnection stays set, so later start
        // calls do nothing.
        serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public final void setPayload(String payload) {
        this.payload = payload;
        // The listener hears every call, even when the payload is unchanged.
        listener.onPayloadChanged(payload);
    }

    /**
     * Asks the purchase server for the products on offer, binding the billing service meanwhile
     * for the details query that follows.
     */
    public final void queryProductIds() {
        // Binding starts now so the service can be ready when the product list arrives for the
        // details query.
        start(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReferrerUtils result;
                List<String> productIds;
                try {
                    // parseProductList runs on this worker thread; an IabException becomes the
                    // result with an empty list, so the listener never gets a null list.
                    productIds = request.parseProductList();
                    result = new ReferrerUtils(0, "Product list received");
                } catch (IabException e) {
                    productIds = Collections.emptyList();
                    result = new ReferrerUtils(e.responseCode, e.getMessage());
                }
                final ReferrerUtils r = result;
                final List<String> ids = productIds;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductIdsResult(r, ids);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the details of the products and the items already owned into one inventory.
     */
    public final class SkuQuery {
        private final List<String> productIds;

        public SkuQuery(List<String> productIds) {
            // Copied so later changes to the caller's list don't alter the query.
            this.productIds = new ArrayList<>(productIds);
        }

        public final void execute() {
            skuQuery = null;
            // service is read once, on the calling thread; if it is null, the failing call inside
            // queryInventory becomes code -1001.
            final IInAppBillingService billing = service;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtility inventory = new FileUtility();
                    ReferrerUtils result;
                    try {
                        // One-time items always, subscriptions only with enableSubscriptions; both
                        // fill the same inventory keyed by sku, so a later type replaces an item
                        // with the same sku.
                        queryInventory(billing, "inapp", productIds, inventory);
                        if (enableSubscriptions) {
                            queryInventory(billing, "subs", productIds, inventory);
                        }
                        // Owned items take their title from the matching details; those without
                        // details keep theirs.
                        for (Purchase purchase : inventory.itemsById.values()) {
                            SkuDetails details = inventory.skuDetails.get(purchase.sku);
                            if (details != null) {
                                purchase.title = details.title;
                            }
                        }
                        result = new ReferrerUtils(0, "Inventory refresh successful.");
                    } catch (IabException e) {
                        result = new ReferrerUtils(e.responseCode, e.getMessage());
                    }
                    // Posted on failure too, when the inventory holds whatever was read before the
                    // error.
                    postSkuDetailsResult(result, inventory);
                }
            }).start();
        }
    }

    private void postSkuDetailsResult(final ReferrerUtils result, final FileUtility inventory) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResult(result, inventory);
            }
        });
    }

    private void queryInventory(IInAppBillingService billing, String itemType, List<String> productIds,
            FileUtility inventory) throws IabException {
        try {
            String continuation = null;
            // Owned items arrive in pages: each answer may carry a continuation token for the next
            // call, and a null or empty token ends the loop.
            do {
                Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuation);
                int response = responseCodeOf(owned);
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A page without a data list adds no items.
                for (int i = 0; data != null && i < data.size(); i++) {
                    Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
                    inventory.itemsById.put(purchase.sku, purchase);
                }
                continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuation != null && continuation.length() > 0);

            // With no product ids the details call is skipped and only owned items are read.
            if (!productIds.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIds));
                Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
                int response = responseCodeOf(details);
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
                ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                for (int i = 0; list != null && i < list.size(); i++) {
                    SkuDetails sku = new SkuDetails(itemType, list.get(i));
                    inventory.skuDetails.put(sku.sku, sku);
                }
            }
        } catch (RemoteException e) {
            // Service errors become -1001, unreadable JSON -1002, and a NullPointerException, as
            // from a null billing, -1001.
            throw new IabException(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.");
        } catch (NullPointerException e) {
            throw new IabException(-1001, "Billing service is not connected.");
        }
    }

    /**
     * Starts the store's purchase screen; its answer comes back through handleActivityResult.
     */
    public final void purchase(Activity activity, String sku, String itemType, String payload) {
        // Checked before any service call, so a blocked purchase never reaches the store.
        if (purchaseBlocked) {
            listener.onPurchaseResult(new ReferrerUtils(-1009, "In-app purchase is not allowed for this licence"), null);
            return;
        }
        try {
            // With service still null this throws the NullPointerException caught below, reported
            // as not connected.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload);
            int response = responseCodeOf(buy);
            if (response != 0) {
                listener.onPurchaseResult(new ReferrerUtils(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored only once a buy intent was obtained, just before the store's screen opens.
            purchaseItemType = itemType;
            // The zeros ask for no changes to the intent's flags.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onPurchaseResult(new ReferrerUtils(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseResult(new ReferrerUtils(-1001, "Remote exception while starting purchase flow"), null);
        } catch (NullPointerException e) {
            listener.onPurchaseResult(new ReferrerUtils(-1001, "Billing service is not connected."), null);
        }
    }

    /**
     * Takes the store's answer to a purchase; a bought item is verified with the purchase server
     * before it counts.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // false tells the caller the result belongs to someone else.
        if (requestCode != REQUEST_CODE_PURCHASE) {
            return false;
        }
        if (data == null) {
            listener.onPurchaseResult(new ReferrerUtils(-1002, "Null data in IAB result"), null);
            return true;
        }
        // responseCodeOf reads a missing code as 0, so RESULT_OK without a code is treated as
        // success.
        int response = responseCodeOf(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode == Activity.RESULT_OK && response == 0) {
            if (purchaseData == null || signature == null) {
                listener.onPurchaseResult(new ReferrerUtils(-1008, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            final Purchase purchase;
            try {
                purchase = new Purchase(purchaseItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onPurchaseResult(new ReferrerUtils(-1002, "Failed to parse purchase data."), null);
                return true;
            }
            // The listener learns a check is running; the final result follows later through
            // onVerified.
            listener.markVerifying();
            verifySubscription(purchaseData, signature, Purchase.licenseKeyFor(payload), new VerificationCallback() {
                @Override
                public void onVerified(boolean verified) {
                    if (verified) {
                        listener.onPurchaseResult(new ReferrerUtils(0, "Success"), purchase);
                    } else {
                        // The purchase is still passed on failure, with code -1003.
                        listener.onPurchaseResult(new ReferrerUtils(-1003, "Signature verification failed for sku " + purchase.sku), purchase);
                    }
                }
            });
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a non-zero code passes the store's code through.
            listener.onPurchaseResult(new ReferrerUtils(response, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseResult(new ReferrerUtils(-1005, "User canceled."), null);
        } else {
            listener.onPurchaseResult(new ReferrerUtils(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Has the purchase server check a purchase against the licence; the answer reaches the
     * callback on the main thread.
     */
    public final void verifySubscription(final String signedData, final String signature, final String licenseKey,
            final VerificationCallback callback) {
        // Every call starts its own thread for the verifyPurchase request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean verified = request.verifyPurchase(signedData, signature, licenseKey);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVerified(verified);
                    }
                });
            }
        }).start();
    }

    /**
     * Uses up bought one-time items so they can be bought again; subscriptions can't be consumed.
     */
    public final void consume(final List<Purchase> purchases) {
        // service is captured once for the whole list.
        final IInAppBillingService billing = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener hears one onConsumeResult per purchase, in list order; non-inapp
                // items and items without a token fail without a service call.
                for (final Purchase purchase : purchases) {
                    ReferrerUtils result;
                    if (!"inapp".equals(purchase.itemType)) {
                        result = new ReferrerUtils(-1010, "Items of type '" + purchase.itemType + "' can't be consumed.");
                    } else if (purchase.token == null || purchase.token.length() == 0) {
                        result = new ReferrerUtils(-1007, "PurchaseInfo is missing token for sku: " + purchase.sku);
                    } else {
                        try {
                            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
                            // The service's code is passed through unchanged; only 0 counts as
                            // success.
                            result = new ReferrerUtils(response, response == 0 ? "Successful consume of sku " + purchase.sku
                                    : "Error consuming sku " + purchase.sku);
                        } catch (RemoteException e) {
                            result = new ReferrerUtils(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase.sku);
                        }
                    }
                    final ReferrerUtils r = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeResult(purchase, r);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A null bundle or a missing code gives 0; an Integer is returned as is and a Long is narrowed
     * to int.
     */
    private static int responseCodeOf(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        // Any other type, such as a String, counts as a bad response.
        return -1002;
    }

    /**
     * Text of a response code: the billing service's codes 0 to 8, the app's own from -1000 down.
     */
    public static String getResponseDesc(int code) {
        String[] service = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] own = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt/"
                + "-1011:Subscription update not available").split("/");
        // Own codes index the second table by distance from -1000, e.g. -1003 gives index 3,
        // "-1003:Purchase signature verification failed"; -1012 is past its end and yields
        // "-1012:Unknown IAB Helper Error".
        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < own.length) {
                return own[index];
            }
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= service.length) {
            return code + ":Unknown";
        }
        return service[code];
    }
}
