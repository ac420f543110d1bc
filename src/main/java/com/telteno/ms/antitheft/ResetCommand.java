/*
 * Carries out a remote reset: it opens the reset screen, marks the device locked, switches
 * parental control off unless the parenting sign-in flag is set, and then reports back through the
 * request. start does this work on the calling thread and queues message 400 on the inherited
 * handler, and handleMessage answers that message by sending the response with the current time,
 * passing any other message to the base class.
 */
package com.telteno.ms.antitheft;

import android.content.Intent;
import android.os.Message;

import com.telteno.antitheft.AntitheftResetActivity;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Calendar;

import app.core.AntiTheftController;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

final class ResetCommand extends ATCommand
{
    /**
     * Used only to link start with handleMessage, so the response is sent from the handler's queue
     * rather than from inside start.
     */
    private final int resetMessageId = 400;

    public ResetCommand(ATCommandRequest request)
    {
        super(request);
    }

    @Override
    final void start()
    {
        final AntiTheftController controller = AntiTheftController.getInstance();

        // The controller is registered as a settings listener before the reset screen opens.
        controller.getSettingsNotifier().addListener(controller);
        
        final Intent intent = new Intent(controller.appContext, AntitheftResetActivity.class);
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller.appContext.startActivity(intent);
                        
        // RemoteATService.clearLockFlag sets this back to false after a user-present event.
        controller.getLockManager().setLocked(true);

        /* turn parental control off unless signed in to parenting */
        final ApplicationSettings settings = ApplicationSettings.loadCache();
        if (!settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING))
        {
            ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
        }
        handler.sendEmptyMessage(resetMessageId);
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        boolean handled = false;
        if (msg.what == resetMessageId)
        {
            // The response carries no payload and the current time in milliseconds, and passes
            // this command as the third argument.
            request.sendResponse(null, Calendar.getInstance().getTimeInMillis(), this);

            handled = true;
        }
        else
        {
            handled = super.handleMessage(msg);
        }
        return handled;
    }

    /**
     * Handle actual response in handleMessage().
     */
    @Override
    protected final boolean processResult(boolean isSupported)
    {
        boolean reset = false;
        return reset;
    }
}
