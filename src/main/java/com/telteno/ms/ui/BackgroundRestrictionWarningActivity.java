/*
 * Warns that the app's background activity is limited or allowed. The warning text depends on
 * whether ActivityManager reports a background restriction, checked only from API 28. Both buttons
 * post messages to a Handler on this activity, and handleMessage either opens this app's system
 * details settings or just closes. Either way it finishes the task and exits the app. Opening the
 * screen cancels the notification with id -52.
 */
package com.telteno.ms.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackableActivity;

import app.core.CacheMigrator;
import app.core.NotificationHelper;

@TargetApi(28)
public class BackgroundRestrictionWarningActivity extends TrackableActivity implements Handler.Callback
{
    /**
     * Message codes for the Handler; they are also used as case labels in handleMessage.
     */
    private final int dismissMessage = 1;
    private final int settingsMessage = 2;

    private MobileSecurityApplication app;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.background_restriction_popup_v28);
        UiHelper.lockOrientationIfSmallScreen(this);

        app = (MobileSecurityApplication) getApplication();
        handler = new Handler(this);

        TextView message = (TextView) findViewById(R.id.backrs_message);

        // Before API 28 the restriction is not queried, and the other message is shown.
        if(Build.VERSION.SDK_INT >= 28 && CacheMigrator.isBackgroundRestricted((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)))
            message.setText(getString(R.string.limited_background_data_and_synchronization_message, "Sample Shield"));
        else
            message.setText(getString(R.string.all_background_data_and_synchronization_message, "Sample Shield"));

        ((Button) findViewById(R.id.backrs_homescreen_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Button clicks only post a message, so the action runs later through
                // handleMessage.
                handler.sendEmptyMessage(settingsMessage);
            }
        });

        ((Button) findViewById(R.id.backrs_do_nothing_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handler.sendEmptyMessage(dismissMessage);
            }
        });

        new NotificationHelper(app).notificationManager.cancel(-52);
    }

    @Override
    public final String getScreenName() {
        return "background_restriction_warning_activity";
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case settingsMessage:
                // FLAG_ACTIVITY_NEW_TASK is added because this task is removed and the app exits
                // right after the settings screen is started.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);

                finishAndRemoveTask();
                app.exitApp();
                return true;

            case dismissMessage:
                finishAndRemoveTask();
                app.exitApp();
                return true;
        }

        // Returning false leaves unknown messages to the Handler's default handling.
        return false;
    }
}
