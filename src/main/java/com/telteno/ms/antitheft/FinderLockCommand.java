package com.telteno.ms.antitheft;

import android.content.Context;

import app.core.AntiTheftController;
import app.core.FeatureSettings;
import app.core.ProtectionFeature;

/**
 * Implements a lock command of an anti-theft request. The command is
 * executed only if the finder feature allows it.
 */
class FinderLockCommand extends LockCommand {

    private final Context context;

    public FinderLockCommand(Context context,
            ATCommandRequest request) {
        super(request);
        this.context = context;
    }

    @Override
    final void start() {
        // Locks only if the finder feature is on and the lock command is enabled and allowed;
        // otherwise the request is finished as not executed.
        boolean allowed = ProtectionFeature.FINDER.isEnabled(context);
        if (allowed) {
            AntiTheftController app = AntiTheftController.getInstance();
            // feature is used so make sure that lock command is allowed
            allowed = app.getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_LOCK);
            allowed = allowed && app.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK);
        }
        if (allowed) {
            // Goes through the passcode check, so an unlocked device gets locked before execute.
            verifyRequest();
        } else {
            super.sendResult(false);
        }
    }

}
