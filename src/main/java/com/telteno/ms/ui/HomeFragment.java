/*
 * Drives the home screen: a status card summarizing device protection, a subscription banner, a
 * last-update line, a profile or navigation section, and swipe-to-refresh that launches the update
 * activity. Settings, anti-theft and licence listeners are registered in onResume and removed in
 * onPause, and they only queue message codes; handleMessage then re-runs the matching refresh. The
 * status card is set by walking the DeviceStatusHandler constants in the priority order built in
 * onAttach. The first constant whose isActive returns true paints the card and becomes the target
 * of card clicks. The update activity's result is kept in updateResultCode, survives recreation
 * through the saved-instance bundle, and feeds the error dialog until that dialog closes.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.pagenavigation.GridItemView;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.NavigationGridManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.AntiTheftController;
import app.core.FeatureSettings;
import app.core.AppEnvironment;
import app.core.DeviceActions;
import app.core.InfectionMonitor;
import app.core.LicenseManager;
import app.core.LicenceInfo;
import app.core.LicenceInfo.State;
import app.core.NotificationHelper;
import app.core.ProtectionFeature;
import app.core.ProtectionFeature.SubscriptionLevel;
import app.core.ProtectionManager;
import app.core.RemoteCommandHandler;
import app.core.SecureStore;
import app.core.ValueCallback;

/**
 * Extends BaseFeatureView and uses its inherited handler, dialog helpers and checkSafeLoginPrompt;
 * it also acts as its own click, setting-change, licence-state and swipe-refresh listener.
 */
