/*
 * A fragment that keeps its instance across recreation runs an in-app purchase as a state machine
 * over State. startQuery asks BillingClient for product ids, and onProductIdsResult starts a SKU
 * query. onSkuDetailsResult then verifies an owned subscription, consumes owned items, buys the
 * only SKU or offers a choice, and onPurchaseResult and onConsumeResult return the flow to IDLE.
 * Every outcome goes to a Listener created reflectively from the class in the arguments. resumed
 * gates UI calls, and resultPending and verifyPending defer them to onResume; helper stays null
 * until onActivityCreated, and each callback checks it.
 */
package app.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.telteno.billing.v3.SkuDetails;
import com.telteno.ufo.util.FileUtility;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Handles in-app purchase operations for a fragment.
 */
public class BillingFragment extends Fragment implements BillingClient.BillingListener {

    /**
     * Receives the UI side of every outcome; the integers passed to showProgress and showError are
     * codes picked by this fragment per outcome. An implementation needs an accessible no-argument
     * constructor, because onActivityCreated creates it with newInstance.
     */
    public interface Listener {
        void showProgress(int code, FragmentActivity activity);
        void showError(int mode);
        void showSignIn(FragmentActivity activity);
        void showSkuChoices(FragmentManager manager, List<SkuDetails> details, String affiliate);
        void showPurchaseComplete(FragmentManager manager);
        void showMessage(FragmentActivity activity, String data);
        void showTitle(String title);
    }

	/**
	 * The ordinal is what onSaveInstanceState stores, so reordering these constants changes how a
	 * saved value is read back.
	 */
	public static enum State {
		IDLE,
		QUERY_PRODUCT_IDS,
		QUERY_SKUS,
		WAIT_USER_PRODUCT_PROMPT,
		PURCHASING,
		VERIFYING,
		CONSUMING
	}

    public BillingClient helper;
    public BillingFragment.State state;
    public String payload;
    /**
     * True between onResume and onPause; while false, callbacks set resultPending instead of
     * calling showSignIn.
     */
    private boolean resumed;
    /**
     * Set when an outcome arrives while paused; onResume clears it and makes one showSignIn call.
     */
    private boolean resultPending;
    public BillingFragment.Listener listener;
    /**
     * Set once subscription verification starts. If it is still set at onResume, showProgress(4)
     * is shown; the purchase and consume handlers clear it when the flow ends.
     */
    private boolean verifyPending;
    private boolean logEnabled;

