/*
 * Exposes a one-row status snapshot of the app under a single content URI, and accepts an insert
 * that can start a self-uninstall. queryRecords matches the URI, then, if the application is
 * initialized, gathers device id, license date, update and database info, feature flags and order
 * state into one row. If the application is absent or not yet initialized, it returns one all-null
 * row instead. insertRecord acts only on the uninstall key set to true, from a caller whose
 * signature matches this app's and whose package has the app's prefix. It then sends an ordered
 * broadcast whose final receiver performs the uninstall.
 */
package com.telteno.ms.settings;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.DateFormat;
import java.util.Date;

import app.core.AntiVirusController;
import app.core.DeviceInfo;
import app.core.LicenceInfo;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.LicenseManager;
import app.core.SecureContentProvider;
import app.core.SecureStore;

/**
 * This <code>ContentProvider</code> can be used to give limited access to MS internal data.
 */
public class ApplicationInfoProvider extends SecureContentProvider {
    /**
     * Maps the authority's "info" path to code 1; any other URI yields NO_MATCH, and queryRecords
     * returns null for it.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * The column order here must match the order of values in both addRow calls in queryRecords.
     */
    private final String[] columns =
            new String[]{"UNIQUE_ID", "EXPIRATION_DATE", "LAST_UPDATE_CHECK", "LAST_DATABASE_UPDATE",
                    "APP_VERSION", "DB_VERSION", "APP_STATUS", "INFECTION_STATUS", "ACTIVATED", "ORDER_STATE"};

    static {
        uriMatcher.addURI("com.telteno.ms.cyberior.ms.settings.applicationinfoprovider", "info", 1);
    }

    @Override
    public final Cursor queryRecords(Uri uri) {
        final MobileSecurityApplication app = (MobileSecurityApplication) MobileSecurityApplication.getAppContext();
        switch (uriMatcher.match(uri)) {
            case 1:
                // The cursor is built before the initialization check, so the populated path and
                // the all-null path both return the same ten-column shape.
                final MatrixCursor cursor = new MatrixCursor(this.columns);
                if (app != null) {
                    if (app.isInitialized()) {
                        final SecureStore settings = ApplicationSettings.loadCache();
                        final FsmsUpdateInformation fsmsUpdateInformation =
                                FsmsUpdateInformation.getInstance(MobileSecurityApplication.getAppContext());

                        String version = null;
                        try {
                            // A missing package leaves version null instead of failing the whole
                            // query.
                            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }

                        final String uid = DeviceInfo.getDeviceId(app);
                        final Date date = fsmsUpdateInformation.getDate();
                        final String expiration_date;
                        if (date != null) {
                            // Uses the default locale's date style, so the text differs between
                            // devices with different locale settings.
                            expiration_date = DateFormat.getDateInstance().format(date);
                        } else {
                            expiration_date = null;
                        }
                        final boolean infected = settings.getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
                        // true whenever getVersion() returns anything other than an empty string,
                        // including null, because equals on the literal returns false for null.
                        final boolean activated =
                                !"".equals(fsmsUpdateInformation.getVersion());
                        final AntiVirusController avController = ProtectionManager.getInstance().antiVirusController;
                        final String db_version;
                        // When ProtectionManager has no antivirus controller, DB_VERSION stays
                        // null.
                        if (avController != null) {
                            db_version = avController.getToken();
                        } else {
                            db_version = null;
                        }
                        final Date lastUpdateDate = settings
                                .getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
                        final String last_update_check;
                        if (lastUpdateDate != null) {
                            last_update_check = DateFormat.getDateInstance().format(lastUpdateDate);
                        } else {
                            last_update_check = null;
                        }
                        final LicenceInfo statusInfo = LicenseManager.getInstance().buildStatusInfo();
                        final String last_database_update = null;
                        // SC is true when either browsing protection or parental control is
                        // enabled. For example, with only parental control on, the text reads
                        // "AV:false AP:false BP:false SC:true PC:true" for the AV and AP flags
                        // shown. Each %b has its own argument.
                        final String app_status =
                                String.format("AV:%b AP:%b BP:%b SC:%b PC:%b", ProtectionFeature.ANTI_VIRUS.isEnabled(app),
                                        ProtectionFeature.APPLICATION_PRIVACY.isEnabled(app),
                                        ProtectionFeature.BROWSING_PROTECTION.isEnabled(app),
                                        ProtectionFeature.BROWSING_PROTECTION.isEnabled(app) || ProtectionFeature.PARENTAL_CONTROL.isEnabled(app),
                                        ProtectionFeature.PARENTAL_CONTROL.isEnabled(app));
                        final Boolean infection_status = infected;
                        final Boolean activated_status = activated;
                        // ORDER_STATE is the enum ordinal, so reordering the state enum's
                        // constants changes the numbers that clients read.
                        final Integer order_status = Integer.valueOf(statusInfo.state.ordinal());
                        cursor.addRow(new Object[]{uid, expiration_date, last_update_check, last_database_update, version,
                                db_version, app_status, infection_status, activated_status, order_status});
                        return cursor;
                    }
                }
                // Reached when the app context is null or not yet initialized; the row keeps ten
                // columns, but every value is null.
                cursor.addRow(new Object[]{null, null, null, null, null, null, null, null, null, null});
                return cursor;
            default:
                // Unmatched URIs get null, not an empty cursor.
                return null;
        }
    }

    @Override
    public final Uri insertRecord(Uri uri, ContentValues values) {
        // Only an insert whose values hold the uninstall key set to true is acted on; every other
        // insert returns null and changes nothing.
        if (values.containsKey("fsms.action.uninstall.request") && values.getAsBoolean("fsms.action.uninstall.request").booleanValue()) {
            if (isCallerTrusted()) {
                final Intent broadcastIntent =
                        new Intent("telteno.CustomBroadcastIntent.password_verification_success");
                broadcastIntent.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false);
                // The anonymous receiver is the ordered broadcast's final receiver, so it runs
                // after any other receivers of this action and then uninstalls the package; -1 is
                // passed as the initial result code.
                MobileSecurityApplication.getAppContext().sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("telteno.CustomBroadcastIntent.password_verification_success")) {
                            PackageUtility.uninstallOwnPackage(context);
                        }
                    }
                }, null, -1, null, null);
                // Returning the given URI signals that the request was accepted; the uninstall
                // itself happens later, inside the receiver.
                return uri;
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Identifies the caller by its Binder UID and takes the first package listed for that UID; any
     * exception during the lookup leaves signatureMatches false.
     */
    private boolean isCallerTrusted() {
        String packageName = "";
        boolean signatureMatches = false;
        try {
            final int uid = Binder.getCallingUid();
            final PackageManager manager = getContext().getPackageManager();
            packageName = manager.getPackageInfo(manager.getPackagesForUid(uid)[0], 64).packageName;
            signatureMatches = manager.checkSignatures(getContext().getPackageName(), packageName)
                    == PackageManager.SIGNATURE_MATCH;
        } catch (Exception e) {
        }
        // Both conditions are required: the same signing certificate as this app and a package
        // name starting with com.telteno.ms. For example, a same-signed package named
        // com.telteno.other is refused.
        return signatureMatches && packageName.startsWith("com.telteno.ms");
    }
}
