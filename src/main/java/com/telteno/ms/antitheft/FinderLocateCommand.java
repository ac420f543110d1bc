package com.telteno.ms.antitheft;

import android.content.Context;

import app.core.AntiTheftController;
import app.core.FeatureSettings;
import app.core.ProtectionFeature;

/**
 * Implements a locate command of an anti-theft request. The command is
 * executed only if the finder feature allows it.
 */
class FinderLocateCommand extends LocateCommand {

    public FinderLocateCommand(Context context, ATCommandRequest request) {
        // No device id prefix in the location message.
        super(context, request, false);
    }

    final @Override
    void start() {
        // Locates only if the finder feature is on and the locate command is enabled and allowed;
        // otherwise the request is finished as not executed.
        boolean allowed = ProtectionFeature.FINDER.isEnabled(context);
        if (allowed) {
            AntiTheftController app = AntiTheftController.getInstance();
            // feature is used so make sure that locate command is allowed
            allowed = app.getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_LOCATE);
            allowed = allowed && app.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCATE);
        }
        if (allowed) {
            handler.sendEmptyMessage(320);
        } else {
            super.sendResult(false);
        }
    }

    @Override
    protected final boolean processResult(boolean allowed) {
        // Never reported as executed.
        return false;
    }

}