    /**
     * Factory for billing fragment which takes a callback
     * @param serverUrl the service URL
     * @param authToken stored as the "appid" argument
     * @param callback the type of callback listener to create
     * @param uuid stored as the "uuid" argument
     * @return fragment instance
     */
    public static final BillingFragment create(String serverUrl, String authToken,
                                               Class<? extends Listener> callback, String uuid) {
        BillingFragment fragment = new BillingFragment();
        Bundle args = new Bundle();
        args.putString("url", serverUrl);
        // Type 2, a null payload, a null oneidtoken and disabled subscriptions are fixed for every
        // fragment built here; onActivityCreated reads them back under the same keys.
        args.putInt("type", 2);
        args.putString("appid", authToken);
        args.putString("payload", null);
        args.putSerializable("observer", callback);
        args.putString("oneidtoken", null);
        args.putBoolean("enablesubscriptions", false);
        args.putString("uuid", uuid);
        args.putBoolean("enablellog", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment object and its fields across configuration
        // changes instead of creating a new one.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logEnabled = getArguments().getBoolean("enablellog");
        Class<?> cb = (Class<?>) getArguments().getSerializable("observer");
        try {
            // A class that cannot be instantiated, or that does not implement Listener, fails
            // inside the try and is rethrown as a RuntimeException.
            listener = (Listener)cb.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        payload = getArguments().getString("payload");
        String serverUrl = getArguments().getString("url");
        int type = getArguments().getInt("type");
        String authToken = getArguments().getString("appid");
        String sessionToken = getArguments().getString("oneidtoken");
        boolean isEnabled = getArguments().getBoolean("enablesubscriptions");
        String deviceUuid = getArguments().getString("uuid");
        BillingRequest req = BillingRequest.newRequest(serverUrl, type, authToken,
                sessionToken, deviceUuid);
        req.enableLog = logEnabled;
        if (savedInstanceState != null) {
            // The saved ordinal indexes State.values(); a Bundle without the "state" key yields 0,
            // which is IDLE.
            BillingFragment.State savedState = BillingFragment.State.values()[savedInstanceState.getInt("state")];
            // Restoring only tells the listener which screen to show and does not resume the flow,
            // because state is reset to IDLE just below. WAIT_USER_PRODUCT_PROMPT leads to
            // showPurchaseComplete; every other stage leads to showSignIn.
            switch(savedState) {
                case IDLE:
                case QUERY_PRODUCT_IDS:
                case QUERY_SKUS:
                case VERIFYING:
                case PURCHASING:
                case CONSUMING:
                    listener.showSignIn(getActivity());
                    break;
                case WAIT_USER_PRODUCT_PROMPT:
                    listener.showPurchaseComplete(getFragmentManager());
                    break;
            }
        }
        state = BillingFragment.State.IDLE;
        helper = new BillingClient(getActivity(), this, req);
        helper.enableLog = logEnabled;
        helper.enableSubscriptions = isEnabled;
        helper.setPayload(payload);
    }

    public final void startQuery(String payload) {
        // A query starts only from IDLE with a helper present, so a call made while a flow is
        // running is ignored and cannot replace its payload.
        if (helper != null && state == BillingFragment.State.IDLE) {
            // This payload is used later to derive the license key and is passed to
            // helper.purchase.
            this.payload = payload;
            state = BillingFragment.State.QUERY_PRODUCT_IDS;
            listener.showProgress(0, getActivity());
            helper.queryProductIds();
        }
    }

    @Override
    public final void onPayloadChanged(String payload) {
        // A null payload never starts a query.
        if (payload != null) {
            startQuery(payload);
        }
    }

    @Override
    public final void onProductIdsResult(ReferrerUtils result, List<String> skuIds) {
        if (helper != null) {
            // junit's assertTrue throws AssertionFailedError if a result arrives in any other
            // stage.
            Assert.assertTrue(state == BillingFragment.State.QUERY_PRODUCT_IDS);
            // A responseCode of 0 means success throughout this class.
            boolean resultOk = result.responseCode == 0;
            if (!resultOk) {
                state = BillingFragment.State.IDLE;
                if (resumed) {
                    listener.showSignIn(getActivity());
                    listener.showProgress(1, getActivity());
                } else {
                    resultPending = true;
                }
            } else if (skuIds.isEmpty()) {
                state = BillingFragment.State.IDLE;
                listener.showMessage(getActivity(), null);
            } else {
                state = BillingFragment.State.QUERY_SKUS;
                BillingClient client = helper;
                // The query object is always stored on the client, but it runs at once only when
                // client.service is non-null.
                client.skuQuery = client.new SkuQuery(skuIds);
                if (client.service != null) {
                    client.skuQuery.execute();
                }
            }
        }
    }

    @Override
    public final void onSkuDetailsResult(ReferrerUtils result, FileUtility inventory) {
        // Unlike the other result callbacks, a result that arrives after the flow has returned to
        // IDLE is dropped instead of failing the assertion.
        if (helper != null && state != BillingFragment.State.IDLE) {
            Assert.assertTrue(state == BillingFragment.State.QUERY_SKUS);

            boolean resultOk = result.responseCode == 0;

            if (!resultOk) {
                if (resumed) {
                    listener.showSignIn(getActivity());
                    // Failure codes map to progress codes: -1003 gives 3, -1011 gives 5, and any
                    // other code gives 1.
                    if (result.responseCode == -1003) {
                        listener.showProgress(3, getActivity());
                    } else if (result.responseCode == -1011) {
                        listener.showProgress(5, getActivity());
                    } else {
                        listener.showProgress(1, getActivity());
                    }
                    state = BillingFragment.State.IDLE;
                } else {
                    resultPending = true;
                    state = BillingFragment.State.IDLE;
                }
            } else {
                List<Purchase> purchases = new ArrayList<>(inventory.itemsById.values());
                List<Purchase> unconfirmedPurchases = new ArrayList<>(); // non-subscription purchases to consume
                for (final Purchase purchase : purchases) {
                    // The first subscription found ends the scan. It is verified against the
                    // license key derived from this fragment's payload, and the method returns, so
                    // purchases later in the list are neither verified nor consumed.
                    if (purchase.itemType.equals("subs")) {
                        final String licenseKey = Purchase.licenseKeyFor(payload);
                        Object[] logArgs = new Object[]{Purchase.licenseKeyFor(purchase.orderId), licenseKey};
                        // PURCHASING is set first because markVerifying asserts that stage before
                        // it moves to VERIFYING.
                        state = BillingFragment.State.PURCHASING;
                        markVerifying();
                        helper.verifySubscription(purchase.signedData, purchase.signature, licenseKey, new BillingClient.VerificationCallback() {
                            @Override
                            public final void onVerified(boolean verified) {
                                if (verified) {
                                    BillingFragment.this.onPurchaseResult(new ReferrerUtils(0, "Success"), purchase);
                                } else {
                                    ReferrerUtils result = new ReferrerUtils(-1003, "Signature verification failed for sku " + purchase.sku);
                                    BillingFragment.this.onPurchaseResult(result, purchase);
                                }
                            }
                        });
                        return;
                    }
                    unconfirmedPurchases.add(purchase);
                }
                // Owned non-subscription items are consumed before any new purchase is offered,
                // and no sign-in screen is shown on this path.
                if (unconfirmedPurchases.size() > 0) {
                    state = BillingFragment.State.CONSUMING;
                    helper.consume(unconfirmedPurchases);
                } else {
                    if (resumed) {
                        listener.showSignIn(getActivity());
                        List<SkuDetails> skuList = new ArrayList<>(inventory.skuDetails.values());
                        // With zero SKUs the flow ends with showProgress(2). With exactly one, for
                        // example a single SKU "a", it buys "a" directly. With two or more, the
                        // user is asked to choose.
                        if (skuList.size() == 0) {
                            listener.showProgress(2, getActivity());
                            state = BillingFragment.State.IDLE;
                        } else if (skuList.size() == 1) {
                            state = BillingFragment.State.PURCHASING;
                            listener.showTitle(skuList.get(0).sku);
                            helper.purchase(getActivity(), skuList.get(0).sku, skuList.get(0).itemType, payload);
                        } else {
                            state = BillingFragment.State.WAIT_USER_PRODUCT_PROMPT;
                            // The fragment's tag is passed as the affiliate argument.
                            listener.showSkuChoices(getFragmentManager(), new ArrayList<>(inventory.skuDetails.values()), getTag());
                        }
                    } else {
                        resultPending = true;
                        state = BillingFragment.State.IDLE;
                    }
                }
            }
        }
    }

    @Override
    public final void onPurchaseResult(ReferrerUtils result, Purchase purchase) {
        if (helper != null) {
            // Verification results arrive in VERIFYING and direct purchase results in PURCHASING;
            // any other stage fails the assertion.
            Assert.assertTrue(state == BillingFragment.State.PURCHASING || state == BillingFragment.State.VERIFYING);
            boolean err = result.responseCode != 0;
            if (err) {
                // Only a failure during VERIFYING also shows the sign-in screen, or defers it
                // while paused; a failure during PURCHASING goes straight to the code mapping.
                if (state == BillingFragment.State.VERIFYING) {
                    if (resumed) {
                        listener.showSignIn(getActivity());
                    } else {
                        resultPending = true;
                    }
                }
                // When resumed, the code goes to showProgress, otherwise to showError: -1005 gives
                // 7 or 4, -1003 gives 3 or 3, and any other code gives 1 or 2.
                switch (result.responseCode) {
                    case -1005:
                        if (resumed) {
                            listener.showProgress(7, getActivity());
                        } else {
                            listener.showError(4);
                        }
                        break;
                    case -1003:
                        if (resumed) {
                            listener.showProgress(3, getActivity());
                        } else {
                            listener.showError(3);
                        }
                        break;
                    default:
                        if (resumed) {
                            listener.showProgress(1, getActivity());
                        } else {
                            listener.showError(2);
                        }
                }
                verifyPending = false;
                state = BillingFragment.State.IDLE;
            } else {
                state = BillingFragment.State.CONSUMING;
                // Subscriptions are never consumed. A success result goes straight to
                // onConsumeResult, whose assertion passes because CONSUMING was set just above.
                if (purchase != null && purchase.itemType.equals("subs")) {
                    onConsumeResult(purchase, new ReferrerUtils(0, "Don't consume 'subs' item."));
                } else {
                    List<Purchase> purchaseList = new ArrayList<>();
                    purchaseList.add(purchase);
                    helper.consume(purchaseList);
                }
            }
        }

    }

    @Override
    public final void onConsumeResult(Purchase purchase, ReferrerUtils result) {
        if (helper != null) {
            Assert.assertTrue(state == BillingFragment.State.CONSUMING);
            verifyPending = false;
            state = BillingFragment.State.IDLE;

            // showSignIn, or its deferral, comes before the outcome message, whether consumption
            // succeeded or not.
            if (resumed) {
                listener.showSignIn(getActivity());
            } else {
                resultPending = true;
            }

            // When resumed, success shows the purchase's signedData. While paused, success is
            // reported as showError(1) and failure as showError(2).
            if (result.responseCode == 0) {
                if (resumed) {
                    listener.showMessage(getActivity(), purchase.signedData);
                } else {
                    listener.showError(1);
                }
            } else {
                if (resumed) {
                    listener.showProgress(1, getActivity());
                } else {
                    listener.showError(2);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        // The deferred verification progress is shown before the deferred sign-in screen.
        if (this.verifyPending) {
            this.verifyPending = false;
            this.listener.showProgress(4, this.getActivity());
        }
        if (this.resultPending) {
            this.resultPending = false;
            this.listener.showSignIn(this.getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    public final void markVerifying() {
        if (helper != null) {
            Assert.assertTrue(state == BillingFragment.State.PURCHASING);
            state = BillingFragment.State.VERIFYING;
            verifyPending = true;
        }
    }

    /**
     * onActivityCreated reads the same key as a literal string, so the two must stay equal.
     */
    private final String stateKey = "state";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the stage is saved; onActivityCreated rebuilds the listener, payload and helper
        // from the fragment arguments.
        outState.putInt(stateKey, state.ordinal());
    }
}
