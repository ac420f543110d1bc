/*
 * Runs a software update and subscription flow on a screen made only of dialogs. On resume it
 * tries to take ownership of the shared updater client. If it gets ownership, it registers as a
 * listener and asks for a check; if another owner holds it, it mirrors the updater's current
 * state. The updater reports back through onStatus, onFileResult, onProgress and onError, which
 * either move the flow on (request update, promotion download, install) or end it in finishUpdate.
 * Dialog answers come back through onDialogResult. Pending download details and the activation
 * type survive recreation through the saved state bundle.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.telteno.common.SoftwareUpdatePackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.remote.RemoteSettingsService;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.updater.UpdaterManagerClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.core.AppEnvironment;
import app.core.DialogRequest;
import app.core.NotificationHelper;
import app.core.ProgressListener;
import app.core.ProtectionManager;
import app.core.UpdateInfo;

@SuppressWarnings(
{ "unused", "boxing" })
public class UpdateHelperActivity extends BaseFullScreenActivity implements AppDialog.IDialogListener, ProgressListener
{
    // Key passed to requestUpdate. A 28-character key is kept as it is and flagged as long. A
    // shorter non-empty key is normalized in onCreate first.
    private String subscriptionKey;
    // New key from a key-change request. When the intent carries it, onCreate opens the key-change
    // confirmation instead of reading the normal extras.
    private String subscriptionKeyChange;
    // When true, startUpdateCheck calls onStatus(1) directly instead of requestUpdateCheck. A
    // successful file result then ends the flow with -1 instead of downloading.
    private boolean updateInfoCheck;

    // Passed to showProgressDialog to choose the progress dialog. A confirmed key change sets it
    // to 3.
    private int startingDialog;
    // Result code that the update_failed dialog shows. finishUpdate sets it just before opening
    // that dialog.
    private int errorCode;
    private String newSwVersion;
    // Dialogs receive this value divided by 1024 with integer division, so 1536 becomes 1 and
    // anything under 1024 becomes 0.
    private int newSwSize;
    private boolean newSwForced;
    private int activationType;
    private boolean displayErrorIfUpdateFailed;
    private boolean forceFullscreen;

    // Tags of dialogs that wait for an answer from the user. While one of them is the current
    // dialog, startUpdateCheck does nothing, so a resume does not restart the check over a pending
    // question. The update_started and downloading_sw dialogs are not in this set.
    private final Set<String> dialogTags = new HashSet<String>(Arrays.asList(
            "updatehelper.confirm_sw_install",
            "updatehelper.confirm_sw_dl",
            "updatehelper.subs_removed",
            "updatehelper.confirm_subscription_key_change",
            "updatehelper.update_failed"));

    // Bundle keys shared by onSaveInstanceState and onCreate. The two methods must use the same
    // keys, or restored values come back as defaults.
    private final String keyNewSwVersion = "updatehelper.new_sw_version";
    private final String keyNewSwSize = "updatehelper.new_sw_size";
    private final String keyNewSwForced = "updatehelper.new_sw_forced";
    private final String keyStartingDialog = "updatehelper.starting_dialog";
    private final String keyActivationType = "updatehelper.bundle_activation_type";

    public UpdateHelperActivity()
    {
        // This default matches the fallback that onCreate uses when the intent has no activation
        // type extra.
        activationType = 0xfffffff5;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Saved state is restored before the intent is read. Both intent branches then overwrite
        // activationType, so on recreation the intent value wins over the saved one.
        // startingDialog is replaced only by a non-zero intent code.
        if (bundle != null)
        {
            newSwVersion = bundle.getString(keyNewSwVersion);
            newSwSize = bundle.getInt(keyNewSwSize);
            newSwForced = bundle.getBoolean(keyNewSwForced);
            startingDialog = bundle.getInt(keyStartingDialog);
            activationType = bundle.getInt(keyActivationType);
        }

        // A key-change request skips the normal key and update-info extras and asks for
        // confirmation first. The update check itself still starts from onResume.
        if (getIntent().getStringExtra("updatehelper.subscription_key_change") != null)
        {
            subscriptionKeyChange = getIntent().getStringExtra("updatehelper.subscription_key_change");
            activationType = getIntent().getIntExtra("updatehelper.activation_type", 0xfffffff5);
            displayErrorIfUpdateFailed = getIntent().getBooleanExtra("updatehelper.display_error_if_update_failed", false);
            showDialog("updatehelper.confirm_subscription_key_change");
        }
        else
        {
            int startingDialogCode = getIntent().getIntExtra("updatehelper.starting_dialog_code", 0);
            if (startingDialogCode != 0)
            {
                startingDialog = startingDialogCode;
            }
            String key = getIntent().getStringExtra("updatehelper.subscription_key");
            if (key != null)
            {
                // A 28-character key is stored unchanged and any other non-empty key is
                // normalized. An empty key leaves subscriptionKey null, so onStatus requests the
                // update without a key.
                if (key.length() == 28)
                {
                    subscriptionKey = key;
                }
                else
                    if (key.length() > 0)
                    {
                        subscriptionKey = UiHelper.normalizeActivationCode(key);
                    }
            }
            activationType = getIntent().getIntExtra("updatehelper.activation_type", 0xfffffff5);
            updateInfoCheck = getIntent().getBooleanExtra("updatehelper.update_info_check", false);
        }

        // The extra defaults to true. Either activation type 11 or a false value makes the window
        // drop full screen.
        forceFullscreen = getIntent().getBooleanExtra("updatehelper.subscription_force_fullscreen", true);

        if (activationType == 11 || !forceFullscreen)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        outstate.putString(keyNewSwVersion, newSwVersion);
        outstate.putInt(keyNewSwSize, newSwSize);
        outstate.putBoolean(keyNewSwForced, newSwForced);
        outstate.putInt(keyStartingDialog, startingDialog);
        outstate.putInt(keyActivationType, activationType);
    }

    @Override
    public void onPause()
    {
        // Giving up ownership and the listener on pause lets another screen claim the updater.
        // onResume takes them back through startUpdateCheck.
        UpdaterManagerClient.getInstance().releaseOwner(UpdateHelperActivity.class);
        UpdaterManagerClient.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startUpdateCheck();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (currentDialogTag != null && currentDialogTag.equals("updatehelper.confirm_subscription_key_change"))
        {
            AppDialog.hideDialog(currentDialogTag, this);
        }
    }

    private void startUpdateCheck()
    {
        final boolean isUpdateInstalling;
        // An install already in progress ends the flow at once with 11. Otherwise a stale update
        // package is cleaned up before any check starts.
        if (SoftwareUpdatePackageUtility.isInstallInProgress())
        {
            isUpdateInstalling = true;
        }
        else
        {
            isUpdateInstalling = false;
            SoftwareUpdatePackageUtility.cleanupStaleUpdatePackage(this);
        }
        boolean isUpdating = false;
        if (isUpdateInstalling)
        {
            finishUpdate(11);
        }
        else
            if (!dialogTags.contains(currentDialogTag))
            {

                // acquireOwner returning false means another owner holds the updater. In that case
                // handleUpdaterState joins the work already running instead of starting a new
                // check.
                boolean isOwnerTaken = !UpdaterManagerClient.getInstance().acquireOwner(UpdateHelperActivity.class);
                if (isOwnerTaken)
                {
                    isUpdating = true;
                }
                if (!isUpdating)
                {
                    UpdaterManagerClient.getInstance().addListener(this);
                    showDialog("updatehelper.update_started");
                    if (updateInfoCheck)
                    {
                        onStatus(1);
                    }
                    else
                    {
                        UpdaterManagerClient.getInstance().requestUpdateCheck();
                    }
                }
                else
                {
                    handleUpdaterState();
                }
            }
    }

    private void handleUpdaterState()
    {
        // addListener registers this activity and returns the updater's state. The switch maps
        // that state to a dialog or to the next request. Any state not listed registers the
        // listener and shows nothing.
        int fsmsUpdaterState = UpdaterManagerClient.getInstance().addListener(this);
        switch (fsmsUpdaterState)
        {
        case 61:
            showDialog("updatehelper.update_started");
            if (updateInfoCheck)
            {
                onStatus(1);
            }
            else
            {
                UpdaterManagerClient.getInstance().requestUpdateCheck();
            }
            break;

        case 62:
        case 63:
        case 64:
        case 68:
            showDialog("updatehelper.update_started");
            break;
        case 70:
            showDialog("updatehelper.downloading_sw");
            break;
        // Rebuilds the file info from the stored update information and replays it into
        // onFileResult as a success, so the flow continues as if the result had just arrived.
        case 65:
            FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(this);
            UpdateInfo.FileInfo fileInfo = new UpdateInfo.FileInfo(updateInfo.getSoftwareVersion(), updateInfo.getSoftwareSize(), updateInfo.isForced());
            onFileResult(1, fileInfo);
            break;
        // The package is ready, so the install is launched and the flow ends with 11, the same
        // result as a confirmed install.
        case 71:
            SoftwareUpdatePackageUtility.launchInstall(this, SoftwareUpdatePackageUtility.getSoftwareUpdatePackagePath());
            finishUpdate(11);
            break;

        case 69:
            UpdaterManagerClient.getInstance().requestPromotionDownload();
            break;

        default:
            break;
        }
    }

    // Clears the pending download details and lets go of the updater before choosing how to close.
    // The result code becomes the activity result. For the subs_removed and update_failed dialogs
    // the activity stays open until onDialogResult finishes it.
    private void finishUpdate(int result)
    {
        newSwVersion = null;
        newSwSize = 0;
        newSwForced = false;
        // The current dialog is dismissed first so that a closing dialog shown below replaces it.
        dismissCurrentDialog();
        UpdaterManagerClient.getInstance().removeListener(this);
        UpdaterManagerClient.getInstance().releaseOwner(UpdateHelperActivity.class);
        setResult(result);
        // These two codes reset protection only under the default activation type. Under any other
        // type they fall through to the branches below.
        if ((result == 0xffffffec || result == 0xffffffea) && activationType == 0xfffffff5)
        {
            ProtectionManager.getInstance().reset(MobileSecurityApplication.getAppContext());
            showDialog("updatehelper.subs_removed");
        }
        else
            if (activationType == 12 && displayErrorIfUpdateFailed)
            {
                if (result != -1)
                {
                    errorCode = result;
                    showDialog("updatehelper.update_failed");
                }
                else
                {
                    UiHelper.showSubscriptionToast(this, com.telteno.ms.R.string.subscription_key_changed_OK);
                    finish();
                }
            }
            else
            {
                finish();
            }
        // This runs after every branch above, so a successful activation of type 12 is tracked
        // even when a toast and finish were already issued.
        if (activationType == 12 && result == -1)
        {
            TrackingHelper.getInstance().trackEvent(17);
        }
    }

    @Override
    protected final String createDialog(final String tag)
    {
        // An unknown tag leaves this null, which is returned as is. Each known tag maps to one
        // AppDialog or UiHelper call, whose returned tag is passed back.
        String dialogTag = null;
        if ("updatehelper.update_started".equals(tag))
        {
            dialogTag = AppDialog.showProgressDialog(startingDialog, "updatehelper.update_started", this, this);
        }
        else
            if ("updatehelper.downloading_sw".equals(tag))
            {
                Bundle bundle = new Bundle();
                bundle.putInt("param1", newSwSize / 1024);
                dialogTag = AppDialog.showDownloadDialog(bundle, "updatehelper.downloading_sw", this, this);
            }
            else
                if ("updatehelper.confirm_sw_install".equals(tag))
                {
                    dialogTag = AppDialog.showConfirmDialog(203,
                            null,
                            "updatehelper.confirm_sw_install",
                            this,
                            this);
                }
                else
                    if ("updatehelper.confirm_subscription_key_change".equals(tag))
                    {
                        dialogTag = AppDialog.showConfirmDialog(209,
                                null,
                                "updatehelper.confirm_subscription_key_change",
                                this,
                                this);
                    }
                    else
                        if ("updatehelper.confirm_sw_dl".equals(tag))
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("param1", newSwVersion);
                            bundle.putInt("param2", newSwSize / 1024);
                            dialogTag = AppDialog.showConfirmDialog(202,
                                    bundle,
                                    "updatehelper.confirm_sw_dl",
                                    this,
                                    this);
                        }
                        else
                            if ("updatehelper.subs_removed".equals(tag))
                            {
                                dialogTag = UiHelper.showErrorMessage(0xffffffec,
                                        this,
                                        this,
                                        "updatehelper.subs_removed");
                            }
                            else
                                if ("updatehelper.update_failed".equals(tag))
                                {
                                    dialogTag = UiHelper.showErrorMessage(errorCode,
                                            this,
                                            this,
                                            "updatehelper.update_failed");
                                }

        return dialogTag;
    }

    @Override
    public final void onDialogResult(int button, String tag)
    {
        super.onDialogResult(button, tag);
        // In every branch below, button value 2 takes the accept path (download, install, apply
        // key) and any other value takes the decline path.
        if ("updatehelper.confirm_sw_dl".equals(tag))
        {
            if (button == 2)
            {
                // Ownership is checked again before downloading. If another owner holds it, the
                // flow ends with 10 instead of starting a second download.
                boolean isOwnerTaken = !UpdaterManagerClient.getInstance().acquireOwner(UpdateHelperActivity.class);
                boolean isUpdating = isOwnerTaken;
                if (!isUpdating)
                {
                    showDialog("updatehelper.downloading_sw");
                    UpdaterManagerClient.getInstance().requestUpdateDownload();
                }
                else
                {
                    finishUpdate(10);
                }
            }
            else
            {
                finishUpdate(12);
            }
        }
        else
            if ("updatehelper.confirm_sw_install".equals(tag))
            {
                if (button == 2)
                {
                    SoftwareUpdatePackageUtility.launchInstall(this, SoftwareUpdatePackageUtility.getSoftwareUpdatePackagePath());
                    finishUpdate(11);
                }
                else
                {
                    // A declined install removes the downloaded package so it is not offered
                    // again, and the flow ends with 13.
                    SoftwareUpdatePackageUtility.clearUpdatePackage();
                    finishUpdate(13);
                }
            }
            else
                if ("updatehelper.confirm_subscription_key_change".equals(tag))
                {
                    if (button == 2)
                    {
                        // The notification is cancelled on accept even when no new key is pending.
                        new NotificationHelper(MobileSecurityApplication.getAppContext())
                                .notificationManager.cancel(-40);
                    }
                    if (button == 2 && subscriptionKeyChange != null)
                    {
                        // The new key is saved to the settings cache and copied into
                        // subscriptionKey so that the next onStatus sends it. The check then
                        // restarts with progress dialog 3.
                        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.LONG_SUBSCRIPTION_NUMBER, subscriptionKeyChange);
                        subscriptionKey = subscriptionKeyChange;
                        startingDialog = 3;
                        startUpdateCheck();
                    }
                    else
                    {
                        // Declining, or accepting without a pending key, closes the activity
                        // without touching the updater.
                        finish();
                    }
                }
                else
                    if ("updatehelper.subs_removed".equals(tag))
                    {
                        Context context = MobileSecurityApplication.getAppContext();
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        // CLEAR_TOP returns to an existing main screen and removes the screens
                        // above it, then this activity closes.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();
                    }
                    else
                        if ("updatehelper.update_failed".equals(tag))
                        {
                            finish();
                        }
    }

    @Override
    public final void onDetection(DialogRequest dialogRequest)
    {
        // Forwards each progress report to the download dialog.
        AppDialog.updateDownloadProgress(dialogRequest);
    }

    @Override
    public final void onStatus(int result)
    {
        // Status 1 moves on to the update request. Any other status ends the flow with that status
        // as the result.
        if (result == 1)
        {
            if (subscriptionKey == null || subscriptionKey.length() == 0)
            {
                UpdaterManagerClient.getInstance().requestUpdate(null, false);
            }
            else
            {
                // The long flag follows the key length. For example, a 28-character key is sent
                // with true, and a normalized shorter key is sent with false.
                boolean isLongSubscriptionKey = subscriptionKey.length() == 28;
                UpdaterManagerClient.getInstance().requestUpdate(subscriptionKey, isLongSubscriptionKey);
                // After a key change, the key is cleared once sent, so a later status does not
                // send it again.
                if (subscriptionKeyChange != null)
                {
                    subscriptionKey = null;
                }
            }
        }
        else
        {
            finishUpdate(result);
        }
    }

    @Override
    public final void onFileResult(int result, UpdateInfo.FileInfo fileInfo)
    {
        // The file details are kept for the download and install dialogs. Any result other than 1
        // ends the flow with that result.
        if (result == 1)
        {
            newSwVersion = fileInfo.version;
            newSwSize = fileInfo.size;
            newSwForced = fileInfo.forced;
            // If another owner holds the updater, nothing more happens here and the flow waits for
            // later callbacks.
            boolean isOwnerTaken = !UpdaterManagerClient.getInstance().acquireOwner(UpdateHelperActivity.class);
            boolean isUpdating = isOwnerTaken;
            if (!isUpdating)
            {
                if (updateInfoCheck)
                {
                    finishUpdate(-1);
                }
                else
                {
                    if (activationType != 11)
                    {
                        // Except for activation type 11, remote settings are prepared with a
                        // notification request before the promotion download starts.
                        Intent msg = new Intent(UpdateHelperActivity.this, RemoteSettingsService.class);
                        msg.putExtra("rss.extra.show_notification", true);
                        RemoteSettingsService.prepare(UpdateHelperActivity.this, msg);
                    }
                    UpdaterManagerClient.getInstance().requestPromotionDownload();
                }
            }
        }
        else
        {
            finishUpdate(result);
        }
    }

    @Override
    public final void onProgress(int result)
    {
        if (result == 1)
        {
            // The initialized state of the app environment is cleared before the flow ends with
            // -1.
            AppEnvironment.clearInitialized();
            finishUpdate(-1);
        }
        else
        {
            finishUpdate(result);
        }
    }

    @Override
    public final void onError(int result)
    {
        if (result == 1)
        {
            // A result of 1 launches install of the downloaded package and ends the flow with 11,
            // the same as a confirmed install. Any other result ends the flow with that value.
            SoftwareUpdatePackageUtility.launchInstall(this, SoftwareUpdatePackageUtility.getSoftwareUpdatePackagePath());
            finishUpdate(11);
        }
        else
        {
            finishUpdate(result);
        }
    }

    @Override
    public final String getScreenName()
    {
        return "update_helper_activity";
    }
}
