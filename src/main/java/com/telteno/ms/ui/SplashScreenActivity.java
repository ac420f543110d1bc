/*
 * Holds the splash screen until two things have happened: a minimum display time has passed and
 * the application has reported that initialization finished. Both events, along with exit and skip
 * requests, are posted to one Handler created on the main thread, so the flags are set and checked
 * in one place on that thread. onCreate either goes straight on, when the application is already
 * initialized, findOtherAppPackage returns false and the service state is not Undefined, or starts
 * the 3000 ms timer. A negative init result becomes an error or confirm dialog, and any other
 * result opens the next screen. Dialog answers can exit the app or restart init.
 */
package com.telteno.ms.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.core.AppEnvironment;
import app.core.LicenseManager;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;

public class SplashScreenActivity extends TrackableActivity implements MobileSecurityApplication.IApplicationInitObserver,
        AppDialog.IDialogListener, Handler.Callback, View.OnClickListener {
    private MobileSecurityApplication application;
    private final String fatalErrorDialogTag = "FatalInitError";
    private final String uninstallDialogTag = "UninstallPreviousVersion";

    private Handler handler;
    /**
     * splashTimerDone and initDone are set only in handleMessage, and the screen moves on only
     * once both are true.
     */
    private boolean splashTimerDone = false;
    private boolean initDone = false;
    /**
     * Written by onInitStateChanged before MSG_INIT_DONE is posted. Negative values are failures,
     * which handleMessage maps to dialogs.
     */
    private int initResultCode = 0;

    private final int MSG_SPLASH_TIMER_DONE = 1;
    private final int MSG_INIT_DONE = 2;
    private final int MSG_EXIT_APP = 3;
    private final int MSG_SKIP_SPLASH = 4;
    private final int splashDelayMs = 3000;
    /**
     * For result code -101, handleMessage casts this to a CharSequence array and reads indexes 0
     * and 1, so it needs at least two entries.
     */
    private Object initResultPayload = null;
    private boolean fatalErrorShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        UiHelper.lockOrientationIfSmallScreen(this);
        handler = new Handler(this);
        application = (MobileSecurityApplication) getApplication();

        boolean doNoShow = application.isInitialized() && !application.findOtherAppPackage()
                && LicenseManager.getInstance().updateInfo.getServiceState() != ServiceState.Undefined;
        if (doNoShow) {
            // A positive extra delays the launch. For example, 500 launches the next screen after
            // 500 ms without showing the splash or waiting for the timer.
            int skipMs = getIntent().getIntExtra("splashscreen.startup.delay.skip.splash", 0);
            if (skipMs > 0) {
                handler.sendEmptyMessageDelayed(MSG_SKIP_SPLASH, skipMs);
            } else {
                launchNextScreen();
            }
            return;
        }

        // Starting the timer here means a dialog or the next screen appears no sooner than 3000 ms
        // after creation, even if init finishes at once.
        handler.sendEmptyMessageDelayed(MSG_SPLASH_TIMER_DONE, splashDelayMs);

        findViewById(R.id.errorContainer);
        View exitButton = findViewById(R.id.exitButton);
        findViewById(R.id.retryContainer);
        UiHelper.isFeatureEnabled();
        findViewById(R.id.progressContainer).setVisibility(View.GONE);
        exitButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        application.addInitObserver(this);
    }

    @Override
    public void onPause() {
        application.removeInitObserver(this);
        // Pending timer, init and skip messages are dropped only when the activity is finishing.
        // On an ordinary pause they stay queued, so the sequence carries on after resume.
        if (isFinishing()) {
            handler.removeMessages(MSG_INIT_DONE);
            handler.removeMessages(MSG_SPLASH_TIMER_DONE);
            handler.removeMessages(MSG_SKIP_SPLASH);
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exitButton) {
            // reset minimal splash screen timer
            handler.removeMessages(MSG_SPLASH_TIMER_DONE);
            handler.sendEmptyMessage(MSG_SPLASH_TIMER_DONE);
        }
    }

    @Override
    public final void onInitStateChanged(int state, Object extra) {
        application.removeInitObserver(this);
        initResultCode = state;
        initResultPayload = extra;
        handler.sendEmptyMessage(MSG_INIT_DONE);
    }

    @Override
    public final void onDialogResult(int resultCode, String tag) {
        if (uninstallDialogTag.equals(tag)) {
            // 2 is the positive (uninstall) choice of the dialog
            if (resultCode == 2) {
                ContentValues cv = new ContentValues();
                cv.put("fsms.action.uninstall.request", Boolean.TRUE);
                Uri uri = Uri.parse("content://.ms.settings.applicationinfoprovider/info");
                // A failing insert queues MSG_EXIT_APP, but the catch does not return, so
                // beginInit still runs after it.
                try {
                    getContentResolver().insert(uri, cv);
                } catch (Exception e) {
                    handler.sendEmptyMessage(MSG_EXIT_APP);
                }

                application.beginInit();
            } else {
                handler.sendEmptyMessage(MSG_EXIT_APP);
            }

        } else {
            if (fatalErrorShown == false) {
                handler.sendEmptyMessage(MSG_EXIT_APP);
            }

        }
    }

    @Override
    public final void onDialogKey(int keyCode, String tag) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Timer and init messages only set their flag and then fall through to the combined check.
        // Exit and skip messages return early.
        if (msg.what == MSG_SPLASH_TIMER_DONE) {
            splashTimerDone = true;
        } else if (msg.what == MSG_INIT_DONE) {
            initDone = true;
        } else if (msg.what == MSG_EXIT_APP) {
            application.exitApp();
            finish();
            return true;
        } else if (msg.what == MSG_SKIP_SPLASH) {
            launchNextScreen();
            return true;
        }

        // The order of the two events does not matter. For example, init finishing at 1 s waits
        // for the timer at 3 s, and a tap on exit sets the timer flag at once.
        if (splashTimerDone && initDone) {
            if (initResultCode < 0) {
                // map the init failure code to the error dialog to show
                Bundle dialogParams = new Bundle();
                // Failure codes map as follows: -100 to 101, -3 to 102, -2 to 103, -101 to 104 or
                // the confirm dialog, and any other negative code to 105.
                int errorCode = 105;
                if (initResultCode == -100) {
                    errorCode = 101;
                } else if (initResultCode == -3) {
                    errorCode = 102;
                } else if (initResultCode == -2) {
                    errorCode = 103;
                } else if (initResultCode == -101) {
                    CharSequence[] packages = ((CharSequence[]) initResultPayload);

                    dialogParams.putCharSequence("param1", packages[1]);
                    if ("".length() > 0 && "".contentEquals(packages[0])) {
                        dialogParams.putInt("positive_button_res_id", R.string.uninstall);
                        dialogParams.putInt("negative_button_res_id", R.string.button_cancel);
                        AppDialog.showConfirmDialog(211, dialogParams, uninstallDialogTag, this, this);
                        return true;
                    } else {
                        errorCode = 104;
                    }
                }
                AppDialog.showErrorDialog(errorCode, dialogParams, fatalErrorDialogTag, this, this);
            } else {
                // Setting the flag stops onDialogResult from queueing an exit when the hidden
                // error dialog, left from an earlier failed attempt, reports a result.
                fatalErrorShown = true;
                AppDialog.hideDialog(fatalErrorDialogTag, this);
                launchNextScreen();
            }
        }
        return true;
    }

    private void launchNextScreen() {
        // The isFinishing guard keeps a second trigger, for example a skip message after a launch,
        // from starting the next screen twice.
        if (!isFinishing()) {
            Intent launcherActivity = new Intent();

            AppEnvironment.getInstance();
            boolean isEntitled = !"".isEmpty();
            if (isEntitled) {
                launcherActivity.setClass(getApplicationContext(), SidegradePromoActivity.class);
                launcherActivity.putExtra("com.telteno.EXTRA_SHOULD_SHOW_LATER_BUTTON", false);
            } else {
                launcherActivity.setClass(getApplicationContext(), EulaActivity.class);
            }

            startActivity(launcherActivity);
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish();
        }
    }

    @Override
    public final String getScreenName() {
        return "splash_screen_activity";
    }

}
