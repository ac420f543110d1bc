/*
 * Runs browser-history monitoring for at most two browser slots, held in a static array that
 * SafeBrowsingService fills, starts, pauses, resumes and clears through the static methods. Each
 * instance pairs a BrowserItem with a BrowsingHistoryHandler and a bound reputation service. Its
 * inner Requester sends URLs to that service and receives the answers. From those answers it tells
 * the handler whether the URL passed and may open a warning activity. The class lock guards the
 * slots, the counter, the callback list and the reputation binder. Instance methods take the
 * instance lock, and when both are needed the class lock is always taken first.
 */
package com.telteno.ms.browserhistory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;
import com.telteno.ms.reputation.WebReputationService;
import com.telteno.ms.ui.BrowsingWarningActivityAOSP;
import com.telteno.ms.ui.BrowsingWarningActivityChrome;
import com.telteno.ms.ui.toasts.FsmsToastService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.DeviceInfo;

final class BrowserHistory
{
    /**
     * True after bindAll until releaseOne has been called once for every slot; before any bindAll
     * the counter is zero, so this is false.
     */
    public static boolean isActive() {
        return activeCount != 0;
    }

    /**
     * Slot index is passed to BrowserItem.create and picks the warning activity (index 1 gets its
     * own class, any other index BrowserItem's AOSP one); onChromeChanged manages only slot 1.
     */
    private static BrowserHistory[] histories = new BrowserHistory[2];
    /**
     * Reset to the slot count by bindAll and lowered by releaseOne; dispatchState broadcasts state
     * 2 once it reaches zero.
     */
    private static int activeCount;

    /**
     * Only empty slots are built, so a slot whose BrowserItem.create returned null is retried on
     * the next call, while existing instances and their handlers are kept.
     */
    static synchronized void createHistories(Context context)
    {
        for (int i = 0; i < histories.length; i++)
        {
            if (histories[i] == null)
            {
                BrowserHistory history = new BrowserHistory(context, i);
                if (history.browserItem != null)
                    histories[i] = history;
            }
        }
    }
    
    static boolean isBrowserPackage(String packageName)
    {
        // Case-insensitive match against four fixed package names; a null name matches none and
        // returns false.
        return "com.android.chrome".equalsIgnoreCase(packageName) ||
               "com.android.browser".equalsIgnoreCase(packageName) ||
               "com.google.android.browser".equalsIgnoreCase(packageName) ||
               "com.sec.android.app.sbrowser".equalsIgnoreCase(packageName);
    }

    static synchronized void startAll()
    {
        // Set before starting so that later onChromeChanged or a service disconnect knows to start
        // handlers again; startHandler ignores instances already started.
        enabled = true;
        for (BrowserHistory history : histories)
        {
            if (history != null)
                history.startHandler();
        }
    }

    /**
     * Read under the class lock by onChromeChanged and the disconnect callback to decide whether a
     * new or restarted slot should start its handler.
     */
    private static volatile boolean enabled = false;

    static synchronized void onChromeChanged(Context context, String packageName)
    {
        // Every other package name is ignored here, including the other browser names the package
        // receiver passes in.
        if ("com.android.chrome".equalsIgnoreCase(packageName))
        {
            if (DeviceInfo.isPackageEnabled(context, packageName))
            {
                // An enabled package fills slot 1 if it is empty, but its handler starts only
                // while monitoring is enabled; a disabled package stops and clears the slot, so
                // re-enabling builds a fresh instance.
                if (histories[1] == null)
                {
                    BrowserHistory history = new BrowserHistory(context, 1);
                    if (history.browserItem != null)
                        histories[1] = history;
                }
                if (histories[1] != null && enabled)
                    histories[1].startHandler();
            }
            else
            {
                if (histories[1] != null)
                {
                    histories[1].stop();
                    histories[1] = null;
                }
            }
        }
    }

    /**
     * Schedules message 5 on every started handler; slots that are empty or not started are
     * skipped.
     */
    static synchronized void pauseAll()
    {
        for (BrowserHistory history : histories)
        {
            if (history != null)
                history.pauseHandler();
        }
    }

    static synchronized void bindAll()
    {
        // Starts at the slot count and drops by one for each empty slot right away, so with only
        // slot 0 filled the count ends at 1, and with both empty it ends at 0 and isActive turns
        // false.
        activeCount = histories.length;
        for (BrowserHistory history : histories)
        {
            if (history != null)
                history.resumeHandler();
            else
                releaseOne();
        }
    }

    /**
     * Synchronized like bindAll, so a decrement never interleaves with the reset there.
     */
    static synchronized void releaseOne()
    {
        activeCount--;
    }

    static synchronized void stopAll()
    {
        // Cleared first: a disconnect callback arriving while the service unbinds must wait for
        // the class lock, then sees enabled false and does not restart a handler.
        enabled = false;
        for (BrowserHistory history : histories)
        {
            if (history != null)
                history.stop();
        }
        // Emptying both slots makes the next createHistories build new instances instead of
        // reusing stopped ones.
        histories[0] = null;
        histories[1] = null;
    }

