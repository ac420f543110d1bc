/*
 * Drives the subscription screen: it shows licence status, hides feature icons the build turns
 * off, and offers two paths, buying through a store or in-app purchase, and entering a new
 * activation code. Entering a code runs as a chain of handler messages. The upgrade button posts a
 * purchase message that opens the key editor dialog, a confirmed dialog result posts an editor
 * message that starts the update helper activity with request code 127, and its result returns as
 * an update-result message that shows a toast or an error dialog. Both buttons are disabled while
 * a dialog or purchase is pending and are re-enabled wherever that flow ends. Licence state
 * changes arrive through a listener that is registered in onCreateView and removed in onDestroy.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppEnvironment;
import app.core.LicenseManager;
import app.core.LicenceInfo;
import app.core.ProtectionFeature;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;

public class UpgradeFragment extends BaseFeatureView implements View.OnClickListener, Handler.Callback, AppDialog.IDialogListener, LicenseManager.StateListener, IPurchaseOperationStartedListener {

    private static final String SAFE_PRODUCTS_URL = "https://%1$s.products.example/client-api/v3/clients/me/products/safe";
    private static final String STORE_URL = "https://store.example/";

    /**
     * The message ids work out to 10, 20, 30 and 40. As final ints with constant initializers they
     * are compile-time constants, which is what lets handleMessage use them as case labels.
     */
    private final int editorMessageId = 10;
    private final int purchaseMessageId = editorMessageId + 10;
    private final int updateResultMessageId = purchaseMessageId + 10;
    private final int subscriptionChangedMessageId = updateResultMessageId + 10;

    private final String errorDialogKey = "upgradeFrag.error_dialog";
    private final String editorDialogKey = "upgradeFrag.editor_dialog";
    private final String purchaseTypeKey = "upgradeFrag.purchase_type";
    private final String updaterStartedKey = "upgradeFrag.updater_started";
    private final String relaunchEditorKey = "upgradeFrag.relaunch_editor";
    private final String updateResultKey = "upgradeFrag.update_result";

    /**
     * Bundle key under which the entered subscription key travels from onDialogResult to the
     * editor message.
     */
    private final String subscriptionKeyName = "upgradeFrag.subsKey";

    /**
     * Stored into updateResult whenever a dialog ends without a confirmed key entry, replacing any
     * earlier error code.
     */
    private final int defaultResult = 1;

    /**
     * These flags and updateResult are saved in onSaveInstanceState and restored in onCreateView,
     * so the activation flow state survives recreation of the fragment.
     */
    private boolean updaterStarted = false;
    private boolean relaunchEditor = false;

    /**
     * Result code of the last failed update run; createDialog passes it to the error dialog to
     * choose the message shown.
     */
    private int updateResult;
    private TextView statusText;
    private TextView titleText;
    /**
     * Whether the enter-new-code path is offered; it is read once per view creation and used by
     * updateButtonVisibility.
     */
    private boolean canUpgrade;
    private TextView purchaseButton;
    private View upgradeButton;
    private TextView upgradeIcon;

    @Override
    protected final String getKeyPrefix() {
        return "UpgradeFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.upgrade_fragment, container, false);
        UiHelper.readTag(view);

        ((ImageView)view.findViewById(R.id.imgUpgradeArrow)).setVisibility(View.GONE);
        ((ImageView)view.findViewById(R.id.imgSubTree0)).setVisibility(View.GONE);

        titleText = (TextView)view.findViewById(R.id.tvSubscriptionTitle);
        titleText.setText("Upgrade subscription");
        ((ViewGroup.MarginLayoutParams)titleText.getLayoutParams()).setMargins(0, 0, 0, 0);

        ((TextView)view.findViewById(R.id.safeBrowsing)).setText(getString(R.string.txtSafeBrowsingFeature, "Safe Browsing"));

        AppEnvironment.getInstance();
        ((TextView)view.findViewById(R.id.apply_text)).setText(getString(R.string.txtUpgradeProvides, getString(!SAFE_PRODUCTS_URL.isEmpty() ? R.string.txtSafeBrowsingBrand : R.string.txtSecurityBrand)));

        statusText = (TextView)view.findViewById(R.id.subscription_status);
        upgradeIcon = (TextView)view.findViewById(R.id.upgrade_icon_text);
        Context context = getActivity();
        // Each protection feature icon stays visible only when that feature's secondary boolean
        // resource is true, so the shown icons follow the build's resource configuration.
        if (!context.getResources().getBoolean(ProtectionFeature.ANTI_VIRUS.secondaryResId)) {
        	view.findViewById(R.id.imgAvOutOfSub).setVisibility(View.GONE);
        }
        if (!context.getResources().getBoolean(ProtectionFeature.APPLICATION_PRIVACY.secondaryResId)) {
        	view.findViewById(R.id.imgAppPrivacyOutOfSub).setVisibility(View.GONE);
        }
        if (!context.getResources().getBoolean(ProtectionFeature.BROWSING_PROTECTION.secondaryResId)) {
        	view.findViewById(R.id.browsing_protection_icon).setVisibility(View.GONE);
        }
        if (!context.getResources().getBoolean(ProtectionFeature.BANKING_PROTECTION.secondaryResId)) {
        	view.findViewById(R.id.spb_icon).setVisibility(View.GONE);
        }
        if (!context.getResources().getBoolean(ProtectionFeature.FINDER.secondaryResId)) {
        	view.findViewById(R.id.finder_icon).setVisibility(View.GONE);
        }
        if (!context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.secondaryResId)) {
        	view.findViewById(R.id.pc_icon).setVisibility(View.GONE);
        }
        
        canUpgrade = UiHelper.hasEnterNewCodeOption(getResources());
        upgradeButton = view.findViewById(R.id.upgrade_subscription_button);
        upgradeButton.setOnClickListener(this);
        purchaseButton = (TextView) view.findViewById(R.id.purchase_button);
        purchaseButton.setOnClickListener(this);

        // Without saved state the flags keep their field values (false), and updateResult stays 0
        // on a fresh instance.
        if (savedInstanceState != null) {
            updaterStarted = savedInstanceState.getBoolean(updaterStartedKey);
            relaunchEditor = savedInstanceState.getBoolean(relaunchEditorKey);
            updateResult = savedInstanceState.getInt(updateResultKey);
        }

        // Paired with removeListener in onDestroy; each status change then posts
        // subscriptionChangedMessageId to the handler.
        LicenseManager.getInstance().addListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((IabActivityHelper.IIabWrapper)getActivity()).startSetup();
    }

    @Override
    public void onResume() {
        super.onResume();
        FeatureViewTitleTextSizeSetter.applyStatusTextSize(titleText);
        refreshSubscriptionInfo();

        // Buttons are re-enabled only when no dialog is tracked, so resuming with an open dialog
        // keeps them disabled until that dialog ends.
        if (currentDialogTag == null && getActivity() != null) {
            purchaseButton.setEnabled(true);
            updateButtonVisibility();
            upgradeButton.setEnabled(true);
        }

        Bundle args = ((MainActivity)getActivity()).fragmentArguments;
        // The buy flag is removed before the purchase starts, so a later resume that sees the same
        // arguments does not start a second purchase.
        if (args != null && args.getBoolean("UpgradeFragment.arg.start.buy", false)) {
        	args.remove("UpgradeFragment.arg.start.buy");
        	startPurchase();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(updaterStartedKey, updaterStarted);
        outState.putBoolean(relaunchEditorKey, relaunchEditor);
        outState.putInt(updateResultKey, updateResult);
    }

    @Override
    public void onStop() {
        // The billing helper is disposed only when the activity is finishing; a stop from rotation
        // or backgrounding keeps it for reuse.
        if (getActivity().isFinishing()) {
            ((IabActivityHelper.IIabWrapper)getActivity()).dispose();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LicenseManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 127, the code used when launching the update helper, is handled; the result
        // code travels on as arg2 of the posted message.
        if (requestCode == 127) {
            updaterStarted = false;
            Message msg = handler.obtainMessage(updateResultMessageId, requestCode, resultCode);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {

        // Both buttons are disabled at once to block a second tap while the chosen flow runs; the
        // dialog and purchase callbacks turn them back on.
        if (getActivity() != null) {
            purchaseButton.setEnabled(false);
            updateButtonVisibility();
            upgradeButton.setEnabled(false);
        }

        if (v.getId() == upgradeButton.getId()) {
            Message msg = handler.obtainMessage(purchaseMessageId);
            // arg1 = 1 makes the purchase message clear any stored licence key, so the editor
            // opens empty; a relaunch after an error leaves arg1 at 0 and keeps the previous key.
            msg.arg1 = 1;
            handler.sendMessage(msg);
        } else if (v.getId() == purchaseButton.getId()) {
        	startPurchase();
        }
    }

	private void startPurchase() {
		TrackingHelper.getInstance().track(19);

        AppEnvironment.getInstance();
        // The login prompt runs only when the store URL is set, no custom endpoint is configured
        // and no activation code is cached; in every other case the purchase options are used.
        if (!STORE_URL.isEmpty() && !AppEnvironment.getInstance().hasCustomEndpoint()
                && TextUtils.isEmpty(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
            checkSafeLoginPrompt();
        } else {
            final ArrayList<String> choices = UiHelper.getSubscriptionOptions(getResources(), false);

            // Two or more options show a choice dialog, no options fall back to opening the store
            // page with language parameters, and exactly one option is acted on directly.
            if (choices.size() > 1) {
                currentDialogTag = createDialog(purchaseTypeKey);
            } else if (choices.isEmpty()) {
                UiHelper.openUrl(getActivity(), UiHelper.appendLanguageParams(STORE_URL));
            } else {
                UiHelper.handlePurchaseAction(choices.get(0), getActivity(), getActivity(), this);
            }
        }
	}

    @Override
    protected final void dismissCurrentDialog() {

        // Closing any dialog also re-enables the buttons, before the base class does its own
        // dismissal.
        if (getActivity() != null) {
            purchaseButton.setEnabled(true);
            updateButtonVisibility();
            upgradeButton.setEnabled(true);
        }

        super.dismissCurrentDialog();
    }

    @Override
    public final void onDialogResult(int result, String key) {
        // Result 2 from the key editor confirms the entry; the key is not processed here but
        // passed on inside an editor message.
        if (editorDialogKey.equals(key) && result == 2) {

            String sub = AppDialog.getLicenseKey();

            Bundle data = new Bundle();
            data.putString(subscriptionKeyName, sub);
            Message msg = handler.obtainMessage(editorMessageId);
            msg.setData(data);
            handler.sendMessage(msg);
        } else {
            updateResult = defaultResult;
            // After error -19 the relaunch flag reopens the key editor once, keeping the previous
            // key; any other close just re-enables the buttons.
            if (relaunchEditor) {
                relaunchEditor = false;
                handler.sendEmptyMessage(purchaseMessageId);
            } else if (getActivity() != null) {
                purchaseButton.setEnabled(true);
                updateButtonVisibility();
                upgradeButton.setEnabled(true);
            }
        }

        super.onDialogResult(result, key);
    }
    
    @Override
    public final void onDialogKey(int id, String key) {
        
        // id is used as an index into a freshly fetched option list, so it must match the chosen
        // entry's position there; an id outside that list throws IndexOutOfBoundsException.
        if (purchaseTypeKey.equals(key)) {
            dismissCurrentDialog();
            ArrayList<String> choices = UiHelper.getSubscriptionOptions(getResources(), false);
            UiHelper.handlePurchaseAction(choices.get(id), getActivity(), getActivity(), this);
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {

        boolean retVal = true;

        switch (msg.what) {

            case editorMessageId:
                String subsKey = msg.getData().getString(subscriptionKeyName);
                // The code is normalized before the update helper gets it; updaterStarted is set
                // after launch and cleared again in onActivityResult.
                subsKey = UiHelper.normalizeActivationCode(subsKey);
                Intent updaterIntent = new Intent(getActivity(), UpdateHelperActivity.class);
                updaterIntent.putExtra("updatehelper.starting_dialog_code", 1);
                updaterIntent.putExtra("updatehelper.subscription_key", subsKey);
                updaterIntent.putExtra("updatehelper.activation_type", 12);
                getActivity().startActivityForResult(updaterIntent, 127);
                updaterStarted = true;
                break;

            case purchaseMessageId:
                if (msg.arg1 == 1) {
                    AppDialog.clearLicenseKey();
                }
                // createDialog returns null when no dialog was shown; the buttons are then
                // re-enabled here because no dialog callback will do it.
                currentDialogTag = createDialog(editorDialogKey);

                if (currentDialogTag == null && getActivity() != null) {
                    purchaseButton.setEnabled(true);
                    updateButtonVisibility();
                    upgradeButton.setEnabled(true);
                }
                break;

            case updateResultMessageId:

                // arg2 holds the activity result code set by onActivityResult; arg1 holds the
                // request code and is not read.
                int result = msg.arg2;

                switch (result) {
                    // Codes 10 to 13 are consumed with no toast, dialog or tracking.
                    case 10:

                        retVal = true;
                        break;
                    case 11:

                        retVal = true;
                        break;
                    case 12:

                        retVal = true;
                        break;
                    case 13:

                        retVal = true;
                        break;
                    // Both -1 and 1 count as success: a toast confirms the new subscription and
                    // the manual activation is tracked as successful.
                    case -1:
                    case 1:
                        UiHelper.showSubscriptionToast(getActivity(), R.string.newSubscriptionDetails);
                        retVal = true;
                        TrackingHelper.getInstance().track(6, "manual", Boolean.TRUE);
                        break;
                    default:
                        // Any other code is kept for the error dialog and tracked as a failed
                        // manual activation; only -19 also sets relaunchEditor, so closing that
                        // error dialog reopens the editor.
                        relaunchEditor = result == -19;
                        updateResult = result;
                        showDialog(errorDialogKey);
                        TrackingHelper.getInstance().track(6, "manual", Boolean.FALSE);
                }

                break;

            case subscriptionChangedMessageId:
            	refreshSubscriptionInfo();
        		updateButtonVisibility();
                break;

            default:

                retVal = super.handleMessage(msg);
                break;
        }

        return retVal;
    }

    @Override
    protected final String createDialog(String key) {

        String retVal;

        // Returns the tag of the dialog that was shown; any key not handled here goes to the base
        // class.
        if (key.equals(editorDialogKey)) {

            retVal = AppDialog.showLicenseKeyDialog(editorDialogKey, getActivity(), this);
        } else if (key.equals(purchaseTypeKey)) {

            retVal = AppDialog.showChoiceDialog(307, key, getActivity(), this);
        }
        else if (key.equals(errorDialogKey)) {

            retVal = UiHelper.showErrorMessage(updateResult, this, getActivity(), key);
        }
        else {
            retVal = super.createDialog(key);
        }

        return retVal;
    }
    
    @Override
    public final String getTrackableName() {
        return "subscribe";
    }

	@Override
	public final void onStatusChanged(ServiceState state, LicenceInfo localStatus) {
		// monitor for the subscription refresh
		handler.sendEmptyMessage(subscriptionChangedMessageId);
	}

    /**
     * Rebuilds the status from LicenseManager on each call; it runs on resume and after each
     * subscription-changed message.
     */
    private void refreshSubscriptionInfo() {
        LicenseManager manager = LicenseManager.getInstance();
		LicenceInfo localStatus = manager.buildStatusInfo();
		boolean expired = localStatus.state == LicenceInfo.State.Expired;
		long dur = localStatus.getDaysRemaining();

    	// Status text is hidden for a free licence, an expired one, or a negative day count; for
    	// example, a valid licence with 30 days left shows the provider's message.
    	if (localStatus.state == LicenceInfo.State.Free || dur < 0 || expired) {
			statusText.setVisibility(View.GONE);
		} else {
            statusText.setVisibility(View.VISIBLE);
            SubscriptionStatusInfoProvider statusInfoProvider = new SubscriptionStatusInfoProvider(getActivity(), SubscriptionStatusInfoProvider.SubscriptionStatusClient.UPGRADE_VIEW);
            statusText.setText(statusInfoProvider.message);
		}

		// The title reads Subscription and the upgrade icon is hidden when either the effective
		// state is Subscribed or the local licence is Valid; both checks must fail to show Upgrade
		// subscription.
		if (manager.getEffectiveState() == ServiceState.Subscribed || localStatus.state == LicenceInfo.State.Valid) {
			titleText.setText("Subscription");
    		upgradeIcon.setVisibility(View.GONE);
		} else {
			titleText.setText("Upgrade subscription");
			upgradeIcon.setVisibility(View.VISIBLE);
		}

		purchaseButton.setText(UiHelper.getPurchaseButtonLabel());
    	// Opaque ARGB colours: red for an expired licence, green otherwise.
    	titleText.setTextColor(expired ? 0xFFFF0000 : 0xFF00BE5F);
    	FeatureViewTitleTextSizeSetter.applyFeatureTextSize(titleText);
	}

    @Override
    public final void onPurchaseOperationStarted() {
		if (getActivity() != null) {
			purchaseButton.setEnabled(true);
			updateButtonVisibility();
			upgradeButton.setEnabled(true);
		}
	}

    private void updateButtonVisibility() {
		LicenseManager m = LicenseManager.getInstance();
		ServiceState state = m.getEffectiveState();
		boolean canPurchase = UiHelper.canPurchaseInApp(m.buildStatusInfo(),
		        UiHelper.getSubscriptionOptions(getActivity().getResources(), false), state, 3650);
		purchaseButton.setVisibility(canPurchase ? View.GONE : View.VISIBLE);

		// The upgrade button shows only when the effective state is not Subscribed and the
		// enter-new-code option exists.
		boolean canRenew = state != ServiceState.Subscribed && canUpgrade;
		upgradeButton.setVisibility(canRenew ? View.VISIBLE : View.GONE);
	}
    
    @Override
    protected final ClickableSpan getClickableSpan() {
        // The quick-tip link exists only when the browser_display array contains
        // IS_SUBSCRIPTION_QUICKTIPS_VISIBLE; otherwise null is returned.
        boolean isSubQuicktipVisible = false;
        for (String token : getResources().getStringArray(R.array.browser_display)) {
                if (token.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE")){
                        isSubQuicktipVisible = true;
                        break;
            }
        }

        ClickableSpan span;
    	final UpgradeFragment fragment = this;
        if (isSubQuicktipVisible) {
    	    span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ArrayList<String> subTypes = UiHelper.getSubscriptionOptions(fragment.getResources(), true);
                    ArrayList<Integer> types = new ArrayList<Integer>();
                    // Options other than the store and new-code entries are skipped, so the tip
                    // gets one string id for each of those entries, in option order.
                    for (String type : subTypes) {
                        if (type.equals("IS_SUBSCRIPTION_ESTORE"))
                            types.add(R.string.iabDevelopersEstore);
                        else if (type.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE"))
                            types.add(R.string.iabDevelopersSubscription);
                    }
                    Bundle tipArgs = new Bundle();
                    tipArgs.putIntegerArrayList("com.telteno.fsms.QuickTipsSubscriptionTypes", types);
                    UiHelper.openQuickTips(fragment.getActivity(), 3, tipArgs);
                }
            };
        } else {
            span = null;
        }
        return span;
    }

}
