/*
 * Static helpers shared by the app's screens: startup routing, error dialogs, purchase and
 * subscription options, URL opening and small view tweaks. The routing methods
 * (routeToStartScreen, showBackgroundRestrictionWarning, requestStartupPermissions) start another
 * activity and return true when the caller should stop its own setup, because they may already
 * have finished it. Several methods read the same state: the ApplicationSettings cache, the
 * LicenseManager singleton and FsmsUpdateInformation. The purchase label, options and URL all come
 * from the R.array.iabExtraDialogOptionsArray resource and the effective license state.
 * createLayerDrawable builds the two-layer background whose second layer setBackgroundInset later
 * adjusts.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.browser.BrowserActivity;
import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import app.core.AppEnvironment;
import app.core.CacheMigrator;
import app.core.DeviceCodeChecker;
import app.core.DeviceInfo;
import app.core.LicenseManager;
import app.core.LicenceInfo;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SecureStore;
import app.core.SystemInfoHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public final class UiHelper {

    /**
     * Gets the original URLSpan rather than a URL string, so the receiver can read getURL() itself
     * and decide how to open the link.
     */
    public interface ITextViewLinkCallback {
        void onLinkClicked(View view, URLSpan urlSpan);
    }

    /**
     * Three groups of four uppercase letters or digits, each pair optionally joined by one dash,
     * so both "ABCD-1234-EFGH" and "ABCD1234EFGH" match; 14 characters is the longest valid form.
     */
    public static final Pattern ACTIVATION_CODE_PATTERN =
            Pattern.compile("^[A-Z0-9]{4}-?[A-Z0-9]{4}-?[A-Z0-9]{4}$");

    /**
     * Input filters run in array order: the character check, then a 14-character cap, then
     * upper-casing, so typed lowercase letters are accepted and shown in capitals.
     */
    public static final InputFilter[] ACTIVATION_CODE_FILTERS = new InputFilter[]{
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source,
                                           int start,
                                           int end,
                                           Spanned dest,
                                           int dstart,
                                           int dend) {
                    // Returning "" rejects the whole inserted chunk, not only the bad character,
                    // so pasting "AB C" inserts nothing. Character.isLetterOrDigit also accepts
                    // non-ASCII letters and digits, which the activation pattern itself does not.
                    for (int index = start; index < end; index++) {
                        char ch = source.charAt(index);
                        if (!Character.isLetterOrDigit(ch) && ch != '-') {
                            return "";
                        }
                    }
                    // Returning null keeps the inserted text unchanged.
                    return null;
                }
            },
            new InputFilter.LengthFilter(14),
            new InputFilter.AllCaps()
    };

    /**
     * Compares both sides in density-independent pixels with a 550 threshold, so either a narrow
     * width or a short height counts as small. For example, 1080 px at density 3.0 is 360 dp and
     * is small, while 1600x2560 px at density 2.0 is 800x1280 dp and is not.
     */
    public static boolean isSmallScreen(Activity activity) {
        // Devices reporting the TV feature are never small, whatever their metrics.
        if (activity.getPackageManager().hasSystemFeature("com.google.android.tv")) {
            return false;
        }
        DisplayMetrics displayMetrics;
        displayMetrics = new DisplayMetrics();
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        if (displayMetrics.widthPixels / displayMetrics.density < 550) {
            return true;
        }

        if (displayMetrics.heightPixels / displayMetrics.density < 550) {
            return true;
        }
        return false;
    }

    public static void readTag(View layout) {
        if (layout.getTag() != null) {
            Object tag = layout.getTag();
        }
    }

    /**
     * Enlarges a view's touch area by installing a TouchDelegate on its parent. getHitRect only
     * gives real bounds after layout, so run it once the view has been laid out; running it
     * earlier grows an empty rectangle.
     */
    public static class TouchResizer implements Runnable {
        private final int extraLeft;
        private final int extraRight;
        private final int extraTop;
        private final int extraBottom;
        private final View view;

        public TouchResizer(View view) {
            this(view, 20, 20, 20, 20);
        }

        /**
         * Only reached through the public constructor, which passes 20 for every side. These are
         * raw pixels, not dp, so the extra area looks smaller on dense screens.
         */
        private TouchResizer(View view, int left, int right, int top, int bottom) {
            this.view = view;
            this.extraLeft = left;
            this.extraRight = right;
            this.extraTop = top;
            this.extraBottom = bottom;
        }

        public void run() {
            Rect bounds = new Rect();
            // The hit rect is in the parent's coordinates, which is what TouchDelegate on the
            // parent expects.
            this.view.getHitRect(bounds);
            bounds.left -= this.extraLeft;
            bounds.right += this.extraRight;
            bounds.top -= this.extraTop;
            bounds.bottom += this.extraBottom;
            final TouchDelegate touchDelegate = new TouchDelegate(bounds, this.view);
            // A view's parent may be a ViewParent that is not a View; in that case no delegate is
            // set. A parent holds one touch delegate, so this replaces any delegate it already
            // had.
            if (View.class.isInstance(this.view.getParent())) {
                ((View) this.view.getParent()).setTouchDelegate(touchDelegate);
            }
        }
    }

    public static void lockOrientationIfSmallScreen(Activity activity) {
        if (isSmallScreen(activity)) {
            // Sensor portrait still lets the device flip between upright and upside-down portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Checks run in order and stop at the first that routes away: app not initialized, then a
     * stored activation code that differs from FsmsUpdateInformation.getVersion(), then an
     * Undefined service state all go to the splash screen; otherwise an unaccepted EULA goes to
     * EulaActivity. Either route finishes the calling activity and returns true. A false result
     * means the caller should go on normally.
     */
    public static boolean routeToStartScreen(Activity activity) {
        MobileSecurityApplication application = (MobileSecurityApplication)
                activity.getApplicationContext();

        boolean callingActivityFinished = false;

        boolean routeIntoSplashScreen = !application.isInitialized();
        if (!routeIntoSplashScreen) {
            FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(application);
            String splashScreenSubCode = ApplicationSettings.loadCache().getString(
                    ApplicationSettings.Key.SAFE_ACTIVATION_CODE);

            // A missing (null) stored code never forces the welcome screen again; only a stored
            // code that no longer equals the current value does.
            boolean shallRedoWelcomeScreen = (splashScreenSubCode != null)
                    && !splashScreenSubCode.equals(updateInfo.getVersion());
            routeIntoSplashScreen |= shallRedoWelcomeScreen;

            if (!routeIntoSplashScreen) {
                if (updateInfo.getServiceState() == ServiceState.Undefined) {
                    routeIntoSplashScreen = true;
                } else {
                    boolean eulaAccepted = ApplicationSettings.loadCache().getBoolean(
                            ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED);
                    // This branch leaves routeIntoSplashScreen false, so the splash block below
                    // does not start a second activity.
                    if (!eulaAccepted) {
                        Intent intent = new Intent(MobileSecurityApplication.getAppContext(),
                                EulaActivity.class);
                        activity.startActivity(intent);
                        activity.finish();

                        callingActivityFinished = true;
                    }
                }
            }
        }

        if (routeIntoSplashScreen) {
            Intent intent = new Intent(activity, SplashScreenActivity.class);
            activity.startActivity(intent);
            activity.finish();
            callingActivityFinished = true;
        }
        return callingActivityFinished;
    }

    /**
     * Only API 28 and later can report background restrictions; on older versions this always
     * returns false and starts nothing.
     */
    public static boolean showBackgroundRestrictionWarning(Activity activity) {
        Context context = MobileSecurityApplication.getAppContext();
        boolean callingActivityFinished = false;

        boolean routeIntoWarningActivity;
        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            routeIntoWarningActivity = CacheMigrator.isBackgroundRestricted(am);
        } else {
            routeIntoWarningActivity = false;
        }
        if (routeIntoWarningActivity) {
            Intent intent = new Intent(activity, BackgroundRestrictionWarningActivity.class);
            activity.startActivity(intent);
            activity.finish();
            callingActivityFinished = true;
        }
        return callingActivityFinished;
    }

    /**
     * Starts the permission screen for results when any startup permission is missing. The result
     * arrives in the calling activity's onActivityResult under request code 48711, and the
     * category is passed as its enum ordinal. The activity is not finished here, unlike the other
     * routing helpers.
     */
    public static boolean requestStartupPermissions(Activity activity) {
        boolean requestedPermissions = RuntimePermissionCategory.STARTUP.hasMissingPermissions((Context) activity);
        if (requestedPermissions) {
            Intent intent = new Intent(activity, RuntimePermissionsActivity.class);
            intent.putExtra("permission_query_category", RuntimePermissionCategory.STARTUP.ordinal());
            activity.startActivityForResult(intent, 48711);
        }
        return requestedPermissions;
    }

    /**
     * Maps a negative error code to a fixed message and shows it as dialog 106 with the given tag,
     * returning what AppDialog.showErrorDialog returns. Codes -11, -1 and 1 leave the message
     * null, so no dialog is shown and null is returned; unknown codes fall to the generic
     * internal-error message.
     */
    public static String showErrorDialog(int errorCode,
                                         AppDialog.IDialogListener listener,
                                         FragmentActivity activity,
                                         String tag) {
        String message = null;
        switch (errorCode) {
            case -29:
                message = activity.getString(R.string.error_requires_product, "Northwind Device Security Software");
                break;
            case -28:
            case -21:
            case -8:
            case -6:
                // The same codes mean two different things depending on license state: once a
                // state exists they are reported as an activation failure, while an Undefined
                // state means the first update failed.
                message = LicenseManager.getInstance().getEffectiveState() != ServiceState.Undefined
                        ? "Product activation did not complete successfully." : "Update process failed.";
                break;
            case -27:
                message = "Certificate not valid. Check system date and time.";
                break;
            case -26:
                message = "Not enough memory to complete the operation.";
                break;
            case -25:
            case -18:
            case -17:
            case -12:
            case -10:
            case -9:
            case -7:
            case -5:
                message = "No connection. Please check your network settings and try again.";
                break;
            case -23:
                message = "Maximum allowed number of devices already using this license key." +
                        " Please contact support.";
                break;
            case -22:
                message =
                        "Unable to transfer license key to device.";
                break;
            case -20:
                message = "Update service cannot authenticate your subscription.";
                break;
            case -19:
                message = "The license key is not valid";
                break;
            case -14:
                message = "Downloaded software package is corrupted.";
                break;
            case -13:
                message = "Database update failed.";
                break;
            case -11:
            case 1:
                break;
            case -4:
                message = "SIM card is not ready.";
                break;
            case -3:
                // The %s is filled with the app's name.
                message = String.format("This version of %s does not support the SIM card inserted in"
                        + " your device. The operation will be cancelled.", activity.getString(R.string.app_name));
                break;
            case -2:
                message = "Scan is in progress. Please wait…";
                break;
            case -1:
                break;
            default:
                message = "An internal error has occurred.";
                break;
        }

        if (!TextUtils.isEmpty(message)) {
            Bundle arguments = new Bundle();
            arguments.putString("title", "Error");
            arguments.putString("message",
                    message);
            return AppDialog.showErrorDialog(106, arguments, tag, activity, listener);
        }
        return null;
    }

    /**
     * Same as showErrorDialog; both names lead to the same mapping and dialog.
     */
    public static String showErrorMessage(int errorCode,
                                          AppDialog.IDialogListener listener,
                                          FragmentActivity activity,
                                          String tag) {
        return showErrorDialog(errorCode, listener, activity, tag);
    }

    /**
     * Extras from arguments are copied first, so the quick-tips type put afterwards wins if
     * arguments holds the same key.
     */
    public static void openQuickTips(Activity activity,
                                     int type,
                                     Bundle arguments) {
        Intent intent = new Intent(activity, QuickTipsActivity.class);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        intent.putExtra("com.telteno.fsms.QuickTipsType", type);
        activity.startActivity(intent);
    }

    /**
     * Returns null for null input; otherwise the stripped text goes to
     * DeviceCodeChecker.normalize.
     */
    public static String normalizeActivationCode(String text) {
        // Upper-cased first, then every character outside A-Z and 0-9 (such as dashes) is dropped.
        return text != null
                ? DeviceCodeChecker.normalize(text.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "")) : null;
    }

    /**
     * Below 1024 bytes the raw byte count goes to the small-size string; from 1024 up the value is
     * divided into KB as a float, so 1536 bytes gives 1.5. There is no MB step, so large sizes
     * stay in KB.
     */
    public static String formatFileSize(Context context, long sizeInBytes) {
        if (sizeInBytes < 1024) {
            return context.getString(R.string.quantity_maintenance_kb_small, sizeInBytes);
        } else {
            float sizeInKb = sizeInBytes / 1024.0f;
            return context.getString(R.string.quantity_maintenance_kb, sizeInKb);
        }
    }

    /**
     * Fills the placeholder tokens in a URL; each replace swaps every occurrence, and tokens not
     * present are left alone. url must not be null. MCC and MNC come from the subscriber ID: for
     * "310260123456789" the MCC is "310" and the MNC is "26". A null or empty ID turns both tokens
     * into empty strings.
     */
    public static String replaceUrlPlaceholders(Context context, String url) {
        if (url.contains("[FSMS_MNC]") || url.contains("[FSMS_MCC]")) {
            String mcc = DeviceInfo.getSubscriberId(context);
            if (mcc != null && mcc.length() != 0) {
                mcc = mcc.substring(0, 3);
            } else {
                mcc = null;
            }
            String mnc = DeviceInfo.getSubscriberId(context);
            if (mnc != null && mnc.length() != 0) {
                mnc = mnc.substring(3, 5);
            } else {
                mnc = null;
            }
            url = url.replace("[FSMS_MCC]", mcc == null ? "" : mcc);
            url = url.replace("[FSMS_MNC]", mnc == null ? "" : mnc);
        }

        // The subscription code is FsmsUpdateInformation.getVersion(), the same value
        // routeToStartScreen compares with the stored activation code.
        if (url.contains("[FSMS_SUBCODE]")) {
            url = url.replace("[FSMS_SUBCODE]",
                    FsmsUpdateInformation.getInstance(context).getVersion());
        }

        if (url.contains("[FSMS_AFFILIATE_ID]")) {
            url = url.replace("[FSMS_AFFILIATE_ID]", "0");
        }

        if (url.contains("[FSMS_LANGUAGE]")) {
            url = url.replace("[FSMS_LANGUAGE]", Locale.getDefault().getLanguage());
        }

        String imsi = DeviceInfo.getSubscriberId(context);
        if (imsi == null && "northwind".equals("CARRIER")) {
            if (url.contains("[FSMS_IMSI]")) {
                url = url.replace("imsi=[FSMS_IMSI]&", "");
            }
        }
        // A missing subscriber ID turns the token into an empty value, so "imsi=[FSMS_IMSI]"
        // becomes "imsi=".
        if (url.contains("[FSMS_IMSI]")) {
            if (imsi == null) {
                imsi = "";
            }
            url = url.replace("[FSMS_IMSI]", imsi);
        }

        // The language code token is always filled with "1", unlike [FSMS_LANGUAGE], which uses
        // the default locale's language.
        url = url.replace("[FSMS_LANG_CODE]", "1");

        return url;
    }

    public static String getPurchaseUrl() {
        Context context = MobileSecurityApplication.getAppContext();
        String purchaseUrl = FsmsUpdateInformation.getInstance(context).getUpdateTime();

        if (purchaseUrl.equals("http://")
                || purchaseUrl.equals("http://www.vendor.example/estore/avmobile")) {
            purchaseUrl = "https://mobile.vendor.example/cgi-bin/addcart" +
                    "?ARTICLE_ID=FSBP&SUBSCODE=[FSMS_SUBCODE]&MCC=[FSMS_MCC]" +
                    "&MNC=[FSMS_MNC]&AFFILIATE_ID=[FSMS_AFFILIATE_ID]" +
                    "&LANG_CODE=[FSMS_LANG_CODE]&TYPE=PURC";
        } else if (!URLUtil.isNetworkUrl(purchaseUrl)) {
            purchaseUrl = "https://mobile.vendor.example/cgi-bin/addcart" +
                    "?ARTICLE_ID=FSBP&SUBSCODE=[FSMS_SUBCODE]&MCC=[FSMS_MCC]" +
                    "&MNC=[FSMS_MNC]&AFFILIATE_ID=[FSMS_AFFILIATE_ID]" +
                    "&LANG_CODE=[FSMS_LANG_CODE]&TYPE=PURC";
        }

        purchaseUrl = replaceUrlPlaceholders(context, purchaseUrl);

        return purchaseUrl;
    }

    /**
     * Acts on one of three option ids from getSubscriptionOptions; any other action does nothing.
     * For in-app purchase when not subscribed, activity must implement
     * IabActivityHelper.IIabWrapper or the cast throws; this branch only registers the listener
     * and starts nothing itself.
     */
    public static void handlePurchaseAction(String action, Context context, FragmentActivity activity,
                                            IPurchaseOperationStartedListener listener) {

        if (action.equals("IS_SUBSCRIPTION_ESTORE")) {
            openUrl(context, getPurchaseUrl());
        } else if (action.equals("IN_APP_PURCHASE")) {
            if (LicenseManager.getInstance().getEffectiveState() == ServiceState.Subscribed) {
                // A subscribed user is sent to the store page instead of starting another
                // purchase.
                PackageUtility.openStorePage(context);
            } else {
                ((IabActivityHelper.IIabWrapper) activity).setPurchaseStartedListener(listener);
            }
        } else if (action.equals("IS_SUBSCRIPTION_UPSELL")) {
            // The login UUID, activation code and license UUID are cleared before
            // SafeLoginActivity opens, so the login starts without the previous account's values.
            final SecureStore applicationSettings = ApplicationSettings.loadCache();
            applicationSettings.putRaw(ApplicationSettings.Key.SAFE_USER_UUID, (String) null);
            applicationSettings.putRaw(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, (String) null);
            applicationSettings.putRaw(ApplicationSettings.Key.SAFE_LICENSE_UUID, (String) null);

            Intent intent = new Intent(MobileSecurityApplication.getAppContext(),
                    SafeLoginActivity.class);
            activity.startActivity(intent);
        }

    }

    /**
     * Returns option ids in resource order. When subscribed, the list holds at most
     * IN_APP_PURCHASE, and only if the resource lists it. Otherwise every id is kept except the
     * quick-tips flag, and the enter-new-code id is kept only when withEnterCodeOption is true.
     */
    public static ArrayList<String> getSubscriptionOptions(Resources res, boolean withEnterCodeOption) {
        LicenseManager licenseManager = LicenseManager.getInstance();
        ServiceState state = licenseManager.getEffectiveState();
        // The status info built here is discarded; only the effective state read above drives the
        // filtering.
        licenseManager.buildStatusInfo();

        final ArrayList<String> options = new ArrayList<String>();

        final String[] optionIds = res.getStringArray(R.array.iabExtraDialogOptionsArray);

        if (state == ServiceState.Subscribed) {
            if (Arrays.asList(optionIds).contains("IN_APP_PURCHASE")) {
                options.add("IN_APP_PURCHASE");
            }
        } else {
            for (String optionId : optionIds) {
                if (!optionId.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE")) {
                    if (withEnterCodeOption || !optionId.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
                        options.add(optionId);
                    }
                }
            }
        }

        return options;
    }

    /**
     * Only the e-store and SMS options get labels; other ids are skipped, so the returned array
     * can be shorter than the option list and its indexes need not line up with it.
     */
    public static CharSequence[] getSubscriptionOptionLabels(Resources res) {
        ArrayList<String> options = getSubscriptionOptions(res, false);
        ArrayList<CharSequence> optionLabels = new ArrayList<CharSequence>();

        for (String optionId : options) {
            if (optionId.equals("IS_SUBSCRIPTION_ESTORE")) {
                optionLabels.add("Buy with credit card");
            } else if (optionId.equals("IS_SUBSCRIPTION_SMS_CONFIRMED")) {
                optionLabels.add("Continuous subscription");
            }
        }

        return optionLabels.toArray(new CharSequence[optionLabels.size()]);
    }

    public static boolean canPurchaseInApp(LicenceInfo status,
                                           ArrayList<String> options,
                                           ServiceState serviceState, int minSubscriptionDays) {
        // days + 1 > min is the same as days >= min; with a minimum of 30, 30 remaining days
        // passes and 29 does not.
        boolean subscriptionTimeIsOk = status.getDaysRemaining() + 1 > minSubscriptionDays;
        boolean serviceStateCanPurchase =
                serviceState == ServiceState.Valid || serviceState == ServiceState.Trial;
        // A null option list counts as allowing in-app purchase.
        boolean canPurchaseInApp = options == null || options.contains("IN_APP_PURCHASE");
        return subscriptionTimeIsOk && serviceStateCanPurchase && canPurchaseInApp;
    }

    public static boolean hasEnterNewCodeOption(Resources res) {
        final String[] optionIds = res.getStringArray(R.array.iabExtraDialogOptionsArray);

        for (String optionId : optionIds) {
            if (optionId.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the toast only for FsmsSettingItem or FsmsButton views whose editable flag is false;
     * any other view type never shows a toast and returns false. The return value tells the caller
     * whether the action was blocked.
     */
    public static boolean toastIfDisabled(Context context, View view, int toastLabelId) {

        boolean showed = false;

        if (view instanceof FsmsSettingItem) {
            if (!((FsmsSettingItem) view).editable) {
                Toast.makeText(context, toastLabelId, Toast.LENGTH_SHORT).show();
                showed = true;
            }
        } else if (view instanceof FsmsButton) {
            if (!((FsmsButton) view).editable) {
                Toast.makeText(context, toastLabelId, Toast.LENGTH_SHORT).show();
                showed = true;
            }
        }

        return showed;
    }

    public static void showSubscriptionToast(Context context, int toastLabelId) {
        LicenceInfo status = LicenseManager.getInstance().buildStatusInfo();

        // A negative day count counts as expired even when the state itself says otherwise; Free
        // and Undefined states get the expiry text too.
        if (status.getDaysRemaining() < 0
                || status.state == LicenceInfo.State.Expired
                || status.state == LicenceInfo.State.Undefined
                || status.state == LicenceInfo.State.Free) {

            Toast.makeText(context,
                    "Your update service subscription has expired. Please renew the subscription.",
                    Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(context, toastLabelId, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean toastIfDisabledDefault(Context context, View view) {
        return toastIfDisabled(context,
                view,
                R.string.toast_requires_device_security_connection);
    }

    /**
     * Picks the label in order: "Buy" if in-app purchase is offered; otherwise "Log in" when there
     * is no custom endpoint and no stored activation code; then "Unsubscribe" when subscribed,
     * "Subscribe" for Free, Expired or Trial, and the product name for every other state.
     */
    public static String getPurchaseButtonLabel() {
        final String label;

        Resources res = MobileSecurityApplication.getAppContext().getResources();

        ArrayList<String> options = UiHelper.getSubscriptionOptions(res, false);

        if (options.contains("IN_APP_PURCHASE")) {
            label = "Buy";
        } else {
            AppEnvironment.getInstance();
            if (!"https://dss.northwind.example/".isEmpty()) {
                AppEnvironment.getInstance();
                boolean hasActivationCode = AppEnvironment.hasCustomEndpoint()
                        || !TextUtils.isEmpty(ApplicationSettings.loadCache().getString(
                        ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
                if (!hasActivationCode) {
                    return "Log in";
                }
            }
            if (LicenseManager.getInstance().getEffectiveState() == ServiceState.Subscribed) {
                label = "Unsubscribe";
            } else {
                if (LicenseManager.getInstance().getEffectiveState() == ServiceState.Free
                        || LicenseManager.getInstance().getEffectiveState()
                        == ServiceState.Expired
                        || LicenseManager.getInstance().getEffectiveState()
                        == ServiceState.Trial) {
                    label = "Subscribe";
                } else {
                    label = "Device Security Software";
                }
            }
        }

        return label;
    }

    public static boolean hasInAppPurchase(Resources res) {
        final String[] optionIds = res.getStringArray(R.array.iabExtraDialogOptionsArray);

        for (String optionId : optionIds) {
            if (optionId.equals("IN_APP_PURCHASE")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing for a null or empty URL. If browsing protection is enabled for the current
     * subscription level and web reputation is not active, the in-app BrowserActivity opens the
     * URL. Otherwise it prefers the system's chosen exported handler that is not BrowserActivity,
     * then Chrome if enabled, then the first exported handler outside BrowserActivity's package.
     * If no handler matches in the last step, nothing opens.
     */
    public static void openUrl(Context aContext, String aUrl) {
        if (aUrl != null && aUrl.length() != 0) {
            Intent intent;
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(aUrl));

            // The clone has no class set, so the later fallbacks can still target a package or
            // another component even after intent has been given an explicit class.
            Intent nonResolverIntent = (Intent) intent.clone();

            // Web reputation counts as active for any activation state other than -9.
            final boolean isWebReputationActive = WebReputationManager.getActivationState() != -9;

            final ProtectionFeature feature = ProtectionFeature.BROWSING_PROTECTION;
            if (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(aContext, feature)
                    && !isWebReputationActive) {
                intent.setClass(aContext, BrowserActivity.class);
                aContext.startActivity(intent);
            } else {
                ResolveInfo resolveInfo =
                        SystemInfoHelper.resolveNonResolverActivity(aContext, intent);

                if (resolveInfo != null) {
                    ActivityInfo info = resolveInfo.activityInfo;
                    if (!info.name.equals(BrowserActivity.class.getName()) && info.exported) {
                        intent.setClassName(info.applicationInfo.packageName, info.name);
                        try {
                            aContext.startActivity(intent);
                            // A successful explicit start ends the method. If it throws, the clone
                            // without a class stays in nonResolverIntent and the Chrome or
                            // candidate fallback is tried.
                            return;
                        } catch (Exception e) {
                            // Do nothing
                        }
                    } else {
                        // Reached when the chosen handler is BrowserActivity itself or is not
                        // exported; intent still has no class here, so it is used as is for the
                        // fallbacks.
                        nonResolverIntent = intent;
                    }
                } else {
                    nonResolverIntent = intent;
                }

                if (DeviceInfo.isPackageEnabled(aContext, "com.android.chrome")) {
                    nonResolverIntent.setPackage("com.android.chrome");
                    aContext.startActivity(nonResolverIntent);
                } else {
                    for (ResolveInfo candidate : aContext.getPackageManager()
                            .queryIntentActivities(nonResolverIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        if (!candidate.activityInfo.packageName.equals(BrowserActivity.class.getPackage().getName())
                                && candidate.activityInfo.exported) {
                            nonResolverIntent.setClassName(candidate.activityInfo.packageName
                                    , candidate.activityInfo.name);
                            aContext.startActivity(nonResolverIntent);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collapses the license state into three values: NotActivated, Valid or Expired. NotActivated
     * and Undefined become NotActivated, and Free is always Valid. Any other state is Valid only
     * while days remaining is at least 0 and the state is not Expired, so a Valid state with -1
     * days is reported as Expired.
     */
    public static LicenceInfo.State getLicenseStatus() {
        LicenceInfo status = LicenseManager.getInstance().buildStatusInfo();

        if (status.state == LicenceInfo.State.NotActivated
                || status.state == LicenceInfo.State.Undefined) {
            return LicenceInfo.State.NotActivated;
        } else if (status.state == LicenceInfo.State.Free) {
            return LicenceInfo.State.Valid;
        } else if (status.getDaysRemaining() >= 0
                && status.state != LicenceInfo.State.Expired) {
            return LicenceInfo.State.Valid;
        } else {
            return LicenceInfo.State.Expired;
        }
    }

    public static int withTwoThirdsAlpha(int color) {
        // The alpha byte is forced to 0xAA (170 of 255); the RGB bits are kept, so 0x12345678
        // becomes 0xAA345678.
        return (color & 0xFFFFFF) | 0xAA000000;
    }

    static boolean isFeatureEnabled() {
        return false;
    }

    /**
     * Shows confirm dialog 212 with no arguments, using requestCode as its tag; the user's choice
     * reaches resultListener, and a caller can then pass it to handleDialogResult.
     */
    public static String showSubscriptionDialog(String requestCode,
                                                FragmentActivity activity,
                                                AppDialog.IDialogListener resultListener) {
        return AppDialog.showConfirmDialog(212,
                null, requestCode, activity, resultListener);
    }

    /**
     * Code 2 opens the store page and code 3 opens SafeLoginActivity; any other code does nothing.
     */
    public static void handleDialogResult(Activity activity, int subscriptionDialogReturnCode) {
        if (subscriptionDialogReturnCode == 2) {
            PackageUtility.openStorePage(activity);
        } else if (subscriptionDialogReturnCode == 3) {
            Intent intent = new Intent(MobileSecurityApplication.getAppContext(),
                    SafeLoginActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Only BaseFeatureView fragments are refreshed; any other fragment, or null, is ignored.
     */
    public static void refreshFeatureView(Fragment f) {
        if (f instanceof BaseFeatureView) {
            ((BaseFeatureView) f).checkSafeLoginPrompt();
        }
    }

    /**
     * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start the
     * screen. After that the view is counted in the local stats and the protection service is
     * started with true.
     */
    public static void openProtectionStatistics() {
        Context context = MobileSecurityApplication.getAppContext();

        Intent intent = new Intent(context, ProtectionStatisticsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ProtectionStatisticsActivity.EXTRA_OPEN_HOME_WHEN_DONE, false);
        context.startActivity(intent);

        ProtectionManager.getInstance().localStats.recordView();
        ProtectionService.startProtection(context, true);
    }

    /**
     * The child settings screen is used only when the user has signed in and the stored profile
     * type is child. The uninstall flag is passed only to the regular settings screen. CLEAR_TOP
     * reuses an existing settings instance in the task and removes the activities above it.
     */
    public static void openSettings(Context context, boolean fromUninstall) {
        final Intent startIntent = new Intent();

        final boolean loggedToSafe = ApplicationSettings.loadCache().getBoolean(
                ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);

        if (loggedToSafe && ApplicationSettings.loadCache().getBoolean(
                ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            startIntent.setClass(context, SettingsActivityChild.class);
        } else {
            startIntent.setClass(context, SettingsActivity.class);
            startIntent.putExtra("do_uninstall", fromUninstall);
        }

        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(startIntent);
    }

    /**
     * Changes only layer 1 of a LayerDrawable background, such as the second drawable from
     * createLayerDrawable; a missing background or any other drawable type is left alone. The
     * view's four padding values are read before the inset change and set again afterwards, so the
     * view keeps the padding it had.
     */
    public static void setBackgroundInset(View layout, int top, int bottom) {
        Drawable background = layout.getBackground();
        if (background == null) {
            return; // No drawable..
        }
        if (!LayerDrawable.class.isAssignableFrom(background.getClass())) {
            return; // Drawable not instance of LayerDrawable
        }

        int bottomPadding = layout.getPaddingBottom();
        int topPadding = layout.getPaddingTop();
        int leftPadding = layout.getPaddingLeft();
        int rightPadding = layout.getPaddingRight();

        LayerDrawable layers = (LayerDrawable) background;
        layers.setLayerInset(1, 0, top, 0, bottom);

        layout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    /**
     * Returns null for a null or empty URL. The app language tag is added twice, as "lang" and,
     * with dashes turned into underscores, as "locale": "en-US" gives lang=en-US and locale=en_US.
     * appendQueryParameter adds the parameters even if the URL already has them.
     */
    public static String appendLanguageParams(String url) {

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Uri.Builder builder = Uri.parse(url).buildUpon();
        String language = CacheMigrator.getLanguageTag(MobileSecurityApplication.getAppContext());
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("locale", language.replace("-", "_"));

        return builder.build().toString();
    }

    /**
     * If the target package is installed, it tries a VIEW intent first and falls back to the
     * package's launch intent when nothing resolves it; otherwise it opens the market details
     * page, but only if some activity can handle it.
     */
    public static void openMarketOrApp(Context context) {
        PackageManager packageManager = context.getPackageManager();

        boolean packageExists = true;
        try {
            packageManager.getPackageInfo("", 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageExists = false;
        }

        if(packageExists) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(""));

            ResolveInfo resolveInfo =
                    packageManager.resolveActivity(intent, 0);

            if (resolveInfo == null) {   //Not resolvable target package exists, extra step...
                intent = packageManager.getLaunchIntentForPackage("");
            }

            context.startActivity(intent);

        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id="));
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * The protection manager is reset before the splash screen starts. NEW_TASK with CLEAR_TASK
     * removes every activity of the task, so the splash screen becomes the only one and Back
     * cannot return to the old screens.
     */
    public static void restartToSplash(Context context) {
        ProtectionManager.getInstance().reset(context);
        final Intent startIntent = new Intent(context, SplashScreenActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startIntent);
    }

    /**
     * Parses the HTML and replaces each URLSpan with a ClickableSpan over the same range with the
     * same flags, so a tap goes to callback with the original span instead of opening the URL.
     * LinkMovementMethod is needed for the spans to receive clicks. The parsed Spanned, without
     * the replacements, is stored as the view's tag.
     */
    public static void setLinkedHtmlText(TextView textView, final String html,
                                         final ITextViewLinkCallback callback) {
        Spanned html2 = Html.fromHtml(html);
        SpannableStringBuilder b = new SpannableStringBuilder(html2);
        // getSpans returns an array copy, so removing spans inside the loop does not affect the
        // iteration.
        for (final URLSpan urlSpan : b.getSpans(0, html2.length(), URLSpan.class)) {
            b.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    callback.onLinkClicked(widget, urlSpan);
                }
            }, b.getSpanStart(urlSpan), b.getSpanEnd(urlSpan), b.getSpanFlags(urlSpan));
            b.removeSpan(urlSpan);
        }
        textView.setText(b);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTag(html2);
    }

    /**
     * Uses exactly the first two ids: index 0 is drawn underneath and index 1 on top, which is the
     * layer setBackgroundInset adjusts. Fewer than two ids throws ArrayIndexOutOfBoundsException,
     * and any ids after the second are ignored.
     */
    public static LayerDrawable createLayerDrawable(Resources resources, int... drawableIds) {
        Drawable[] drawables = new Drawable[2];
        int index = 0;
        for (int i = 0; i < 2; i++) {
            drawables[index++] = resources.getDrawable(drawableIds[i]);
        }
        return new LayerDrawable(drawables);
    }
}
