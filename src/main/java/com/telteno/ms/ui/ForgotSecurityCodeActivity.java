/*
 * Lets a user who forgot the security code ask the server for a reset. On first creation it
 * finishes when no email address is stored; otherwise it starts UpdateHelperActivity for an
 * update-info check, keeps the result code in a RetainWrapper, and onPostResume then shows either
 * the forgot-code dialog or an error dialog. Confirming that dialog starts a ResetRequester, which
 * posts the reset request on a background thread and reports IN_PROGRESS, OK or ERROR through its
 * Handler to the attached ResetRequestListenerImpl. The RetainWrapper, and with it a running
 * requester, survives configuration changes; the listener is detached before retention and on
 * destroy, and reattached in onCreate.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.ForgotSecurityCodeDialog;

import app.core.AntiTheftController;
import app.core.InactivityLockController;
import app.core.MessageType;
import app.core.RemoteCommandSender;
import app.core.SecureHttpClient;
import app.core.UpdateRequestBuilder;
import app.core.UpdateTransport;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

public class ForgotSecurityCodeActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
    //<editor-fold defaultstate="collapsed" desc="FIELDS">
    private final int updateRequestCode = 900;

    private final String forgotDialogTag = "forgot_sec_code_dlg";
    private final String updateErrorDialogTag = "update_client_error_dlg";
    private final String resetProgressDialogTag = "reset_progress_dlg";

    private final int resetTimeoutMillis = 4000;

    /**
     * Created anew in each onCreate and attached to a retained requester, so status callbacks
     * reach the current activity instance.
     */
    private ResetRequestListenerImpl listener;
    private RetainWrapper retainWrapper;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="LIFECYCLE">
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        listener = new ResetRequestListenerImpl();

        // Non-null only when a previous instance handed over its wrapper on a configuration
        // change; null on a fresh start.
        retainWrapper = (RetainWrapper) getLastCustomNonConfigurationInstance();

        if (retainWrapper == null) {
            if (TextUtils.isEmpty(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.EMAIL_ADDRESS)))
            {
                // We are done here: There is no email address to request a reset email to.
                finish();
            }
            else
            {
                // Force an update info check first.
                final Intent i = new Intent(this, UpdateHelperActivity.class);
                i.putExtra("updatehelper.starting_dialog_code", 5);
                i.putExtra("updatehelper.update_info_check", true);
                startActivityForResult(i, updateRequestCode);
            }

        } else if (retainWrapper.requester != null)
            retainWrapper.requester.attachListener(listener);
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        // retainWrapper stays null until onActivityResult stores the update result, so nothing
        // shows while UpdateHelperActivity is still running. Android delivers onActivityResult
        // before the activity resumes, so the result is already in place here.
        if(retainWrapper != null)
            if(retainWrapper.resultCode == Activity.RESULT_OK)
            {
                // Dialog was showing before, do nothing
                if(getSupportFragmentManager().findFragmentByTag(forgotDialogTag) != null)
                    return;

                // Update client returned OK, not started a reset process yet
                if(retainWrapper.requester == null)
                {
                    // Shown only while no requester exists; once the user has confirmed, progress
                    // is reported through the listener instead.
                    ForgotSecurityCodeDialog d = new ForgotSecurityCodeDialog();
                    d.showing = true;
                    d.show(getSupportFragmentManager(), forgotDialogTag);
                }
            }
            else
                // Something went wrong while trying to get update info code
                showDialog(updateErrorDialogTag);
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance()
    {
        // Before callee detaches, detach listener from requester:
        if (retainWrapper != null && retainWrapper.requester != null)
            retainWrapper.requester.attachListener(null);

        // The same wrapper object reaches the next instance through
        // getLastCustomNonConfigurationInstance in onCreate.
        return retainWrapper;
    }

    @Override
    public void onDestroy()
    {
        // Trace: with no email stored, onCreate calls finish while the wrapper is still null, so
        // the support page opens; the same happens when getValue(32) is empty after RESULT_OK.
        // Once a wrapper exists, finishing sends the password verification fail broadcast,
        // whatever the reset outcome.
        if (isFinishing()) {
            // Nothing was requested, point the user to support:
            if (retainWrapper == null) {
                UiHelper.openUrl(this, "https://support.example/support");

            // Report the failed password verification:
            } else {
                final Intent intent = new Intent("telteno.CustomBroadcastIntent.password_verification_fail");
                intent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", true);
                sendBroadcast(intent);
            }
        }

        // Always detach the listener (never hold a reference to the callee):
        if (retainWrapper != null && retainWrapper.requester != null)
            retainWrapper.requester.attachListener(null);

        super.onDestroy();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="ACTIVITY RESULT">
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Example: RESULT_OK with an empty getValue(32) finishes without a wrapper.
        // RESULT_CANCELED (0) creates a wrapper holding 0, and because that is not RESULT_OK,
        // onPostResume then shows the error dialog.
        if (requestCode == updateRequestCode) {
            if (resultCode == Activity.RESULT_OK &&
                    TextUtils.isEmpty(FsmsUpdateInformation.getInstance(this).getValue(32))) {

                // We are done here: nothing to reset with.
                finish();

            } else {

                // Keep the result: an error will show the error dialog, whereas success will show the
                // forgotten security code dialog that allows you to proceed to actually reset your PIN.
                retainWrapper = new RetainWrapper();
                retainWrapper.resultCode = resultCode;

            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="DIALOG BASE OVERRIDES">
    @Override
    protected final String createDialog(String tag)
    {
        if (updateErrorDialogTag.equals(tag))
        {
            // Uses the stored result code, which is either the update helper's code or the -25 set
            // by the listener after a failed reset.
            return UiHelper.showErrorMessage(retainWrapper.resultCode, this, this, updateErrorDialogTag);

        } else if (resetProgressDialogTag.equals(tag)) {

            return AppDialog.showProgressDialog(8, resetProgressDialogTag, this, this);
        } else
            return null;
    }

    @Override
    public final void onDialogResult(int type, String tag)
    {
        super.onDialogResult(type, tag);

        // Closing the error dialog ends the activity, so an error never leads back to the
        // forgot-code dialog.
        if (updateErrorDialogTag.equals(tag))
            finish();
    }

    @Override
    public final void onDialogResult(String tag, int result, Bundle data)
    {
        if(forgotDialogTag.equals(tag))
            if(result == DialogInterface.BUTTON_POSITIVE)
            {
                // start runs before attachListener. start sets resultStatus to IN_PROGRESS
                // synchronously, so the UPDATE_STATUS posted by attachListener delivers 1 and the
                // progress dialog appears. Any non-positive answer finishes the activity.
                retainWrapper.requester = new ResetRequester();
                retainWrapper.requester.start();
                retainWrapper.requester.attachListener(listener);

            } else
                finish();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="HELPER">
    @Override
    public final String getScreenName() {
        return "forgot_security_code_activity";
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="LISTENER">
    class ResetRequestListenerImpl implements ResetRequester.ResetRequesterListener
    {
        private ForgotSecurityCodeActivity activity = ForgotSecurityCodeActivity.this;

        @Override
        public final void onResetStatus(int status)
        {
            // Status values other than the three constants, such as the initial 0, are ignored.
            if(status == ResetRequester.ResetRequesterListener.IN_PROGRESS)
            {
                activity.showDialog(resetProgressDialogTag);

            } else if (status == ResetRequester.ResetRequesterListener.OK){

                AppDialog.hideDialog(resetProgressDialogTag, activity);

                final RemoteCommandSender commandSender = AntiTheftController.getInstance().getSettingsNotifier();
                // The pending flag is cleared before locking starts, so the lock runs only once
                // for this reset.
                if (commandSender.isLockPending()){
                    commandSender.setLockPending(false);
                    Toast.makeText(activity, "Device will be locked in a few seconds.", Toast.LENGTH_LONG).show();
                    InactivityLockController.getInstance().startLocking();
                }
                activity.finish();

            } else if (status == ResetRequester.ResetRequesterListener.ERROR) {

                // -25 replaces the update result, so the error dialog built in createDialog
                // reflects the reset failure; dismissing it finishes the activity through
                // onDialogResult.
                retainWrapper.resultCode = -25;
                activity.showDialog(updateErrorDialogTag);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="NESTED CLASSES">

    /**
     * Wrapper class for data we want to persist.
     */
    class RetainWrapper
    {
        private ForgotSecurityCodeActivity owner = ForgotSecurityCodeActivity.this;
        /**
         * Null until the user confirms the forgot-code dialog; its presence tells onPostResume not
         * to show that dialog again.
         */
        ResetRequester requester;
        int resultCode;
    }

    /**
     * Helper class that sends the reset request on a background thread and reports its status.
     */
    static class ResetRequester implements Handler.Callback
    {
        public interface ResetRequesterListener
        {
            int IN_PROGRESS = 1;
            int OK = 2;
            int ERROR = 3;

            void onResetStatus(int status);
        }

        /**
         * Internal code for delivering the current status. 10 stays apart from the status values 1
         * to 3, which also travel as message codes.
         */
        private static final int UPDATE_STATUS = 10;

        private ResetRequesterListener resetListener;
        private int pendingStatus = UPDATE_STATUS;

        /**
         * 0 means not started; start sets IN_PROGRESS, and handleMessage sets OK or ERROR.
         */
        volatile int resultStatus = 0;
        /**
         * Built with no Looper argument, so it uses the Looper of the thread that constructs the
         * requester, and messages from the worker thread are handled there.
         */
        final Handler handler = new Handler(this);

        /**
         * Posting UPDATE_STATUS hands the new listener the current status right away; for example,
         * after a rotation a finished reset still reaches the new activity. Passing null stops
         * delivery, because the UPDATE_STATUS handling skips a null listener.
         */
        final synchronized void attachListener(ResetRequesterListener listener)
        {
            resetListener = listener;
            handler.sendEmptyMessage(UPDATE_STATUS);
        }

        /**
         * Starts the reset request once; later calls do nothing.
         */
        final void start()
        {
            // The check and the IN_PROGRESS write share the lock, so two calls cannot both start a
            // thread.
            synchronized (this) {
                if (resultStatus != 0)
                    return;
                resultStatus = ResetRequesterListener.IN_PROGRESS;
            }

            new Thread()
            {
                @Override
                public void run()
                {
                    Context context = MobileSecurityApplication.getAppContext();
                    Closeable response = null;
                    try {
                        UpdateTransport connection = new UpdateTransport(context);
                        URL url = new URL(connection.requestBuilder.buildUrl(MessageType.mmtAntitheftReset));
                        SecureHttpClient client = connection.httpClient;
                        UpdateRequestBuilder builder = connection.requestBuilder;
                        Hashtable<String, String> params = new Hashtable<>();
                        FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(builder.context);
                        params.put("KEY", information.getDescription());
                        params.put("AVS_ID_CODE", information.getVersion());
                        // A null response counts as ERROR, as does any exception thrown while
                        // building or sending the request.
                        response = connection.readResponse(client.post(url, UpdateRequestBuilder.encodeParams(params)));
                        handler.sendEmptyMessage(response != null ? ResetRequesterListener.OK : ResetRequesterListener.ERROR);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(ResetRequesterListener.ERROR);
                    } finally {
                        if (response != null) {
                            try {
                                response.close();
                            } catch (IOException e) {
                                e.getMessage();
                            }
                        }
                    }
                }
            }.start();
        }

        @Override
        public boolean handleMessage(Message msg)
        {
            // Results from the worker are stored first and then sent on as UPDATE_STATUS, so
            // delivery always goes through the synchronized path that reads the attached listener.
            if (msg.what == ResetRequesterListener.OK || msg.what == ResetRequesterListener.ERROR)
            {
                resultStatus = msg.what;
                handler.sendEmptyMessage(UPDATE_STATUS);
                return true;

            } else if (msg.what == UPDATE_STATUS) {
                // Synchronized with attachListener, so the listener cannot be swapped while it is
                // being called.
                synchronized (this) {
                    if (resetListener != null) {
                        resetListener.onResetStatus(resultStatus);
                    }
                }
            }

            return false;
        }
    }
    //</editor-fold>
}
