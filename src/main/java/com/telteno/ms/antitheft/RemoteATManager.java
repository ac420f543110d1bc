/*
 * Turns stored requests into running commands on a dedicated handler thread. dispatchRequest loads
 * a request by row id on the caller's thread and posts it; handleMessage picks a command class
 * from the request type and whether the finder feature is enabled, records it in a map keyed by
 * row id and starts it. Commands report back through onRequestDone, which drops the map entry and,
 * for requests reported as not finished, deletes the stored row. The map is guarded by the
 * manager's lock, and after shutdown any request that still reaches handleMessage is finished
 * unsuccessfully.
 */
package com.telteno.ms.antitheft;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;
import java.util.Iterator;

import app.core.AntiTheftController;
import app.core.ProtectionFeature;

final class RemoteATManager implements Handler.Callback, ATCommandRequest.RequestListener
{
    private final String                        tag              = "RemoteATManager";

    /**
     * Volatile because shutdown writes it while handleMessage reads it on the handler thread.
     */
    private volatile boolean                    running;

    /**
     * Package-visible so RemoteATService can read and edit it directly; keys are request row ids,
     * so at most one command per stored request.
     */
    final HashMap<Long, ATCommand>              commands;

    private final HandlerThread                 thread;

    private final Handler                       handler;

    /**
     * The only message what handled here; any other value makes handleMessage return false.
     */
    private static final int                    MSG_DISPATCH_REQUEST = 45000;

    private final Context                       context;

    RemoteATManager()
    {
        commands = new HashMap<Long, ATCommand>();
        thread = new HandlerThread("remote AT");
        thread.start();

        // Passing this as the callback makes handleMessage run on the "remote AT" thread rather
        // than on the caller's thread.
        handler = new Handler(thread.getLooper(), this);
        running = true;
        context = MobileSecurityApplication.getAppContext();
    }

    /**
     * Does nothing when the row is missing, for example when it was deleted between getRequestIds
     * and this call.
     */
    final synchronized void dispatchRequest(long timestamp, String code)
    {
        ATCommandRequest request = RemoteATDatabase.getInstance().getRequest(timestamp, code);
        if (request != null)
        {
            handler.sendMessage(handler.obtainMessage(MSG_DISPATCH_REQUEST, request));
        }
    }

    final synchronized boolean hasCommand(long timestamp)
    {
        return commands.containsKey(timestamp);
    }

    final synchronized void removeCommand(long timestamp)
    {
        commands.remove(timestamp);
    }

    final synchronized void shutdown()
    {
        running = false;
        thread.quit();
    }

    @Override
    public final synchronized boolean handleMessage(Message msg)
    {
        boolean used = false;
        switch (msg.what)
        {
            case MSG_DISPATCH_REQUEST:
            {
                final ATCommandRequest request = (ATCommandRequest) msg.obj;
                if (request != null)
                {
                    if (!running)
                    {
                        request.finish(false);
                    }
                    else
                    {
                        // A second dispatch of a request that already has a command is dropped
                        // without calling finish; only the wake lock taken for this delivery is
                        // released.
                        if (commands.containsKey(request.timestamp))
                        {
                            // request is already running - release wake lock and exit
                            if (request.wakeLock != null && request.wakeLock.isHeld())
                            {
                                request.wakeLock.release();
                            }
                            return true;
                        }
                        // Type numbers match the service actions: 1 LOCK, 2 WIPE, 3 ALARM, 4
                        // LOCATE, 5 RESET, 6 ALARM_OFF, 8 SIM_CHANGE_LOCK. For example, type 1
                        // with the finder disabled and a non-empty security code becomes a
                        // LockCommand, and with no code a LocateCommand with its flag set to true.
                        ATCommand command = null;
                        boolean finderEnabled = ProtectionFeature.FINDER.isResourceEnabled(context);
                        switch (request.requestType)
                        {
                        case 1:
                        {
                            if (finderEnabled)
                            {
                                command = new FinderLockCommand(context, request);
                            }
                            else if (request.securityCode != null && request.securityCode.length() > 0)
                            {
                                command = new LockCommand(request);

                            }
                            else
                            {
                                command = new LocateCommand(context, request, true);
                            }
                        }
                        break;
                        case 3:
                        case 6:
                        {
                            if (finderEnabled)
                            {
                                command = new AlarmNoLockCommand(context, request);
                            }
                            else
                            {
                                // Without the finder, the alarm locks only when the settings
                                // report a sufficient password; otherwise the alarm runs without
                                // locking.
                                if (AntiTheftController.getInstance().getSettingsNotifier().isSufficientPassword())
                                {
                                    command = new AlarmCommand(context, request);
                                }
                                else
                                {
                                    command = new AlarmNoLockCommand(context, request);
                                }
                            }
                        }
                        break;
                        case 2:
                        {
                            if (finderEnabled)
                            {
                                command = new FinderWipeCommand(context, request);
                            }
                            else
                            {
                                command = new WipeCommand(context, request);
                            }
                        }
                        break;
                        case 4:
                        {
                            if (finderEnabled)
                            {
                                command = new FinderLocateCommand(context, request);
                            }
                            else
                            {
                                command = new LocateCommand(context, request, false);
                            }
                        }
                        break;
                        case 5:
                        {
                            // A reset without a code is finished unsuccessfully and its stored row
                            // deleted. With a code, every running
                            // command is cancelled and its stored row deleted before the reset
                            // starts.
                            if (request.securityCode != null && request.securityCode.length() > 0)
                            {
                                /* cancel all running commands */
                                command = new ResetCommand(request);

                                // Removal goes through the iterator so the map can shrink while it
                                // is walked; the deleteRequest call then notifies the service,
                                // whose removeCommand on the same key is a no-op because the entry
                                // is already gone.
                                Iterator<Long> it = commands.keySet().iterator();
                                while (it.hasNext())
                                {
                                    final long timestamp = it.next();

                                    ATCommand cmd = commands.get(timestamp);
                                    cmd.cancel();
                                    it.remove();
                                    RemoteATDatabase.getInstance().deleteRequest(timestamp);
                                }
                            }
                            else
                            {
                                request.finish(false);
                            }
                        }
                        break;
                        case 8:
                            command = new LockCommand(request);
                            break;
                        // Covers type 0, 7 and any other value: the request is finished
                        // unsuccessfully and no command is stored.
                        default:
                            request.finish(false);
                            break;
                        }
                        if (command != null)
                        {
                            // The listener is set and the entry stored before start, so a command
                            // that reports done from within start finds its entry there to remove;
                            // with put after start the entry would stay behind.
                            request.listener = this;
                            commands.put(request.timestamp, command);
                            command.start();
                        }
                    }
                }
                used = true;
            }
            break;
        }
        return used;
    }

    /**
     * May be called from any thread the command uses; removeCommand takes the manager's lock. A
     * request reported as finished keeps its stored row, and one reported as not finished has its
     * row deleted.
     */
    @Override
    public final void onRequestDone(long timestamp, boolean isFinished)
    {
        removeCommand(timestamp);
        if (!isFinished)
        {
            RemoteATDatabase.getInstance().deleteRequest(timestamp);
        }
    }
}
