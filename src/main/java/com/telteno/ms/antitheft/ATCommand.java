package com.telteno.ms.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import app.core.AntiTheftController;
import app.core.InactivityLockController;
import app.core.RemoteCommandSender;

/**
 * Base class of a command run for an anti-theft request. The command steps
 * are driven through a handler.
 */
abstract class ATCommand implements Handler.Callback {

    final private String tag = "ATCommand";
    private final BroadcastReceiver lockCompleteReceiver;

    protected Handler handler;
    protected final ATCommandRequest request;
    private int executeMessage = 320;
    private int resultMessage = 321;
    private int checkMessage = 322;

    /**
     * Schedules the steps on a handler tied to the looper of the creating thread, so execute,
     * check and result all run in order on that thread.
     */
    ATCommand(ATCommandRequest request) {
        ATCommand self = this;
        // One-shot receiver: on the lock-complete broadcast it unregisters itself before queuing
        // execution, so one lock leads to exactly one execute.
        lockCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("telteno.CustomBroadcastIntent.device_locking_complete")) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(self.lockCompleteReceiver);
                    self.handler.sendEmptyMessage(executeMessage);
                }
            }
        };
        this.request = request;
        handler = new Handler(this);
    }

    /**
     * Starts up a new command.
     */
    abstract void start();

    /**
     * Cancels a command that is in progress.
     */
    void cancel() {
    }

    /**
     * Gets the request type of the ongoing command.
     */
    final int getRequestType() {
        return request.requestType;
    }

    /**
     * Lets the command to send a request response.
     */
    final void sendResult(boolean allowed) {
        handler.sendMessage(handler.obtainMessage(resultMessage, allowed ? 1 : 0, 0));
    }

    /**
     * Executes the actual command.
     */
    protected void execute() {
    }

    /**
     * Processes the command results. Returns true if command was executed.
     */
    protected abstract boolean processResult(boolean allowed);

    /**
     * If the device is already locked the command is executed. Otherwise the
     * passcode check decides whether the command is executed right away or
     * after the device has been locked.
     */
    protected final void verifyRequest() {
        if (InactivityLockController.getInstance().isLockCompleted()) {
            handler.sendEmptyMessage(executeMessage);
        } else {
            boolean allowed = false;
            String code = request.passcode;
            RemoteCommandSender settingsNotifier = AntiTheftController.getInstance().getSettingsNotifier();
            // With no passcode configured every request passes; with one configured, a null or
            // empty request passcode leaves allowed false.
            boolean isEmpty = settingsNotifier.isPasscodeEmpty();
            if (isEmpty) {
                allowed = true;
            } else if (code != null && code.length() != 0) {
                allowed = settingsNotifier.checkPasscode(code);
            }
            // A failed check does not reject the request; it makes the check step lock the device
            // first and execute afterwards.
            handler.sendMessage(handler.obtainMessage(checkMessage, allowed ? 1 : 0, 0));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for unknown codes lets other messages fall through to default handling.
        boolean rv = true;
        // The case values equal executeMessage (320), resultMessage (321) and checkMessage (322);
        // keep them in step if those fields change.
        switch (msg.what) {
            case 320: {
                // execute the request
                execute();
                break;
            }
            case 321: {
                // report the result and finish the command
                boolean executed = processResult(msg.arg1 == 1);
                // Every command path ends here, which tells the listener and releases the wake
                // lock.
                request.finish(executed);
                break;
            }
            case 322: {
                // executes right away, or locks the device first and executes
                // once the locking has completed
                int allowed = msg.arg1;
                if (allowed != 0) {
                    execute();
                } else {
                    final Context application = MobileSecurityApplication.getAppContext();
                    final String action = "telteno.CustomBroadcastIntent.device_locking_complete";
                    final IntentFilter filter = new IntentFilter(action);
                    LocalBroadcastManager bcReg = LocalBroadcastManager.getInstance(application);
                    // Register before locking so a lock-complete broadcast sent straight away is
                    // not missed.
                    bcReg.registerReceiver(lockCompleteReceiver, filter);
                    InactivityLockController.getInstance().startLocking();
                }
                break;
            }
            default: {
                rv = false;
                break;
            }
        }
        return rv;
    }
}
