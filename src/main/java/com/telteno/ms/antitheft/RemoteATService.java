/*
 * Receives remote anti-theft intents, stores each as a request row and hands it to a
 * RemoteATManager to run, staying in the foreground while it works. Intents arrive on the main
 * thread: a check, or a sticky restart with a null intent, re-dispatches stored rows with no
 * running command; a user-present event discards pending requests and cancels running alarms; any
 * other action is mapped to a request type, stored and dispatched. Each database delete removes
 * the matching command and schedules checkRunnable, which stops the service once the request table
 * is empty.
 */
package com.telteno.ms.antitheft;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Collection;

import app.core.AntiTheftController;
import app.core.AppEnvironment;
import app.core.NotificationData;
import app.core.NotificationHelper;
import app.core.PresenceTracker;
import app.core.RemoteCommandHandler;

/**
 * Service takes care of managing and dispatching database-based commands.
 */
public class RemoteATService extends Service implements RemoteATDatabase.RequestDBListener
{
    /**
     * Set to null in onDestroy; onRequestDeleted checks for null so a late delete after shutdown
     * is ignored.
     */
    private RemoteATManager manager;

    /**
     * Set only by the user-present branch and consumed by the next run of checkRunnable, which
     * then clears the lock flag.
     */
    private boolean         resetPending;

    /**
     * Built in onCreate, which runs on the main thread, so checkRunnable always runs there
     * whatever thread posts it.
     */
    private Handler         handler;

    /**
     * Runs on the main looper. A pending reset clears the lock flag first. Then the service stops
     * once no requests remain, but not when the count is -1 after an error.
     */
    private final Runnable  checkRunnable    = new Runnable()
                                             {
                                                 @Override
                                                 public void run()
                                                 {
                                                     if (resetPending)
                                                     {
                                                         resetPending = false;
                                                         RemoteATService.clearLockFlag();
                                                     }
                                                     int count = RemoteATDatabase.getInstance().getRequestCount();
                                                     if (count == 0)
                                                     {
                                                         stopSelf();
                                                     }
                                                 }
                                             };

    /**
     * Counterpart of ResetCommand.start, which sets the same lock flag to true.
     */
    static void clearLockFlag()
    {
        AntiTheftController controller = AntiTheftController.getInstance();
        controller.getLockManager().setLocked(false);
    }

