package com.telteno.ms.antitheft;

import android.content.Context;

import app.core.AntiTheftController;
import app.core.FeatureSettings;
import app.core.ProtectionFeature;

/**
 * Implements a wipe command of an anti-theft request. The command is
 * executed only if the finder feature allows it.
 */
class FinderWipeCommand extends WipeCommand {

    /**
     * Stays false unless the feature checks below pass, which also makes processResult report not
     * executed.
     */
    private boolean enabled = false;

    public FinderWipeCommand(Context context, ATCommandRequest request) {
        super(context, request);
    }

    @Override
    protected final void start() {
        boolean allowed = ProtectionFeature.FINDER.isEnabled(context);
        if (allowed) {
            AntiTheftController app = AntiTheftController.getInstance();
            // feature is used so make sure that wipe command is allowed
            allowed = app.getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_WIPE);
            allowed = allowed && app.isCommandAllowed(FeatureSettings.CommandType.COMMAND_WIPE);
            enabled = allowed;
        }
        if (enabled) {
            verifyRequest();
        } else {
            super.sendResult(false);
        }
    }

    @Override
    protected final boolean processResult(boolean allowed) {
        if (allowed) {
            // Suspends scans only when the result step reports allowed.
            suspendVirusScans();
        }
        return enabled;
    }

}
