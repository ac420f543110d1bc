package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.engine.ApplicationStartupDialogType;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.push.PushMessageProcessor;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.PushNotificationDialog;
import com.telteno.ms.ui.dialogs.RateAndReviewRequestDialogFragment;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.NavigationMenuManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.core.AntiTheftController;
import app.core.AppEnvironment;
import app.core.BillingFragment;
import app.core.DeviceAdminHelper;
import app.core.DeviceInfo;
import app.core.ExploitationProtectionController;
import app.core.FeatureSettings;
import app.core.BillingClient;
import app.core.LicenceInfo;
import app.core.LicenseManager;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ReceiverSlot;
import app.core.ValueCallback;
import app.core.SystemInfoHelper;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.MissingResourceException;


/**
 * Main component class of the application.
 */
public class MainActivity extends TrackableActivity implements LicenseManager.StateListener, ValueCallback,
        Handler.Callback, IabActivityHelper.IIabWrapper {

    // Keys used when storing instance state in order to recreate the UI on configuration changes
    private final String currentPageKey = "cur_page";
    private final String fragmentArgumentsKey = "fragment_arguments";
    public PageNavigator pageNavigator;
    Bundle fragmentArguments = null;
    Handler uiHandler;
    private String currentLanguage;
    private boolean paused = true;
    // Indicates a pending reload of the current page
    private boolean fragmentReloadPending;
    private IPageNavigator.PageType pendingPageType = null;
    private ActionBarDrawerToggle drawerToggle;
    private final IabActivityHelper iabHelper = new IabActivityHelper();
    private boolean startupDialogPending = false;
    private final AntiTheftSettingsChangedListener antiTheftListener = new AntiTheftSettingsChangedListener();
    private final ParentalControlSettingsChangedListener parentalControlListener = new ParentalControlSettingsChangedListener();
    // used to process push messages when this Activity is in foreground
    private final PushMessageProcessor pushMessageProcessor;
    private final BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    /**
     * Temporary storage of an intent that was caught by the controller activity.
     * This is only used when an intent pointing to the update helper should be forwarded to that activity.
     */
    private Intent updateHelperIntent = null;
    private final String logTag = "MainActivity";

    public MainActivity() {
        // build a processor PushMessageProcessor to handle the notifications received when this Activity is in foreground
        // it adds the push notification to the handler's queue so that it gets shown in the UI thread
        final MainActivity activity = this;
        this.pushMessageProcessor = new PushMessageProcessor() {
            @Override
            public final boolean process(Bundle data) {
                try {
                    PushNotificationMessage pushMessage = buildMessage(data);
                    // The dialog is built in handleMessage on the UI thread via message 7011. The
                    // processor is registered in onResume and unregistered in onPause, so it only
                    // posts while this activity is in the foreground.
                    Message message = activity.uiHandler.obtainMessage(7011, pushMessage);
                    activity.uiHandler.sendMessage(message);
                } catch (URISyntaxException e) {
                    // the push message is ignored
                }
                // true is returned even when parsing fails, so a malformed message counts as
                // consumed and is dropped.
                return true;
            }
        };
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the connectivity action is acted on. Message 7004 swaps the anti-virus
                // fragment and refreshes its badge.
                if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                    activity.uiHandler.sendEmptyMessage(7004);
                }
            }
        };
    }

    /**
     * React to application settings changes
     * Based on the name of the key reported by the system, send an appropriate message
     * in order to update the UI
     *
     * @param argument Expecting an ApplicationSettings.Key enum
     */
    @Override
    public final void onValue(Object argument) {
        // The argument must be an ApplicationSettings.Key, or this cast throws. Keys not listed
        // are ignored.
        final ApplicationSettings.Key key = (ApplicationSettings.Key) argument;
        switch (key) {
            case INFECTION_STATUS:
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case ENABLE_BROWSING_PROTECTION:
            case AV_DATA_USAGE:
                uiHandler.sendEmptyMessage(7000);
                break;
            case FCM_CLIENT_ID:
                uiHandler.sendEmptyMessage(7010);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a redirect this returns before uiHandler and pageNavigator exist. That is why
        // onPostResume, onPause and onDestroy check them for null.
        if (UiHelper.routeToStartScreen(this) || UiHelper.showBackgroundRestrictionWarning(this)) {
            return;
        }

        // including the Activity as callback to the handler to make it available to process UI messages
        uiHandler = new Handler(this);
        UiHelper.lockOrientationIfSmallScreen(this);
        // Set the UI layout
        setContentView(R.layout.activity_main);

        // build the menu that enlists the available features or optional panels
        pageNavigator = new PageNavigator(this);

        /*
         * Check if there is a previous state available
         * If so, take the cached arguments and resume
         */
        IPageNavigator.PageType navigateToPage;
        // The page is restored by ordinal. Reordering PageType would map a saved state to a
        // different page, and a missing key reads as 0.
        if (savedInstanceState != null) {
            // Resuming app after config change
            this.fragmentArguments = savedInstanceState.getBundle(this.fragmentArgumentsKey);
            // Load the current page
            navigateToPage = IPageNavigator.PageType.values()[savedInstanceState.getInt(this.currentPageKey)];
        } else {
            // Starting app for the first time, get the current page from the intent
            this.fragmentArguments = new Bundle();
            // Parse the intent, get the required page or popup menu
            navigateToPage = resolvePageType(getIntent());
            // Add the drawer navigation fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.navigation_drawer_container, new NavigationMenuManager());
            transaction.commit();
        }

        // The result of this call is discarded.
        ProtectionManager.getInstance().getScanStateHandler().isScanning();
        if (navigateToPage != null) {
            // navigate to page
            pageNavigator.navigateTo(navigateToPage);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The layout used in horizontal mode has no drawer, so the toggle exists only when this
        // view is found. The else branch adjusts the action bar instead.
        if (drawerLayout != null) {
            // Set up the drawer toggle only if there is a drawer
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                    R.string.drawer_open, R.string.drawer_close);
            drawerLayout.setDrawerListener(drawerToggle);
            // Sync the drawer indicator with the drawer state
            drawerToggle.syncState();
        } else {
            // fallback for horizontal mode
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // With a mask of DISPLAY_SHOW_HOME and value 0, only the show-home option is
                // cleared; the other display options stay.
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Interprets incoming intents in order to load the correct page/menu
     *
     * @param intent Incoming intent
     * @return requested page type or null if no page change required
     */
    private IPageNavigator.PageType resolvePageType(Intent intent) {
        IPageNavigator.PageType resolved = null;
        // A relaunch from the recent-tasks list carries the same extras as the original launch.
        // Ignoring it here keeps an old action such as a scan or purchase redirect from running
        // again. The flag is a positive single bit, so "> 0" is a valid bit test.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            // App launched from the recent tasks, no specific action needed.
            resolved = null;
        } else {
            if (intent.getParcelableExtra("intent_track_push_notification_tap") != null) {
                PushNotificationMessage messageForTracking = (PushNotificationMessage) intent.getParcelableExtra("intent_track_push_notification_tap");
                TrackingHelper trackingHelper = TrackingHelper.getInstance();
                trackingHelper.track(44, messageForTracking.type, messageForTracking.buttonUrl, messageForTracking.campaignId);
                intent.removeExtra("intent_track_push_notification_tap");
            }

            // An in-range "pagetype" extra takes precedence. The boolean extras below are only
            // looked at when it yields no page.
            resolved = resolvePageFromExtra(intent);
            if (resolved == null) {
                // This is reset on every resolved intent. Only the push, started-by-user and
                // statistics branches set it again, so a stale request from an earlier intent is
                // dropped.
                startupDialogPending = false;
                boolean showAntiVirusPage = (intent.getBooleanExtra("intent_scanning_ongoing", false) ||
                        intent.getBooleanExtra("intent_show_infections", false));
                // The chain is first-match: an intent with several flags only gets the first
                // listed action. Only "intent_scanning_ongoing" is removed here, so
                // "intent_show_infections" still routes to the anti-virus page if the intent is
                // resolved again.
                if (showAntiVirusPage) {
                    // Show Antivirus page in case there are infections or scanning has been started.
                    resolved = IPageNavigator.PageType.ANTI_VIRUS;
                    intent.removeExtra("intent_scanning_ongoing");
                } else {
                    // Proceed if not an antivirus evoked intent
                    if (intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false)) {
                        // Show Home page after a software update.
                        resolved = IPageNavigator.PageType.HOME;
                    } else if (intent.getBooleanExtra("intent_start_scanning", false)) {
                        final ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
                        intent.removeExtra("intent_start_scanning");
                        ProtectionFeature feature = ProtectionFeature.ANTI_VIRUS;
                        Context appContext = getApplicationContext();
                        // Start scanning if not in progress.
                        if (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(appContext, feature) && !scanStateHandler.hasActiveScan()) {
                            scanStateHandler.handler.sendEmptyMessage(501);
                        }
                    } else if (intent.getBooleanExtra("intent_show_upgrade_view", false)) {
                        // Show the subscription page only if the licence allows it.
                        LicenseManager licensemgr = LicenseManager.getInstance();
                        LicenceInfo lic_info = licensemgr.buildStatusInfo();
                        AppEnvironment.getInstance();
                        // A usable licence sends the user to the subscribe page; any other state
                        // falls back to home. The extra is removed in both cases.
                        boolean license_usable = AppEnvironment.isLicenceUsable(lic_info, licensemgr.getEffectiveState());
                        if (license_usable) {
                            // Subscribe page.
                            resolved = IPageNavigator.PageType.SUBSCRIBE;
                        } else {
                            // Home page.
                            resolved = IPageNavigator.PageType.HOME;
                        }
                        intent.removeExtra("intent_show_upgrade_view");
                    } else if (intent.getBooleanExtra("intent_show_push_dialog", false)) {
                        // Show the push dialog now if the Activity is resumed, otherwise after resuming
                        if (!this.paused) {
                            this.showPushDialogFromIntent();
                        } else {
                            // We don't show the dialog now, set a pending message that will be handled in onPostResume
                            ApplicationStartupDialogTypeProvider.setPushNotificationPending(true);
                            startupDialogPending = true;
                        }
                    } else if (intent.getBooleanExtra("intent_show_finder", false)) {
                        resolved = IPageNavigator.PageType.FINDER;
                    } else if (intent.getBooleanExtra("intent_show_home", false)) {
                        resolved = IPageNavigator.PageType.HOME;
                    } else if (intent.getBooleanExtra("intent_show_pc", false)) {
                        resolved = IPageNavigator.PageType.PARENTAL_CONTROL;
                    } else if (intent.getBooleanExtra("intent_purchase_error", false)) {
                        resolved = IPageNavigator.PageType.SUBSCRIBE;
                    } else if (intent.getBooleanExtra("intent_purchase_success", false)) {
                        resolved = IPageNavigator.PageType.SUBSCRIBE;
                        // Message 7005 opens UpdateHelperActivity with dialog code 3 after the
                        // subscribe page is chosen.
                        uiHandler.sendEmptyMessage(7005);
                    } else if (intent.getBooleanExtra("intent_forward_to_update_helper", false)) {
                        // Intent is forwarded to the UpdateHelper activity, it is stored in order
                        // to dispatch it when the handler processes the message
                        intent.removeExtra("intent_forward_to_update_helper");
                        // The clone is retargeted at UpdateHelperActivity and held until message
                        // 7006 runs. The forward flag was removed first, so the copy does not
                        // carry it.
                        updateHelperIntent = (Intent) intent.clone();
                        updateHelperIntent.setClass(this, UpdateHelperActivity.class);
                        uiHandler.sendEmptyMessage(7006);
                    } else if (intent.getBooleanExtra("intent_show_sb", false)) {
                        resolved = IPageNavigator.PageType.SAFE_BROWSER;
                    } else if (intent.getBooleanExtra("intent_app_started_by_user", false)) {
                        // User selected the application icon.
                        intent.removeExtra("intent_app_started_by_user");
                        // need to show application startup dialog
                        this.startupDialogPending = true;
                    } else if (intent.getBooleanExtra("intent_show_stats", false)) {
                        // we need to display a statistics page
                        this.startupDialogPending = true;
                    }
                }
            }
            // The extras removed above only stay removed because the edited intent is stored here.
            // showPushDialogFromIntent and later resumes read it back through getIntent().
            setIntent(intent);
            // A page that is not visible when checked with false is replaced. It becomes SUBSCRIBE
            // only if it is visible when checked with true and SUBSCRIBE itself is visible with
            // false; otherwise it becomes HOME.
            if (resolved != null) {
                // A specific page was required, handle the scenario when the app has expired
                boolean resolvedIsValid = PageNavigator.isPageAvailable(this, resolved, false);
                if (!resolvedIsValid) {
                    if (PageNavigator.isPageAvailable(this, resolved, true) && PageNavigator.isPageAvailable(this, IPageNavigator.PageType.SUBSCRIBE, false)) {
                        // go to the subscribe page only if the requested page needed subscription and the subscription page can be shown
                        resolved = IPageNavigator.PageType.SUBSCRIBE;
                    } else { // otherwise navigate to home page
                        resolved = IPageNavigator.PageType.HOME;
                    }
                }
            }
        }
        return resolved;
    }

    /**
     * Resolve an intent to a page type
     *
     * @param intent The intent to parse
     * @return The page type to navigate to
     */
    private IPageNavigator.PageType resolvePageFromExtra(Intent intent) {
        IPageNavigator.PageType navigateTo = null;
        // Extract the extra identifier and check whether the value is in the range of IPageNavigator->PageType->Main pages
        int pageTypeOrdinal = intent.getIntExtra("pagetype", -1);
        // Only ordinals from HOME through SETTINGS are accepted. This depends on the declaration
        // order of PageType. The default -1, or any value outside the range, yields null.
        if (pageTypeOrdinal >= IPageNavigator.PageType.HOME.ordinal() &&
                pageTypeOrdinal <= IPageNavigator.PageType.SETTINGS.ordinal()) {
            // Map the ordinal to its matching PageType
            IPageNavigator.PageType pageType = IPageNavigator.PageType.values()[pageTypeOrdinal];
            // Some pages are opened on top of the home page
            if (pageType == IPageNavigator.PageType.SAFE_HOME) {
                // Reload the current page after resuming if the URL is set
                AppEnvironment.getInstance();
                fragmentReloadPending = !"https://dss.example/".isEmpty();
                navigateTo = IPageNavigator.PageType.HOME;
            } else if (pageType == IPageNavigator.PageType.STATISTICS) {
                navigateTo = IPageNavigator.PageType.HOME;
                boolean statVisibile = PageNavigator.isPageAvailable(this, IPageNavigator.PageType.STATISTICS, true);
                if (statVisibile) {
                    UiHelper.openProtectionStatistics();
                }
            } else if (pageType == IPageNavigator.PageType.UNINSTALL) {
                navigateTo = IPageNavigator.PageType.HOME;
            } else if (pageType == IPageNavigator.PageType.ABOUT) {
                navigateTo = IPageNavigator.PageType.HOME;
            } else if (pageType == IPageNavigator.PageType.YOUNITED) {
                navigateTo = IPageNavigator.PageType.HOME;
            } else if (pageType == IPageNavigator.PageType.SETTINGS) {
                navigateTo = IPageNavigator.PageType.HOME;
                boolean settingsVisible = PageNavigator.isPageAvailable(this, IPageNavigator.PageType.SETTINGS, false);
                if (settingsVisible) {
                    UiHelper.openSettings(this, false);
                }
            } else {
                // The other pages are shown directly
                navigateTo = pageType;
            }
        }
        return navigateTo;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // if new intent hold page to redirect then proceed with it, without any confirmation
        IPageNavigator.PageType pageType = resolvePageType(intent);
        if (pageType != null) {
            // While paused the page is only recorded, and g_ navigates to it and clears it.
            // onPause also overwrites this with the current page, so a page resolved while paused
            // wins only if it arrives after onPause.
            if (this.paused) {
                pendingPageType = pageType;
            } else {
                pageNavigator.navigateTo(pageType);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
        SystemInfoHelper.trackAppStandby(this, "onResume");
        // A finishing or redirected resume drops any pending startup dialog, so it is not shown on
        // a later resume. No listeners or receivers are registered on this path.
        if (this.isFinishing() || UiHelper.routeToStartScreen(this) || UiHelper.showBackgroundRestrictionWarning(this)) {
            // skip the setup when finishing or redirected
            this.startupDialogPending = false;
            return;
        }
        if (!UiHelper.requestStartupPermissions(this)) {
            ApplicationSettings appSettings = ApplicationSettings.loadCache();
            if (appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
                    appSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) &&
                    !ParentalControlSettings.getInstance().isParentalControlEnabled()) {
                Intent activation = new Intent(getApplicationContext(), DigitalParentingActivationActivity.class);
                // Request code 8000 is matched in onActivityResult, which may finish this activity
                // if parental control is still off.
                startActivityForResult(activation, 8000);
            }

            // Each listener and receiver registered here is removed in onPause. The two sets must
            // stay paired, or a listener leaks or is added twice on the next resume.
            appSettings.addListener(this);
            AntiTheftController.getInstance().getSettings().addListener(antiTheftListener);
            ExploitationProtectionController.ensureInitialized();
            ExploitationProtectionController.getParentalSettings().addListener(parentalControlListener);
            String iso3Lang;
            try {
                // getISO3Language throws MissingResourceException when no three-letter code
                // exists, and the empty string then stands for that language. A language change
                // clears the title text-size cache because the cached sizes were measured for the
                // old texts.
                iso3Lang = Locale.getDefault().getISO3Language();
            } catch (MissingResourceException e) {
                // consider the empty string as the language
                iso3Lang = "";
            }
            if (!iso3Lang.equals(this.currentLanguage)) {
                this.currentLanguage = iso3Lang;
                FeatureViewTitleTextSizeSetter.clearCache();
            }
            ProtectionManager.getInstance().registerFeatureReceiver(this, this.pushMessageProcessor, ReceiverSlot.PUSH_FOREGROUND);
            // The non-null filter records that the receiver is registered. onPause unregisters
            // only then, because redirected resumes skip this registration.
            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, connectivityFilter);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (uiHandler != null) {
            // refresh the page warning badges
            uiHandler.sendEmptyMessage(7000);
        }
        final ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
        // This is paired with setActivity(false, this) in onDestroy.
        scanStateHandler.setActivity(true, this);

        // show the pending startup dialog or page
        if (startupDialogPending) {
            // The flag is cleared before the dialog type is acted on, so a dialog or activity
            // started here is requested once per pending flag.
            startupDialogPending = false;
            ApplicationStartupDialogType dialogType = ApplicationStartupDialogTypeProvider.getStartupDialogType(this);
            switch (dialogType) {
                case Home:
                    pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
                    break;
                case Subscribe:
                    pageNavigator.navigateTo(IPageNavigator.PageType.SUBSCRIBE);
                    break;
                case SafeLoginRequired:
                    Intent safeLoginRequired = new Intent(this, SafeLoginRequiredActivity.class);
                    safeLoginRequired.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(safeLoginRequired);
                    break;
                case Statistics:
                    UiHelper.openProtectionStatistics();
                    break;
                case RateAndReviewRequest:
                    RateAndReviewRequestDialogFragment rate = new RateAndReviewRequestDialogFragment();
                    rate.showing = true;
                    rate.show(getSupportFragmentManager(), null);
                    break;
                case PushNotificationDialog:
                    showPushDialogFromIntent();
                    break;
                case SidegradePromoDialog:
                    Intent sidegradeIntent = new Intent(this, SidegradePromoActivity.class);
                    sidegradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sidegradeIntent);
                    break;
                case EulaUpdated:
                    Intent eulaIntent = new Intent(this, EulaUpdatedActivity.class);
                    eulaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(eulaIntent);
                    break;
            }
        }
        // This runs on every post-resume, so a pending-push flag set while paused lasts only until
        // the next resume.
        ApplicationStartupDialogTypeProvider.setPushNotificationPending(false);
    }

    @Override
    public final void onResumeFragments() {
        super.onResumeFragments();

        // navigate to the page requested while paused
        if (pendingPageType != null) {
            this.pageNavigator.navigateTo(pendingPageType);
            pendingPageType = null;
        }

        // a reload of the current page is pending
        if (this.fragmentReloadPending) {
            // The page is refreshed only when its fragment passes the check; either way the reload
            // request is dropped.
            Fragment currentFragment = pageNavigator.currentFragment;
            if (currentFragment != null) {
                if (currentFragment.isAdded()) {
                    UiHelper.refreshFeatureView(currentFragment);
                }
            }
            this.fragmentReloadPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Return to the main menu if we are on a different menu
        if (pageNavigator.currentPage != IPageNavigator.PageType.HOME) {
            pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
        } else {
            try {
                // An IllegalStateException from the default back handling is caught and discarded,
                // so the back press then does nothing.
                super.onBackPressed();
            } catch (IllegalStateException ex) {
                ex.getMessage();
            }
        }
    }

    @Override
    public void onPause() {
        this.paused = true;
        if (pageNavigator != null) {
            // Remember the current page for resuming
            pendingPageType = pageNavigator.currentPage;
        }
        ApplicationSettings.loadCache().removeListener((ValueCallback) this);
        AntiTheftController.getInstance().getSettings().removeListener(this.antiTheftListener);
        ExploitationProtectionController.ensureInitialized();
        ExploitationProtectionController.getParentalSettings().removeListener(this.parentalControlListener);
        ProtectionManager.getInstance().unregisterFeatureReceiver(this, ReceiverSlot.PUSH_FOREGROUND);
        if (connectivityFilter != null) {
            // unregisterReceiver throws for a receiver that is not registered, hence the guard on
            // the filter.
            unregisterReceiver(connectivityReceiver);
            connectivityFilter = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (uiHandler != null) {
            // Queued messages touch pageNavigator and start activities, so they must not run after
            // destroy.
            uiHandler.removeCallbacksAndMessages(null);
        }
        ProtectionManager.getInstance().getScanStateHandler().setActivity(false, this);
        super.onDestroy();
    }

    /**
     * Used for activity instance state preservation, used for application re-creation on config changes
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Hide the dialogs of the current feature view
        Fragment currentFragment = (pageNavigator != null) ? pageNavigator.currentFragment : null;
        // The dialogs of a BaseFeatureView are hidden before the state is saved, so they are not
        // restored with it.
        boolean isFragment = currentFragment != null && BaseFeatureView.class.isAssignableFrom(currentFragment.getClass());
        if (isFragment) {
            ((BaseFeatureView) currentFragment).hideDialogOnce();
        }

        super.onSaveInstanceState(outState);
        // Store the current page
        int pageTypeOrdinal = (pendingPageType == null) ? IPageNavigator.PageType.HOME.ordinal() : pendingPageType.ordinal();
        outState.putInt(currentPageKey, pageTypeOrdinal);
        // Store the fragment arguments
        outState.putBundle(fragmentArgumentsKey, fragmentArguments);
    }

    private void updateAntiVirusWarning() {
        boolean hasInfection = ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
        boolean scanOff = !ProtectionManager.getInstance().getScanStateHandler().hasActiveScan() &&
                ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.SCAN_STARTED);
        // The AV_DATA_USAGE setting compared with 1 is passed on as the argument of the network
        // check.
        boolean hasConnection = DeviceInfo.isNetworkConnected(this, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.AV_DATA_USAGE) != 1);
        // The badge is MEDIUM when anti-virus is off, an infection is recorded, a scan is marked
        // started but no scan is active, or the network check fails.
        final boolean warning = !ProtectionFeature.ANTI_VIRUS.isEnabled(this) || hasInfection || scanOff || !hasConnection;
        pageNavigator.setPageWarningLevel(IPageNavigator.PageType.ANTI_VIRUS, warning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
    }

    @Override
    public final void onStatusChanged(ServiceState serviceState, LicenceInfo licenceInfo) {
        if (this.paused) {
            // While paused the listener does not run; the page is reset to HOME on the next
            // resume.
            pendingPageType = IPageNavigator.PageType.HOME;
        } else {
            super.onStatusChanged(serviceState, licenceInfo);
            // determine if the current visible page is still visible
            if (!PageNavigator.isPageAvailable(this, pageNavigator.currentPage, true)) {
                pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public boolean handleMessage(Message msg) {
        boolean success = true;
        switch (msg.what) {
            case 7000:
                // Badges are only recomputed while resumed. onPostResume posts 7000 again, so
                // updates missed while paused are caught up.
                if (!this.paused) {
                    final boolean showBrowsingProtectionWarning = (!ProtectionFeature.BROWSING_PROTECTION.isEnabled(this) && !ProtectionFeature.PARENTAL_CONTROL.isEnabled(this)) ||
                            SafeBrowserFragment.isBrowserSettingRequired(this);
                    pageNavigator.setPageWarningLevel(IPageNavigator.PageType.SAFE_BROWSER, showBrowsingProtectionWarning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
                    // Anti-virus warning badge
                    updateAntiVirusWarning();
                    boolean finderWarning = !DeviceAdminHelper.getInstance().isAdminEnabled();
                    pageNavigator.setPageWarningLevel(IPageNavigator.PageType.FINDER, finderWarning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
                    // Parental control warning badge
                    boolean isSafeUserChild = ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
                    boolean signedInToSafeRemote = ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
                    final boolean warning = isSafeUserChild && !signedInToSafeRemote;
                    pageNavigator.setPageWarningLevel(IPageNavigator.PageType.PARENTAL_CONTROL,
                            warning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
                }
                break;
            case 7003:
                if (ProtectionManager.getInstance().getScanStateHandler().isScanning()) {
                    ProtectionManager.getInstance().getScanStateHandler().notifyActivity();
                }
                if (!this.paused) {
                    // Messages 7003 and 7004 are handled in order on the UI thread, so the badge
                    // refresh queued here runs after this message.
                    uiHandler.sendEmptyMessage(7000);
                }
                break;
            case 7004:
                if (!this.paused) {
                    final Class<? extends Fragment> fragmentClass = ProtectionManager.getInstance().getScanStateHandler().getFragmentClass();
                    // update the Fragment to display based on the scan status
                    PageNavigator pn = this.pageNavigator;
                    IPageNavigator.PageType pageType = IPageNavigator.PageType.ANTI_VIRUS;
                    PageNavigator.PageItem pageItem = pn.pageItems.get(pageType);
                    // The anti-virus page item now points at the fragment class for the current
                    // scan state. The fragment is swapped on screen only if that page is showing;
                    // otherwise the new class is used on the next navigation.
                    pageItem.fragmentClass = fragmentClass;
                    // show the scanning page
                    if (pn.currentPage == pageType) {
                        pn.showFragment(pageItem.fragmentClass);
                    }
                    updateAntiVirusWarning();
                }
                break;
            case 7005:
                // redirect to update helper with info that a subscription was bought
                Intent purchaseSuccess = new Intent(this, UpdateHelperActivity.class);
                purchaseSuccess.putExtra("updatehelper.starting_dialog_code", 3);
                startActivityForResult(purchaseSuccess, 0);
                break;
            case 7006:
                // forward the incoming intent to the UpdateHelper, if present
                if (updateHelperIntent != null) {
                    startActivity(updateHelperIntent);
                    updateHelperIntent = null;
                }
                break;
            case 7010:
                // The settings key FCM_CLIENT_ID reuses the licence status path with null
                // arguments, which are passed to the superclass when resumed.
                this.onStatusChanged(null, null);
                break;
            case 7011:
                // The parsed message may yield no dialog, in which case nothing is shown.
                PushNotificationDialog pushDialog = PushNotificationDialog.newInstance((PushNotificationMessage) msg.obj);
                if (pushDialog != null) {
                    pushDialog.showing = true;
                    pushDialog.show(getSupportFragmentManager(), null);
                }
                break;
            default:
                success = false;
                break;
        }
        return success;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled;

        super.onActivityResult(requestCode, resultCode, data);

        IabActivityHelper iabHelper = this.iabHelper;
        if (UiHelper.hasInAppPurchase(this.getResources()) && iabHelper.hasIabFragment(getSupportFragmentManager())) {
            BillingFragment billingFragment = iabHelper.iabFragment;
            // Only request code 12345 with a live billing helper is offered to billing. While not
            // PURCHASING, that result is reported as handled and is not passed to the page.
            if (requestCode != 12345) {
                handled = false;
            } else if (billingFragment.helper == null) {
                handled = false;
            } else if (billingFragment.state != BillingFragment.State.PURCHASING) {
                handled = true;
            } else {
                // Pass on the activity result to the helper for handling
                handled = billingFragment.helper.handleActivityResult(requestCode, resultCode, data);
            }
        } else {
            handled = false;
        }
        if (!handled) {
            // check if we need to finish activity based on login
            if (requestCode == 8000) {
                AppEnvironment.getInstance();
                // Beyond the string check, the activity finishes only for a child profile whose
                // parental control is still off after the activation screen.
                final boolean hasSafeUrl = !"https://%1$s.gateway.example/client-api/v3/clients/me/products/main".isEmpty();
                if (hasSafeUrl && ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) &&
                        !ParentalControlSettings.getInstance().isParentalControlEnabled()) {
                    this.finish();
                }
            }
            // pass the result to the current page
            if (pageNavigator.currentFragment != null) {
                pageNavigator.currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void startSetup() {
        IabActivityHelper iabHelper = this.iabHelper;
        if (UiHelper.hasInAppPurchase(this.getResources())) {
            String fragmentTag = BillingFragment.class.getSimpleName();
            FragmentManager fm = getSupportFragmentManager();
            // reuse an existing billing fragment
            iabHelper.iabFragment = (BillingFragment) fm.findFragmentByTag(fragmentTag);
            if (iabHelper.iabFragment == null) {
                iabHelper.iabFragment = BillingFragment.create("", "", BillingUIObserver.class,
                        ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_USER_UUID));
                fm.beginTransaction().add(iabHelper.iabFragment, fragmentTag).commit();
            }
        }
    }

    /**
     * Starts a purchase and notifies the listener once it has started.
     *
     * @param listener IPurchaseOperationStartedListener to be notified when the purchase operation
     *                 has started, may be null.
     */
    @Override
    public final void setPurchaseStartedListener(IPurchaseOperationStartedListener listener) {
        IabActivityHelper iabHelper = this.iabHelper;
        if (UiHelper.hasInAppPurchase(this.getResources()) && iabHelper.hasIabFragment(getSupportFragmentManager())) {
            LicenseManager licMgr = LicenseManager.getInstance();
            ServiceState serviceState = licMgr.getEffectiveState();
            boolean canPurchase = UiHelper.canPurchaseInApp(licMgr.buildStatusInfo(), null, serviceState, 14);
            String contextPayload = IabActivityHelper.buildLicensePayload(this);
            BillingFragment billingFragment = iabHelper.iabFragment;
            if (billingFragment.helper != null) {
                // The block flag is set before launching, so the helper sees whether the licence
                // allows an in-app purchase. The purchase is launched even when it is blocked.
                billingFragment.helper.purchaseBlocked = !canPurchase;
            }
            iabHelper.iabFragment.startQuery(contextPayload);
            // notify the listener that the purchase was initialized
            if (listener != null) {
                listener.onPurchaseOperationStarted();
            }
        } else {
            (new Object[1])[0] = iabHelper.iabFragment;
        }
    }

    /**
     * Disposes the billing fragment and its service connection.
     */
    @Override
    public final void dispose() {
        IabActivityHelper iabHelper = this.iabHelper;
        FragmentManager fm = getSupportFragmentManager();
        if (UiHelper.hasInAppPurchase(this.getResources()) && iabHelper.hasIabFragment(fm)) {
            // hide the purchase dialog if present
            AppDialog.hideDialog("iab_dialog_purchase", this);
            // The billing fragment is removed only when it passes this check.
            if (iabHelper.iabFragment.isAdded()) {
                fm.beginTransaction().remove(iabHelper.iabFragment).commitAllowingStateLoss();
            }
            BillingFragment billingFragment = iabHelper.iabFragment;
            if (billingFragment.helper != null) {
                BillingClient billingHelper = billingFragment.helper;
                if (billingHelper.serviceConnection != null) {
                    // The service is unbound only while bound, and the fields are cleared
                    // afterwards. A second dispose finds no fragment and does nothing.
                    if (billingHelper.context != null && billingHelper.serviceBound) {
                        billingHelper.context.unbindService(billingHelper.serviceConnection);
                    }
                    billingHelper.serviceBound = false;
                    billingHelper.serviceConnection = null;
                    billingHelper.service = null;
                }
                billingFragment.helper = null;
                billingFragment.state = BillingFragment.State.IDLE;
            }
            iabHelper.iabFragment = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean drawerHandled = false;
        boolean success = true;
        // let first the drawer toggle to resolve the action
        item.getItemId();
        if (drawerToggle != null) {
            // The home item opens or closes the start drawer only while the toggle is enabled.
            drawerHandled = drawerToggle.onOptionsItemSelected(item);
        }
        // Without a drawer toggle every item is handled here too, so the others reach the
        // superclass.
        if (!drawerHandled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Home from the action bar goes to the home page, as back does, and is
                    // ignored when already there.
                    if (pageNavigator.currentPage != IPageNavigator.PageType.HOME) {
                        pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
                    }
                    break;
                default:
                    success = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return success;
    }

    private void showPushDialogFromIntent() {
        Intent currentIntent = getIntent();
        if (currentIntent.getBooleanExtra("intent_show_push_dialog", false)) {
            Bundle data = currentIntent.getBundleExtra("intent_push_dialog_data");
            try {
                PushNotificationMessage pushMessage = PushMessageProcessor.buildMessage(data);
                Message message = uiHandler.obtainMessage(7011, pushMessage);
                uiHandler.sendMessage(message);
            } catch (URISyntaxException e) {
                // the push message is ignored
            }
            // clear the push flag now in order to avoid adding the push message dialog on every app resume
            currentIntent.removeExtra("intent_show_push_dialog");
            currentIntent.removeExtra("intent_push_dialog_data");
        }
        // This is cleared even when the intent held no push request.
        ApplicationStartupDialogTypeProvider.setPushNotificationPending(false);
    }

    @Override
    public final String getScreenName() {
        return "main_activity";
    }

    /**
     * Allows the UI to update the badges when the anti-theft settings change
     */
    class AntiTheftSettingsChangedListener implements ValueCallback {
        private MainActivity activity = MainActivity.this;

        @Override
        public final void onValue(Object argument) {
            // The argument must be a FeatureFlag, or this cast throws. Only the remote anti-theft
            // flag refreshes the badges.
            final FeatureSettings.FeatureFlag flag = (FeatureSettings.FeatureFlag) argument;
            switch (flag) {
                case ENABLE_REMOTE_ANTITHEFT:
                    activity.uiHandler.sendEmptyMessage(7000);
                    break;
            }
        }
    }

    /**
     * Class for listening parental control status
     */
    class ParentalControlSettingsChangedListener implements ValueCallback {
        private MainActivity activity = MainActivity.this;

        @Override
        public final void onValue(Object argument) {
            // The argument must be a ParentalControlKey, or this cast throws. Only a change of the
            // enabled state refreshes the badges.
            final ParentalControlSettings.Key key = (ParentalControlSettings.Key) argument;
            if (key == ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED) {
                activity.uiHandler.sendEmptyMessage(7000);
            }
        }
    }
}