    static synchronized boolean registerCallback(ISafeBrowsingServiceCallback callback)
    {
        // Registration needs slot 0 filled and its browser reporting isLimited; otherwise nothing
        // is stored and false is returned, a result the binder stub discards.
        if (histories[0] != null && histories[0].browserItem.browser.isLimited())
            return callbacks.register(callback);
        else
            return false;
    }

    static synchronized boolean unregisterCallback(ISafeBrowsingServiceCallback callback)
    {
        // Uses the same gate as registerCallback, so removal also fails while slot 0 is empty or
        // not limited.
        if (histories[0] != null && histories[0].browserItem.browser.isLimited())
            return callbacks.unregister(callback);
        else
            return false;
    }

    /**
     * Shared by every instance; RemoteCallbackList drops a listener on its own when the listener's
     * process dies.
     */
    private static final RemoteCallbackList<ISafeBrowsingServiceCallback> callbacks = new RemoteCallbackList<ISafeBrowsingServiceCallback>();

    /**
     * Under the class lock, binds the reputation service on the first transition out of state 2,
     * then notifies every registered listener when the browser is limited, then broadcasts a
     * summary state when the old state was 3 or no slot is active.
     */
    final void dispatchState(int oldState, int newState)
    {
        synchronized (BrowserHistory.class) {
            Object[] args = {oldState, newState};

            // bound is set at once so a second transition out of state 2 does not bind twice; stop
            // unbinds and clears it, letting the next such transition bind again.
            if (!bound && oldState == 2) {
                context.bindService(new Intent(context, WebReputationService.class), connection, Context.BIND_AUTO_CREATE);
                bound = true;
            }

            if (browserItem.browser.isLimited()) {
                // Walks from the last listener index down to 0; a RemoteException from one
                // listener is swallowed so the rest are still notified, and finishBroadcast must
                // pair with beginBroadcast.
                int callbackCount = callbacks.beginBroadcast();
                while (callbackCount > 0) {
                    try {
                        callbacks.getBroadcastItem(--callbackCount).onStateChanged(oldState, newState);
                    } catch (RemoteException e) {
                    }
                }
                callbacks.finishBroadcast();
            }

            // Example: oldState 3 with activeCount 1 broadcasts 1; activeCount 0 broadcasts 2 for
            // any old state.
            if (oldState == 3 || activeCount == 0) {
                broadcastState(context, activeCount == 0 ? 2 : 1);
            }
        }
    }
    
    /**
     * Only receivers holding the named permission get the broadcast; callers send 0, 1 or 2 as the
     * state extra.
     */
    static void broadcastState(Context context, int broadcastState) {
        Intent intent = new Intent("browsing_history_state_change");
        intent.putExtra("browsing_history_extra_state", broadcastState);
        context.sendBroadcast(intent, "com.telteno.ms.cyberior.permission.USE_OVER_IPC");
    }

    private final Context context;
    final BrowserItem browserItem;

    private final Requester requester;
    /**
     * One intent is reused for every warning, so each launch overwrites the URL extra left by the
     * one before.
     */
    private final Intent warningIntent;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (BrowserHistory.class) {
                if (BrowserHistory.histories != null) {
                    // Storing the binder and counting down the latch lets an accepts call blocked
                    // in await continue at once instead of waiting out its 10 seconds.
                    reputationService = IWebReputation.Stub.asInterface(binder);
                    connectedLatch.countDown();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            synchronized (BrowserHistory.class) {
                reputationService = null;
                // A fresh latch is made after stop, so later lookups wait for a reconnect instead
                // of passing an already counted-down latch. While monitoring is enabled the
                // handler starts again, and dispatchState binds the service anew.
                stop();
                connectedLatch = new CountDownLatch(1);
                if (enabled)
                    startHandler();
            }
        }
    };
    /**
     * Count of one, released by onServiceConnected and replaced after each disconnect.
     */
    private CountDownLatch connectedLatch;
    /**
     * Written only under the class lock; accepts reads it once without the lock to decide whether
     * to wait, then checks it again under the lock.
     */
    private IWebReputation reputationService;

    private volatile boolean bound;
    /**
     * Volatile because Requester reads it without a lock, on whatever thread calls accepts or
     * deliverResponse.
     */
    private volatile boolean started;
    private BrowsingHistoryHandler handler;

