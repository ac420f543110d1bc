/*
 * Carries out the alarm part of an anti-theft request. The constructor turns the command argument
 * into a repetition count and a reset flag. start either runs the passcode check through
 * verifyRequest or posts the execute message directly. execute starts SoundAlarmService and then
 * either reports a result or sends a response whose reply finishes the command.
 */
package com.telteno.ms.antitheft;

import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.SoundAlarmService;

import java.util.Calendar;

import app.core.AntiTheftController;
import app.core.InactivityLockController;

/**
 * Implements an alarm command of an anti-theft request. The command starts
 * playing the alarm sound.
 */
public class AlarmCommand extends ATCommand {

    final private String tag2 = "AlarmCommand";
    protected final Context context;
    // Tells how many times the sound is repeated
    protected final int repetitionCount;
    protected final boolean resetAlarm;

    /**
     * Parsing traced: a null, empty or non-numeric argument gives -1, "5" gives 5, "-7" is raised
     * to -1, "0" gives 0, and "-2" sets the reset flag with a count of 0.
     */
    public AlarmCommand(Context context, ATCommandRequest request) {
        super(request);
        this.context = context;
        String argument = request.commandArgument;
        boolean reset = false;
        int numberOfRepetitions = -1;
        if (argument != null && argument.length() > 0) {
            try {
                numberOfRepetitions = Integer.parseInt(argument);
            } catch (NumberFormatException e) {
            }
            reset = numberOfRepetitions == -2;
        }
        if (!reset) {
            numberOfRepetitions = Math.max(numberOfRepetitions, -1);
        } else {
            numberOfRepetitions = 0;
        }
        this.repetitionCount = numberOfRepetitions;
        this.resetAlarm = reset;
    }

    @Override
    void start() {
        // A count of 0, which includes the reset case, skips the passcode check; message 320 makes
        // ATCommand call execute.
        if (repetitionCount != 0) {
            verifyRequest();
        } else {
            handler.sendEmptyMessage(320);
        }
    }

    @Override
    void cancel() {
        // Passes the reset flag on, so the SD card receiver is enabled only for a reset request.
        AntiTheftController.getInstance().getLockManager().setSdCardReceiverEnabled(resetAlarm);
    }

    @Override
    protected final void execute() {
        // starts the alarm service
        Intent intent = new Intent(context, SoundAlarmService.class);
        intent.putExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", repetitionCount);
        context.startService(intent);
        boolean hasSecurityCode;
        int requestType = request.requestType;
        // Type 6 finishes at once without a response. Other types send one only when a security
        // code exists, with a null body, so the message is the registration id plus buildMessage.
        if (requestType == 6) {
            // Not need to response
            super.sendResult(true);
        } else {
            if (this.request.securityCode != null && this.request.securityCode.length() > 0) {
                hasSecurityCode = true;
            } else {
                hasSecurityCode = false;
            }
            if (hasSecurityCode) {
                this.request.sendResponse(null, Calendar.getInstance().getTimeInMillis(), this);
            }
        }
    }

    /**
     * Counts as executed only for request type 3, when the check allowed it and the device lock
     * has completed.
     */
    @Override
    protected boolean processResult(boolean allowed) {
        return allowed &&
                InactivityLockController.getInstance().isLockCompleted() &&
                request.requestType == 3;
    }

}
