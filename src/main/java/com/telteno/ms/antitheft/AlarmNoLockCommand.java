package com.telteno.ms.antitheft;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.ui.AlarmSilencerActivity;

import app.core.AntiTheftController;
import app.core.FeatureSettings;
import app.core.ProtectionFeature;

/**
 * Implements an alarm command of an anti-theft request that does not lock
 * the device. The command shows the alarm screen and plays the alarm sound
 * if the finder feature allows the alarm command.
 */
class AlarmNoLockCommand extends AlarmCommand {

    public AlarmNoLockCommand(Context context, ATCommandRequest request) {
        super(context, request);
    }

    @Override
    final void start() {
        // The alarm runs only if the finder feature is on and the alarm command is both listed as
        // enabled and allowed.
        boolean allowed = ProtectionFeature.FINDER.isEnabled(context);
        if (allowed) {
            AntiTheftController app = AntiTheftController.getInstance();
            // feature is used so make sure that alarm command is allowed
            allowed = app.getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_ALARM);
            allowed = allowed && app.isCommandAllowed(FeatureSettings.CommandType.COMMAND_ALARM);
        }
        if (allowed) {
            // The silence button is shown only when a sound is actually played, i.e. repetitions
            // are not zero.
            showAlarmScreen(repetitionCount != 0, resetAlarm);
            // This variant plays the alarm without the passcode check or device lock.
            handler.sendEmptyMessage(320);
        } else {
            super.sendResult(false);
        }
    }

    @Override
    final void cancel() {
        showAlarmScreen(false, resetAlarm);
        super.cancel();
    }

    /**
     * Starts an activity that shows the alarm screen.
     */
    private void showAlarmScreen(boolean needSilentButton, boolean reset) {
        Intent alarmScreen = new Intent(context, AlarmSilencerActivity.class);
        // Starting from a non-activity context needs NEW_TASK; SINGLE_TOP and REORDER_TO_FRONT
        // reuse a screen already shown.
        alarmScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!needSilentButton) {
            // tells the alarm screen to hide the silence button
            alarmScreen.putExtra("alarm_stopped",
                    true);
        }
        if (reset) {
            alarmScreen.putExtra("alarm_reset", true);
        }
        context.startActivity(alarmScreen);
    }

    @Override
    protected final boolean processResult(boolean allowed) {
        // Never reported as executed.
        return false;
    }
}