    /**
     * The manager is created before the database listener is registered, so a delete reported
     * right after registration finds a non-null manager.
     */
    @Override
    public synchronized void onCreate()
    {
        super.onCreate();
        manager = new RemoteATManager();
        handler = new Handler(Looper.myLooper());
        RemoteATDatabase database = RemoteATDatabase.getInstance();
        database.setListener(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        final String action = (intent != null) ? intent.getAction() : null;

        // startForeground runs on every start command with the same id of -23, so repeated intents
        // keep updating one notification instead of adding more.
        NotificationHelper helper = new NotificationHelper(MobileSecurityApplication.getAppContext());
        NotificationData data = helper.createMessage(-23);
        data.contentIntent = RemoteCommandHandler.createPendingIntent(helper.context, -23);
        int id = -23;
        startForeground(id, helper.buildNotification(data));

        boolean hasCommands = false;
        // Drops any queued check so that only the branch taken below decides whether a new check
        // is posted.
        handler.removeCallbacks(checkRunnable);
        // START_STICKY restarts deliver a null intent, so a restart is handled like an explicit
        // check.
        if (intent == null || "com.telteno.ms.remote.at.CHECK".equals(action))
        {
            Collection<Long> requestIds = RemoteATDatabase.getInstance().getRequestIds();
            if (requestIds != null)
            {
                for (final long timestamp : requestIds)
                {
                    if (!manager.hasCommand(timestamp))
                    {
                        hasCommands = true;
                        // The security code is not stored with the request, so a re-dispatched row
                        // always gets an empty code here.
                        manager.dispatchRequest(timestamp, "");
                    }
                }
            }
            // Posted only when nothing new was dispatched; dispatched commands lead to a check
            // later through deletes.
            if (!hasCommands)
            {
                handler.post(checkRunnable);
            }
        }
        else if ("com.telteno.ms.remote.at.USER_PRESENT".equals(intent.getAction()))
        {
            if (PresenceTracker.getInstance().isPending())
            {
                PresenceTracker.getInstance().clearPending();
            }
            
            // A count of -1 after an error also takes the else branch, where the check will not
            // stop the service.
            if (RemoteATDatabase.getInstance().getRequestCount() > 0)
            {
            resetPending = true;

            final RemoteATManager manager = this.manager;

            final Collection<Long> timestamps = RemoteATDatabase.getInstance().getRequestIds();

            if (timestamps != null)
            {
                for (final long timestamp : timestamps)
                {
                    // Each deleteRequest here notifies onRequestDeleted, which posts
                    // checkRunnable; with resetPending already set, that check clears the lock
                    // flag before counting rows.
                    if (!manager.hasCommand(timestamp))
                    {
                        RemoteATDatabase.getInstance().deleteRequest(timestamp);
                    }
                    else
                    {
                        final ATCommand command = manager.commands.get(timestamp);
                        if (command != null)
                        {
                            final int requestType = command.getRequestType();
                            // Only running commands with type 3 (ALARM) are cancelled; other
                            // running commands, including ALARM_OFF, keep running and keep their
                            // rows.
                            if (requestType == 3)
                            {
                                command.cancel();
                                manager.commands.remove(timestamp);

                                RemoteATDatabase.getInstance().deleteRequest(timestamp);
                            }
                        }
                    }
                }
            }
            }
            else
            {
                handler.post(checkRunnable);
            }
        }
        else
        {
            /* dispatch new commands */
            int requestType = 0;
            long timestamp = -1;
            String action2 = intent.getAction();
            AppEnvironment environment = AppEnvironment.getInstance();
		    final boolean hasServerAddress = (!"https://remote-service.example/".isEmpty());

            // RESET is mapped even when hasServerAddress is false; every other action needs it to
            // be true.
            if (hasServerAddress || "com.telteno.ms.remote.at.RESET".equals(action2))
            {
                if ("com.telteno.ms.remote.at.LOCATE".equals(action2))
                {
                    requestType = 4;
                }
                else if ("com.telteno.ms.remote.at.LOCK".equals(action2))
                {
                    requestType = 1;
                }
                else if ("com.telteno.ms.remote.at.WIPE".equals(action2))
                {
                    requestType = 2;
                }
                else if ("com.telteno.ms.remote.at.ALARM".equals(action2))
                {
                    requestType = 3;
                }
                else if ("com.telteno.ms.remote.at.RESET".equals(action2))
                {
                    environment = AppEnvironment.getInstance();
                    if(hasServerAddress && Build.VERSION.SDK_INT >= 24)
                    {

                    }
                    else
                        requestType = 5;
                }
                else if ("com.telteno.ms.remote.at.ALARM_OFF".equals(action2))
                {
                    requestType = 6;
                }
                else if ("com.telteno.ms.remote.at.SIM_CHANGE_LOCK".equals(action2))
                {
                    requestType = 8;
                }
            }
            // requestType stays 0 for an unrecognised action or when the gate above fails, and
            // then nothing is stored.
            if (requestType != 0)
            {
                String addr = intent.getStringExtra("extra.at.reply.addr");
                String admin = intent.getStringExtra("extra.at.admin.id");
                String extra = intent.getStringExtra("extra.at.extra");
                /* store to db & dispatch */
                timestamp = RemoteATDatabase.getInstance().insertRequest(requestType, admin, addr, extra);
            }
            // -1 means either nothing was stored or the insert failed; in both cases only a check
            // is posted.
            if (timestamp != -1)
            {
                // The lock key goes only to this dispatch; a later re-dispatch from a check does
                // not have it.
                manager.dispatchRequest(timestamp, intent.getStringExtra("extra.at.lock.key"));
            }
            else
            {
                handler.post(checkRunnable);
            }
        }
        return Service.START_STICKY;
    }

    /**
     * We don't support binding.
     * 
     * @return always null
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    /**
     * The listener is cleared first so deletes made by stopping commands no longer reach this
     * service, then pending checks are dropped before the manager's thread is stopped.
     */
    @Override
    public synchronized void onDestroy()
    {
        RemoteATDatabase.getInstance().setListener(null);
        handler.removeCallbacks(checkRunnable);
        manager.shutdown();
        manager = null;
        super.onDestroy();
    }

    /**
     * Can run on the main thread or on the manager's handler thread; removing before posting
     * leaves at most one queued check.
     */
    @Override
    public final synchronized void onRequestDeleted(long timestamp)
    {
        if (manager != null)
        {
            manager.removeCommand(timestamp);

            handler.removeCallbacks(checkRunnable);
            handler.post(checkRunnable);
        }
        // else NA - must have been already shutdown
    }
}