    private BrowserHistory(Context context, int browserIndex)
    {
        // The application context is kept so that binding, broadcasts and activity starts outlive
        // whatever context was passed in.
        this.context = context.getApplicationContext();
        requester = new Requester();
        warningIntent = new Intent(this.context, browserIndex == 1 ? BrowsingWarningActivityChrome.class : BrowsingWarningActivityAOSP.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
        // context.
        warningIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // May return null; both callers then drop the new instance instead of putting it in a
        // slot.
        browserItem = BrowserItem.create(context, browserIndex);
        this.connectedLatch = new CountDownLatch(1);
    }

    /**
     * Builds a handler only when none is running, so repeated calls are harmless; binding to the
     * reputation service happens later in dispatchState, not here.
     */
    private synchronized void startHandler()
    {
        if (!started)
        {
            started = true;
            handler = new BrowsingHistoryHandler(context, requester, browserItem, this);
        }
    }

    /**
     * Can be called twice: the second call finds no handler and bound false and does nothing, and
     * started is cleared first so Requester rejects new work at once.
     */
    final synchronized void stop()
    {
        started = false;
        if (handler != null)
        {
            handler.getResolver().unregisterContentObserver(handler);
            // The handler is told to shut down through message 3 on its processor rather than
            // directly.
            handler.getProcessor().schedule(3);
            handler = null;
        }
        if (bound)
        {
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * Without a started handler, pause and resume do nothing.
     */
    private synchronized void pauseHandler()
    {
        if (handler != null)
            handler.getProcessor().schedule(5);
    }


    private synchronized void resumeHandler()
    {
        if (handler != null)
            handler.getProcessor().schedule(6);
    }

    /**
     * Sent to the reputation service as the callback object, so lookup results come back into
     * deliverResponse on this instance.
     */
    final class Requester extends IRequestCallback.Stub implements BrowsingHistoryHandler.IRequester
    {
        private BrowserHistory owner;

        Requester()
        {
            owner = BrowserHistory.this;
        }

        /**
         * Returns true only when the instance is started and a lookup was sent; it returns false
         * when stopped, when no service connects within 10 seconds, or when the remote call
         * throws.
         */
        public final boolean accepts(String url)
        {
        	boolean result = false;
        	
            if(owner.started)	// Check if started.
            {
	            if (owner.reputationService == null) 
	            {
	            	try 
	                {
	                	// Waits without holding the class lock, because onServiceConnected needs
	                	// that lock to count the latch down; a timeout or interrupt simply falls
	                	// through to the check below.
	                	owner.connectedLatch.await(10, TimeUnit.SECONDS);
	                } 
	            	catch (InterruptedException e) 
	                {
	                }
	            }
	            
	            synchronized (BrowserHistory.class) {
	            	// Checked again because a disconnect may have cleared the binder after the
	            	// first check or during the wait.
	            	if (owner.reputationService != null) {
	            		try {
	            			owner.reputationService.lookupReputation(this, url);
	            			result = true;
	            		} catch (RemoteException e) {
	            		}
	            	}
	            }
            }
            
            return result;
        }

        /**
         * Holds the URL that last caused the banking toast, so the same URL does not toast twice
         * in a row.
         */
        private String lastUrl = "";

        /**
         * Example: status 7, reason 0, extra "x" with lastUrl "" shows the toast, reports and
         * stores "x"; the same response again shows nothing; any response of another kind resets
         * lastUrl to "", so "x" can toast again.
         */
        private synchronized void handleResponse(RequestResponse response)
        {
            if (owner.browserItem.browser.isLimited())
            {
                Context context = owner.context;
                if (response.status == 7 &&
                    response.reason == 0 && !lastUrl.equals(response.extra))
                {
                    FsmsToastService.startBankingToast(owner.context);
                    owner.browserItem.browser.reportSafeBanking(owner.context);
                }
                lastUrl = (response.reason == 0 && response.extra != null &&
                           response.status == 7) ? response.extra : "";
            }
        }

        /**
         * started is checked again after handleResponse because stop may run on another thread
         * meanwhile; the handler is read without a lock and may already be null.
         */
        public final void deliverResponse(RequestResponse response)
        {
        	if(owner.started)	// Check if started.
        	{
	            handleResponse(response);
	
	            if (response.reason == 0)
	            {
	                if(owner.started)	// Check if started.
	                {
	                    // Example: status 5 counts as successful, so processUrl gets false and no
	                    // warning follows; status 2 passes true, and if the handler reports it
	                    // processed, the browser is reported and the warning opens with the URL.
	                    boolean successful = response.status == 4 || response.status == 5 ||
	                                         response.status == 6 || response.status == 7;
	
	                    boolean processed = false;
	                    if (owner.handler != null)
	                        processed = owner.handler.processUrl(response.url, !successful);
	
	                    if (processed && !successful && processed)
	                    {
	                        Context context = owner.context;
	                        owner.browserItem.browser.reportMalicious(owner.context);
	                        owner.warningIntent.putExtra("extra_url", response.url);
	                        owner.context.startActivity(owner.warningIntent);
	                    }
	                }
	            }
	            else if (owner.handler != null)
	                owner.handler.processUrl(response.url, true);
        	}
        }
    }
}