public class HomeFragment extends BaseFeatureView implements View.OnClickListener, ValueCallback,
        LicenseManager.StateListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Reacts only to the ENABLE_REMOTE_ANTITHEFT flag from the anti-theft settings by queuing
     * UPDATE_FEATURES, and ignores every other flag. The key is cast to
     * FeatureSettings.FeatureFlag, so a key of another type would throw ClassCastException.
     */
    final class AntiTheftSettingsChangedListener implements ValueCallback {
        AntiTheftSettingsChangedListener() { }

        @Override
        public final void onValue(final Object key) {
            switch ((FeatureSettings.FeatureFlag) key) {
                case ENABLE_REMOTE_ANTITHEFT:
                    HomeFragment.this.handler.sendEmptyMessage(UPDATE_FEATURES);
                    break;
            }
        }

    }

    /**
     * Each constant tests one condition and, as a side effect of isActive, paints the status card;
     * performAction runs the click response for the constant that won. Enum constants are
     * singletons, so any state they keep is shared by every HomeFragment instance.
     */
    enum DeviceStatusHandler {

        EXPIRED {
            // Set by isActive and read by performAction: either the page to open on click, or a
            // flag to start the activation intent instead. Both are cleared at the start of every
            // isActive call, so a click acts on the result of the latest evaluation.
            private PageType pendingPage;
            private boolean needsActivation;

            @Override
            final void performAction(HomeFragment homeFragment) {
                if (this.pendingPage != null) {
                    homeFragment.mainActivity.pageNavigator.navigateTo(this.pendingPage);
                } else if (this.needsActivation) {
                    Context ca = homeFragment.getActivity();
                    ca.startActivity(RemoteCommandHandler.createIntent(ca, -20));
                }
            }
            @Override
            final boolean isActive(HomeFragment homeFragment) {
                boolean result = false;

                this.pendingPage = null;
                this.needsActivation = false;

                homeFragment.getActivity();

                LicenseManager manager = LicenseManager.getInstance();
                LicenceInfo status = manager.buildStatusInfo();

                // Counts as expired when days remaining are negative or the state is Expired,
                // Undefined or Free; for example, -3 days remaining matches whatever the state is.
                if (0 > status.getDaysRemaining() || status.state == State.Expired || status.state == State.Undefined
                        || status.state == State.Free) {
                    result = true;

                    AppEnvironment.getInstance();
                    // Free shows a yellow card and the other expired cases show a red one, both
                    // with the same text.
                    if (status.state == State.Free) {
                        showDeviceStatus(homeFragment, DeviceStatus.YELLOW, "Subscription expired");
                    } else {
                        showDeviceStatus(homeFragment, DeviceStatus.RED, "Subscription expired");
                    }

                    // While AppEnvironment still considers the licence usable, a click opens the
                    // subscribe page; otherwise needsActivation is set, so the click starts the
                    // intent built by RemoteCommandHandler.
                    if (AppEnvironment.isLicenceUsable(status, manager.getEffectiveState())) {
                        this.pendingPage = PageType.SUBSCRIBE;
                    } else if (!"https://activation.acme.example/activate/v2/".isEmpty()) {
                        this.needsActivation = true;
                    }
                }

                return result;
            }
        },
        /**
         * Active when the subscription allows anti-virus but the feature is turned off, or,
         * failing that, when the cached INFECTION_STATUS flag is set.
         */
        ANTIVIRUS {
            @Override
            final void performAction(HomeFragment homeFragment) {
                homeFragment.mainActivity.pageNavigator.navigateTo(PageType.ANTI_VIRUS);
            }
            @Override
            final boolean isActive(HomeFragment homeFragment) {
                boolean result = false;

                FragmentActivity parent = homeFragment.getActivity();
                SecureStore settings = ApplicationSettings.loadCache();

                if (SubscriptionLevel.getCurrent().isEnabledFor(parent, ProtectionFeature.ANTI_VIRUS)
                        && !ProtectionFeature.ANTI_VIRUS.isEnabled(parent)) {
                    result = true;
                    showDeviceStatus(homeFragment, DeviceStatus.YELLOW, "Some services are turned off");
                } else if (settings.getBoolean(ApplicationSettings.Key.INFECTION_STATUS)) {
                    result = true;
                    showDeviceStatus(homeFragment, DeviceStatus.YELLOW, "Problems detected");

                    InfectionMonitor monitor = ProtectionManager.getInstance().infectionMonitor;
                    // The flag can be set while the monitor counts zero infected and zero risky
                    // items; in that case notification -27 is shown from here.
                    boolean hasInfections = monitor.infectedCount + monitor.riskCount > 0;
                    if (!hasInfections) {
                        NotificationHelper nh = new NotificationHelper(parent);
                        nh.showNotification(-27);
                    }
                }

                return result;
            }
        },
        /**
         * Active only when the subscription allows browsing protection but both browsing
         * protection and parental control are off; either one being on keeps the card from
         * warning.
         */
        SAFE_BROWSER {
            @Override
            final void performAction(HomeFragment homeFragment) {
                homeFragment.mainActivity.pageNavigator.navigateTo(PageType.SAFE_BROWSER);
            }
            @Override
            final boolean isActive(HomeFragment homeFragment) {
                boolean result = false;

                FragmentActivity parent = homeFragment.getActivity();

                if (SubscriptionLevel.getCurrent().isEnabledFor(parent, ProtectionFeature.BROWSING_PROTECTION)
                        && !ProtectionFeature.BROWSING_PROTECTION.isEnabled(parent)
                        && !ProtectionFeature.PARENTAL_CONTROL.isEnabled(parent)) {
                    result = true;
                    showDeviceStatus(homeFragment, DeviceStatus.YELLOW, "Some services are turned off");
                }

                return result;
            }
        },
        /**
         * Last in the list, it paints the green protected state but returns false. When the loop
         * reaches it, currentStatusHandler stays null and a card click does nothing; it also keeps
         * the empty default performAction.
         */
        NORMAL {
            @Override
            final boolean isActive(HomeFragment homeFragment) {
                boolean result = false;

                homeFragment.getActivity();

                showDeviceStatus(homeFragment, DeviceStatus.GREEN, "Your device is protected");

                return result;
            }
        },
        ;

        /**
         * The default click action does nothing; EXPIRED, ANTIVIRUS and SAFE_BROWSER override it.
         */
        void performAction(HomeFragment homeFragment) { }
        /**
         * Returns true to claim the card. Implementations paint the card only in the cases they
         * claim, except NORMAL, which paints it unconditionally.
         */
        abstract boolean isActive(HomeFragment homeFragment);

    }

    /**
     * Severity levels that showDeviceStatus maps to the negative, mild and positive status icons.
     */
    enum DeviceStatus {
        GREEN,
        YELLOW,
        RED
    }

    private final String tag = "HomeFragment";

    private Button upgradeButton;
    /**
     * When true, the profile and navigation sections are hidden, the banner shows the upgrade text
     * and the upgrade button opens the sidegrade promo; the constructor sets it to false.
     */
    private boolean showUpgrade;

    private SwipeRefreshLayout swipeRefreshLayout;

    private View statusCardView;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView lastUpdateText;

    private LinearLayout profileHeaderLayout;
    private LinearLayout profileDetailsLayout;
    private ImageView profileArrowImage;

    private TextView subscriptionStatusText;

    /**
     * Assigned in onAttach from the host activity and used for page navigation, the grid manager
     * and toasts.
     */
    MainActivity mainActivity;
    /**
     * Filled in onAttach in the priority order EXPIRED, ANTIVIRUS, SAFE_BROWSER, NORMAL;
     * updateSubscriptionStatus stops at the first active entry.
     */
    private List<DeviceStatusHandler> statusHandlers;
    /**
     * Holds the handler whose isActive returned true on the last status pass, or null when none
     * did; status card clicks go to it.
     */
    private DeviceStatusHandler currentStatusHandler;

    private NavigationGridManager navigationGridManager;

    /**
     * A single instance, so onPause can remove the same object that onResume added.
     */
    private final AntiTheftSettingsChangedListener antiTheftListener = new AntiTheftSettingsChangedListener();

    public HomeFragment() {
        AppEnvironment.getInstance();
        showUpgrade = false;
    }

    @Override
    protected final String getKeyPrefix() {
        return this.tag;
    }

    /**
     * Application-setting changes arrive here. The four feature-related keys queue
     * UPDATE_FEATURES, LAST_UPDATE_DATE queues UPDATE_LAST_UPDATE, and other keys are ignored; the
     * refresh then runs later in handleMessage instead of inside the settings callback.
     */
    @Override
    public final void onValue(final Object key) {
        switch ((ApplicationSettings.Key) key) {
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case ENABLE_BROWSING_PROTECTION:
            case INFECTION_STATUS:
            case SAFE_ACTIVATION_CODE:
                handler.sendEmptyMessage(UPDATE_FEATURES);
                break;
            case LAST_UPDATE_DATE:
                handler.sendEmptyMessage(UPDATE_LAST_UPDATE);
                break;
        }
    }
    @Override
    public final String getTrackableName() {
        return "home";
    }

    /**
     * Any licence or service change queues UPDATE_ALL, which re-evaluates the status card and also
     * rebuilds the navigation grid.
     */
    @Override
    public final void onStatusChanged(ServiceState serviceState, LicenceInfo licenseStatus) {
        handler.sendEmptyMessage(UPDATE_ALL);
    }

    /**
     * Message codes dispatched by handleMessage; any other code falls through to the base class.
     */
    private final static int UPDATE_FEATURES = 39;
    private final static int UPDATE_LAST_UPDATE = 40;
    private final static int UPDATE_ALL = 41;
    private final static int UPDATE_RESULT_MESSAGE = 42;

    // Update result value meaning that no result is pending
    private final static int NO_PENDING_UPDATE_RESULT = 142;

    /**
     * Bundle key under which updateResultCode is saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private final String updateResultKey = "homefragment.update_result";
    /**
     * Holds the last result from the update activity, or NO_PENDING_UPDATE_RESULT (142) when
     * nothing awaits display; createDialog reads it to build the error dialog.
     */
    private int updateResultCode = NO_PENDING_UPDATE_RESULT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_view, container, false);
        UiHelper.readTag(view);

        statusCardView = view.findViewById(R.id.home_status_card_container);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Restores the pending update result after recreation, so a reopened error dialog still
        // has its code; Bundle.getInt returns 0 if the key is absent.
        if (savedInstanceState != null) {
            updateResultCode = savedInstanceState.getInt(updateResultKey);
        }

        final View mainContainer = view.findViewById(R.id.home_layout_main_container);
        final HomeFragment fragment = this;
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();
        // The main container's height depends on the card's measured height, which is known only
        // after layout, so it is set in a one-shot global layout listener.
        statusCardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // If the fragment is detached, the listener stays registered and tries again on a
                // later layout pass.
                if (fragment.getActivity() != null && fragment.isAdded()) {
                    fragment.statusCardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Resources resources = fragment.getResources();
                    int statusCardTopMargin = resources.getDimensionPixelSize(R.dimen.home_card_margin_top);
                    int statusCardBottomMargin = resources.getDimensionPixelSize(R.dimen.home_card_margin_bottom);

                    // For example, margins of 16 and 24 px around a card measured at 200 px give a
                    // container height of 240 px.
                    layoutParams.height = statusCardTopMargin + fragment.statusCardView.getMeasuredHeight() + statusCardBottomMargin;
                    mainContainer.setLayoutParams(layoutParams);
                }
            }

        });

        statusIcon = (ImageView) view.findViewById(R.id.home_status_icon);
        statusText = (TextView) view.findViewById(R.id.home_status_text);
        statusCardView.setOnClickListener(this);

        upgradeButton = (Button) view.findViewById(R.id.home_upgrade);
        upgradeButton.setOnClickListener(this);

        subscriptionStatusText = (TextView) view.findViewById(R.id.home_banner_status_text);

        lastUpdateText = (TextView) view.findViewById(R.id.last_update_text);

        ViewGroup gridContainer = (ViewGroup) view.findViewById(R.id.navigation_grid);
        // Depends on mainActivity being set in onAttach, which the fragment lifecycle runs before
        // onCreateView.
        PageNavigator pageNavigator = mainActivity.pageNavigator;
        navigationGridManager = new NavigationGridManager(mainActivity, pageNavigator, gridContainer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ImageView imageView;
            imageView = (ImageView) view.findViewById(R.id.home_border1);
            imageView.setAdjustViewBounds(false);

            imageView = (ImageView) view.findViewById(R.id.home_status_icon);
            imageView.setAdjustViewBounds(false);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) activity;

        // This order sets the status card's priority: an expired subscription outranks a disabled
        // anti-virus, which outranks disabled browsing protection.
        statusHandlers = new ArrayList<>();
        statusHandlers.add(DeviceStatusHandler.EXPIRED);
        statusHandlers.add(DeviceStatusHandler.ANTIVIRUS);
        statusHandlers.add(DeviceStatusHandler.SAFE_BROWSER);
        statusHandlers.add(DeviceStatusHandler.NORMAL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending update result so its error dialog can be rebuilt after recreation.
        outState.putInt(updateResultKey, updateResultCode);
    }

    /**
     * Request code matched in onActivityResult; onRefresh and the software-update intent in
     * onResume both launch UpdateHelperActivity with it.
     */
    private final static int UPDATE_REQUEST_CODE = 87;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == UPDATE_REQUEST_CODE) {
            // Stops the swipe spinner started by onRefresh.
            swipeRefreshLayout.setRefreshing(false);
            updateResultCode = resultCode;
            // The result code travels in the message's arg2, and the field keeps a copy for the
            // error dialog.
            Message msg = handler.obtainMessage(UPDATE_RESULT_MESSAGE, requestCode, resultCode);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are added on every resume and removed in onPause, so change notifications
        // arrive only while the fragment is resumed.
        ApplicationSettings.loadCache().addListener(this);
        AntiTheftController.getInstance().getSettings().addListener(antiTheftListener);
        LicenseManager.getInstance().addListener(this);

        FeatureViewTitleTextSizeSetter.applyStatusTextSize(statusText);

        updateSubscriptionStatus();
        updateLastUpdateText();

        View view = getView();
        SecureStore prefs = ApplicationSettings.loadCache();
        boolean isAdult = prefs.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) == false;
        // There are three layouts. With showUpgrade, both sections are hidden. An adult signed in
        // to digital parenting, or a child signed in to remote app control, sees the profile
        // section; everyone else sees the navigation section.
        if (showUpgrade) {
            view.findViewById(R.id.home_profile_holder).setVisibility(View.GONE);
            view.findViewById(R.id.home_navigation_holder).setVisibility(View.GONE);
            view.findViewById(R.id.home_profile_section).setVisibility(View.GONE);
        } else if ((isAdult && ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING))
                || (!isAdult && prefs.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL))) {
            // Views are looked up and click listeners attached only on the first resume that shows
            // the profile; onClick checks these fields for null before using them.
            if (profileHeaderLayout == null) {
                profileHeaderLayout = (LinearLayout) view.findViewById(R.id.home_profile_holder);
                profileHeaderLayout.setOnClickListener(this);
            }
            if (profileDetailsLayout == null) {
                profileDetailsLayout = (LinearLayout) view.findViewById(R.id.home_profile_detail_holder);
                profileDetailsLayout.setOnClickListener(this);
            }
            if (profileArrowImage == null) {
                profileArrowImage = (ImageView) view.findViewById(R.id.home_profile_arrow_down);
            }
            view.findViewById(R.id.home_profile_holder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.home_navigation_holder).setVisibility(View.GONE);
            view.findViewById(R.id.home_profile_section).setVisibility(View.VISIBLE);

            String profileName = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_PROFILE_NAME);
            LayerDrawable profileDrawable;
            if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
                profileDrawable = UiHelper.createLayerDrawable(getResources(), R.drawable.child_bg, R.drawable.child);
                // An empty or missing profile name falls back to Child or Adult, depending on the
                // profile type.
                if (TextUtils.isEmpty(profileName)) {
                    getResources();
                    profileName = "Child";
                }
            } else {
                profileDrawable = UiHelper.createLayerDrawable(getResources(), R.drawable.adult_bg, R.drawable.adult);
                if (TextUtils.isEmpty(profileName)) {
                    getResources();
                    profileName = "Adult";
                }
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.home_profile);
            imageView.setImageDrawable(profileDrawable);
            TextView textView = (TextView) view.findViewById(R.id.home_profile_name);
            textView.setText(profileName);
        } else {
            view.findViewById(R.id.home_profile_holder).setVisibility(View.GONE);
            view.findViewById(R.id.home_navigation_holder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.home_profile_section).setVisibility(View.GONE);
        }
        // Runs on every resume, so the anti-virus grid item and its progress bar match the current
        // state.
        refreshAntiVirusProgress();

        Intent intent = getActivity().getIntent();
        // The extra is removed and the intent written back before launching, so the next resume
        // does not start the software update again.
        if (intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false)) {
            intent.removeExtra("intent_UpdaterParameterIsSWUpdate");
            getActivity().setIntent(intent);
            Intent innerIntent = new Intent(this.mainActivity, UpdateHelperActivity.class);
            innerIntent.putExtra("updatehelper.subscription_force_fullscreen", false);
            startActivityForResult(innerIntent, UPDATE_REQUEST_CODE);
        }
    }

    /**
     * Rebuilds the navigation grid, finds the anti-virus item by its tag (GRID_ITEM_TAG_ plus the
     * PageType name) and hands its progress bar to the shared scan progress handler. Nothing is
     * wired when the grid manager does not exist yet or the item is absent.
     */
    private void refreshAntiVirusProgress() {
        if (navigationGridManager != null) {
            navigationGridManager.rebuildGrid();
            View itemView = navigationGridManager.gridContainer == null ? null : (GridItemView) navigationGridManager.gridContainer.findViewWithTag("GRID_ITEM_TAG_" + PageType.ANTI_VIRUS.toString());
            if (itemView != null) {
                ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.page_content_item_progress);
                progressBar.setProgressDrawable(new ScanProgressDrawable(getResources()));

                ScanProgressHandler scanProgressHandler = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
                // A weak reference lets the shared handler drive this bar without keeping the view
                // alive once it is gone.
                scanProgressHandler.secondaryProgressBar = new WeakReference<>(progressBar);
                scanProgressHandler.refresh();
            }
        }
    }

    @Override
    public void onPause() {
        // Removes the same three listeners that onResume registered.
        LicenseManager.getInstance().removeListener(this);
        ApplicationSettings.loadCache().removeListener(this);
        AntiTheftController.getInstance().getSettings().removeListener(antiTheftListener);

        ScanProgressHandler scanProgressHandler = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
        // Detaches this fragment's progress bar by pointing the handler at an empty reference
        // before calling refresh.
        scanProgressHandler.secondaryProgressBar = new WeakReference<>(null);
        scanProgressHandler.refresh();

        super.onPause();
    }

    private void updateSubscriptionStatus() {
        // Returns early when detached, because the checks below need the activity.
        if (getActivity() == null) { return; }

        if (subscriptionStatusText != null) {
            SubscriptionStatusInfoProvider ssip = new SubscriptionStatusInfoProvider(getActivity(),
                    SubscriptionStatusInfoProvider.SubscriptionStatusClient.HOME_VIEW);
            subscriptionStatusText.setText(ssip.message);
            subscriptionStatusText.setCompoundDrawablesWithIntrinsicBounds(ssip.iconResId, 0, 0, 0);
        }

        // Updates the banner first, then picks the status card.
        updateSubscriptionBanner();

        // Cleared first, so a pass in which no handler claims the card leaves no stale click
        // action.
        currentStatusHandler = null;
        for (int i = 0; i < statusHandlers.size(); i++) {
            // The loop returns on the first match, so lower-priority handlers never run and cannot
            // overwrite the card; for example, an expired licence with anti-virus off shows only
            // the expired text.
            if (statusHandlers.get(i).isActive(this)) {
                currentStatusHandler = statusHandlers.get(i);
                return;
            }
        }
    }

    private void updateSubscriptionBanner() {
        AppEnvironment.getInstance();
        View banner = this.getActivity().findViewById(R.id.home_banner_holder);
        TextView bannerText = (TextView) this.getView().findViewById(R.id.home_banner_text);

        boolean hide = false;
        if (showUpgrade) {
            bannerText.setText(getString(R.string.FS_product_name, "Acme Device Security Software"));
            banner.setVisibility(View.VISIBLE);
            upgradeButton.setText("Upgrade");
        } else if (!"https://dss.acme.example/".isEmpty()
                && !TextUtils.isEmpty("https://dss.acme.example/")) {
            // With no custom endpoint and no activation code, the device security banner is shown,
            // and a custom endpoint shows the same banner. Only an activation code without a
            // custom endpoint reaches the Family Rules branch.
            if (!(AppEnvironment.hasCustomEndpoint() || !TextUtils.isEmpty(ApplicationSettings
                    .loadCache().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)))) {
                bannerText.setText(getString(R.string.device_security_product_name, "Device Security Software"));
                banner.setVisibility(View.VISIBLE);
            } else if (AppEnvironment.hasCustomEndpoint()) {
                bannerText.setText(getString(R.string.device_security_product_name, "Device Security Software"));
                banner.setVisibility(View.VISIBLE);
            } else {
                CcrManager ccrManager = new CcrManager();
                SecureStore prefs = ApplicationSettings.loadCache();
                // The promotion is hidden when CCR is configured and the user has signed in to
                // digital parenting, either as an adult or as a child who also signed in to remote
                // app control.
                if (ccrManager.configured) {
                    AppEnvironment.getInstance();
                    // No Family Rules promotion once the matching sign-in has been done
                    if ("https://%1$s.gateway.acme.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()
                            || prefs.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                            && (!prefs.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
                            || prefs.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL))) {
                        hide = true;
                    }
                }
                if (!hide) {
                    bannerText.setText("Learn more about Family Rules.");
                    banner.setVisibility(View.VISIBLE);
                }
            }
        } else {
            hide = true;
        }

        // Applied last, so every branch that sets hide ends with the banner gone.
        if (hide) {
            banner.setVisibility(View.GONE);
        }
    }

    private void updateLastUpdateText() {
        if (lastUpdateText != null) {
            Date lastUpdateTime = ApplicationSettings.loadCache().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
            // A null date and the epoch value both mean no check has run; this shows "Last update
            // check: Never" with the problem icon.
            boolean updateCheckForFirstTime = lastUpdateTime == null
                    || ApplicationSettings.epoch.equals(lastUpdateTime);
            String lastUpdateString;
            if (updateCheckForFirstTime) {
                lastUpdateString = String.format("%s: %s", "Last update check", "Never");
                lastUpdateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_device_status_problem, 0, 0, 0);
            } else {
                // Formatted in the default locale's date style, showing the date without the time.
                String updateTime = DateFormat.getDateInstance().format(lastUpdateTime);
                lastUpdateString = String.format("%s: %s", "Last update check", updateTime);
                lastUpdateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_device_status_ok, 0, 0, 0);
            }

            lastUpdateText.setText(lastUpdateString);
        }
    }

    // From View.OnClickListener
    @Override
    public void onClick(View view) {
        // Branches compare view ids, so each clickable view needs a distinct id in the layout.
        if (view.getId() == upgradeButton.getId()) {
            if (showUpgrade) {
                Intent intent = new Intent(getContext(), SidegradePromoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                checkSafeLoginPrompt();
            }
        } else if (view.getId() == statusCardView.getId()) {
            // Does nothing when the last status pass found no active handler, as happens when
            // NORMAL is reached.
            if (currentStatusHandler != null) {
                currentStatusHandler.performAction(this);
            }
        } else if (profileArrowImage != null && profileHeaderLayout != null && profileDetailsLayout != null
                && view.getId() == profileHeaderLayout.getId()) {
            // Toggles the details panel; the arrow is rotated to 270 degrees while the panel is
            // open and to 90 while it is closed.
            if (profileDetailsLayout.isShown()) {
                profileDetailsLayout.setVisibility(View.GONE);
                profileArrowImage.setRotation(90);
            } else {
                profileDetailsLayout.setVisibility(View.VISIBLE);
                profileArrowImage.setRotation(270);
            }
        } else if (profileDetailsLayout != null && view.getId() == profileDetailsLayout.getId()) {
            // The header's click path collapses the open details before the user switch starts.
            profileHeaderLayout.performClick();
            DeviceActions.startSwitchUser(getContext());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE_FEATURES:
                updateSubscriptionStatus();
                return true;
            case UPDATE_LAST_UPDATE:
                updateLastUpdateText();
                return true;
            case UPDATE_ALL:
                updateSubscriptionStatus();
                refreshAntiVirusProgress();
                return true;
            case UPDATE_RESULT_MESSAGE:
                // arg2 holds the activity result code set in onActivityResult.
                int updateResult = msg.arg2;

                switch (updateResult) {
                    // These results show nothing.
                    case 0:
                    case 11:
                    case 12:
                    case 13:
                        break;
                    // -1 and 1 count as success: they show the automatic-updates toast and track a
                    // successful manual update.
                    case -1:
                    case 1:
                        UiHelper.showSubscriptionToast(getActivity(), R.string.automatic_updates_enabled_toast);
                        TrackingHelper.getInstance().track(6, "manual", Boolean.TRUE);
                        break;
                    case 10:
                        Toast.makeText(mainActivity, "Update in progress. Please wait\u2026", Toast.LENGTH_LONG).show();
                        break;
                    // Any other code opens the updates.update_error dialog, which createDialog
                    // builds from updateResultCode, and tracks a failed manual update.
                    default:
                        showDialog("updates.update_error");
                        TrackingHelper.getInstance().track(6, "manual", Boolean.FALSE);
                        break;
                }

                // Nullify update result if no dialog is shown.
                // However, if dialog is opened, it would manage update result.
                if (this.currentDialogTag == null) {
                    // While a dialog is open the code is kept until onDialogResult clears it, so
                    // the dialog can still be rebuilt from it.
                    updateResultCode = NO_PENDING_UPDATE_RESULT;
                }
                return true;
            default:
                return super.handleMessage(msg);

        }

    }

    /**
     * Swipe-to-refresh launches the update activity for a result, then refreshes remote settings,
     * logs a debug event and re-registers the push id; onActivityResult stops the spinner.
     */
    @Override
    public final void onRefresh() {
        Intent intent = new Intent(this.mainActivity, UpdateHelperActivity.class);
        intent.putExtra("updatehelper.subscription_force_fullscreen", false);
        startActivityForResult(intent, HomeFragment.UPDATE_REQUEST_CODE);
        CosmosManager.getInstance();
        CosmosManager.retrieveSettings(false);
        TrackingHelper.getInstance().trackDebug(68, Boolean.FALSE, "manual update");
        CosmosManager.registerPushId();
    }

    @Override
    protected final String createDialog(String tag) {
        if ("updates.update_error".equals(tag)) {
            // Builds the error dialog from the stored result code, so the code must still be set
            // whenever the dialog is created or recreated.
            return UiHelper.showErrorDialog(updateResultCode, this, mainActivity, "updates.update_error");
        }

        return super.createDialog(tag);
    }

    @Override
    public final void onDialogResult(int resultCode, String dialogTag) {
        super.onDialogResult(resultCode, dialogTag);

        if ("updates.update_error".equals(dialogTag)) {
            // Closing the error dialog clears the pending result.
            updateResultCode = NO_PENDING_UPDATE_RESULT;
        }
    }

    /**
     * Sets icon and text together; each DeviceStatus level has its own icon, and the text is shown
     * as passed.
     */
    private static void showDeviceStatus(HomeFragment fragment, DeviceStatus status, String text) {
        if (status == DeviceStatus.RED) {
            fragment.statusIcon.setImageResource(R.drawable.ic_status_negative);
            fragment.statusText.setText(text);
        } else if (status == DeviceStatus.YELLOW) {
            fragment.statusIcon.setImageResource(R.drawable.ic_status_mild);
            fragment.statusText.setText(text);
        } else if (status == DeviceStatus.GREEN) {
            fragment.statusIcon.setImageResource(R.drawable.ic_status_positive);
            fragment.statusText.setText(text);
        }
    }

}
