/*
 * Handles a push message: parses the client info string, derives a command from its sdkName with
 * SmsCommandParser, and for "cmd_update" schedules an update run. It returns true only in that
 * case.
 */
package com.telteno.ms.engine;

import android.content.Context;

import app.core.ClientInfo;
import app.core.PermissionChecker;
import app.core.SmsCommandParser;
import app.core.UpdateAlarmScheduler;

/**
 * MSP push commands.
 */

public class MspPushReceivedHandler implements PermissionChecker {
    public MspPushReceivedHandler(Context context) {
        this.context = context;
    }

    private Context context;

    @Override
    public final boolean handleMessage(Context requestOwner, String clientInfoAsStr) {
        boolean handled = false;
        ClientInfo clientInfo = new ClientInfo(clientInfoAsStr);
        String namespace = clientInfo.sdkName;
        String command = SmsCommandParser.parse(requestOwner, namespace, 2);
        if ("cmd_update".equals(command)) {
            // A delay of 0 schedules the update alarm to run right away.
            UpdateAlarmScheduler.getInstance().scheduleAfter(0L);
            handled = true;
        }

        return handled;
    }
}
