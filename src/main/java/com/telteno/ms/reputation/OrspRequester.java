/*
 * Runs URL reputation lookups through an adapter on one worker thread and reports every outcome
 * back to each request's callback. Requests wait in an unbounded queue. The worker moves each one
 * into an in-flight queue of at most 20 and starts its query, and the request later reports back
 * through onRequestFinished. Whichever thread removes a request from the in-flight queue under the
 * shared lock is the one that notifies, which keeps a request from being reported twice. refresh
 * has no effect until start has run, and stop drains both queues, ends the worker and reports
 * every request still queued or in flight.
 */
package com.telteno.ms.reputation;

import android.os.RemoteException;

import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.reputation.orsp.IOrspAdapter;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class OrspRequester
  implements OrspRequest.RequestListener
{
  ExecutorService executor;
  /**
   * A sentinel with no listener, callback or URL, which stop queues to wake the worker.
   * notifyCallback ignores it because its callback is null.
   */
  final OrspRequest exitCommand;
  final BlockingQueue<OrspRequest> inFlightQueue;

  /**
   * Guards moves into and out of the in-flight queue across the worker, reconnect, stop and
   * onRequestFinished.
   */
  final Object lock;

  final BlockingQueue<OrspRequest> orspQueue;
  private final String tag = "OrspRequester";
  OrspWorkerTask workerTask;
  private final int maxInFlight;

  OrspRequester()
  {
    this.maxInFlight = 20;
    this.lock = new Object();
    this.exitCommand = new OrspRequest(null, null, null);
    this.orspQueue = new LinkedBlockingQueue<>();
    this.inFlightQueue = new LinkedBlockingQueue<>(20);
  }

  static void notifyCallback(OrspRequest paramOrspRequest)
  {
    if (paramOrspRequest != null)
    {
      IRequestCallback localIRequestCallback = paramOrspRequest.callback;
      if (localIRequestCallback != null)
      {
        int action = OrspRuleHelper.getInstance().resolveAction(paramOrspRequest);
        try
        {
          localIRequestCallback.deliverResponse(new RequestResponse(action, paramOrspRequest.status, paramOrspRequest.url, paramOrspRequest.description));
        }
        catch (Exception localException)
        {
          // delivery failures are ignored
        }
        // Actions 2, 3, 4 and 7 record tracking event 32 with the URL, and action 3 also prompts.
        // This runs even when delivery threw.
        switch (action)
        {
        case 2:
        case 3:
        case 4:
        case 7:
          TrackingHelper.getInstance().track(32, paramOrspRequest.url);
          break;
        default:
          break;
        }
        if (action == 3)
          RateAndReviewRequestManager.promptIfUnanswered();
      }
    }
  }

  @Override
  public final void onRequestFinished(OrspRequest paramOrspRequest)
  {
    boolean bool;
    synchronized (this.lock)
    {
      // Removal succeeds only if the request is still in flight. Requests already drained by stop
      // or requeued by reconnect were removed earlier, so they are not notified again here.
      bool = this.inFlightQueue.remove(paramOrspRequest);
    }
    if (bool)
      notifyCallback(paramOrspRequest);
  }

  final synchronized void refresh(Collection<String> paramCollection)
  {
    if (this.workerTask != null)
      this.workerTask.reconnect(paramCollection);
  }

  /**
   * Does nothing while a worker exists, so a second start without a stop in between keeps the
   * first adapter and rules.
   */
  final synchronized void start(IOrspAdapter paramIOrspAdapter, Collection<String> paramCollection)
  {
    if (this.workerTask == null)
    {
      this.inFlightQueue.clear();
      this.executor = Executors.newSingleThreadExecutor();
      this.workerTask = new OrspWorkerTask(paramIOrspAdapter, paramCollection);
      this.executor.execute(this.workerTask);
    }
  }

  /**
   * Ends the worker and reports every request still queued or in flight with the given reason as
   * its status; a later start makes a new worker.
   */
  final synchronized void stop(int paramInt)
  {
    ArrayList<OrspRequest> localArrayList = new ArrayList<>();
    synchronized (this.lock)
    {
      this.orspQueue.drainTo(localArrayList);
      this.inFlightQueue.drainTo(localArrayList);
    }
    if (this.workerTask != null)
    {
      this.workerTask.running = false;
      // wakes the worker if it waits on an empty queue
      this.orspQueue.add(this.exitCommand);
      // shutdown does not interrupt the worker; it ends either by seeing running set to false or
      // by taking the exit command.
      this.executor.shutdown();
      this.workerTask = null;
    }
    for (OrspRequest localOrspRequest : localArrayList)
    {
      if (localOrspRequest != this.exitCommand)
      {
        // Marking the request cancelled makes any late onResponse skip the listener, so this is
        // the only notification it gets.
        localOrspRequest.cancelled = true;
        localOrspRequest.status = paramInt;
        notifyCallback(localOrspRequest);
      }
    }
  }

  class OrspWorkerTask
    implements Runnable
  {
    final IOrspAdapter adapter;
    volatile boolean running = true;
    long sessionHandle;
    private final int timeoutMs = 5000;
    private final int maxAttempts = 4;
    final CountDownLatch finished = new CountDownLatch(1);
    private final int queueCapacity = 20;

    OrspWorkerTask(IOrspAdapter paramIOrspAdapter, Collection<String> paramCollection)
    {
      this.adapter = paramIOrspAdapter;
      reconnect(paramCollection);
    }

    // Replaces the adapter session with one built from the given rules and
    // requeues copies of all requests that were in flight on the old session.
    final void reconnect(Collection<String> paramCollection)
    {
      synchronized (OrspRequester.this.lock)
      {
        try
        {
          // Releases the previous session before looking up a new one. A RemoteException leaves
          // the handle at -1, which makes every later query report -4 until a reconnect succeeds.
          if (this.sessionHandle != -1L)
            this.adapter.releaseHandle(this.sessionHandle);
          this.sessionHandle = this.adapter.lookupHandle(OrspRuleHelper.getInstance().buildRuleSets(paramCollection));
        }
        catch (RemoteException localRemoteException)
        {
          this.sessionHandle = -1L;
        }
        ArrayList<OrspRequest> localArrayList = new ArrayList<>();
        // The originals are marked cancelled so their late answers are dropped. Fresh copies go to
        // the back of the pending queue to be queried on the new session.
        for (OrspRequest localOrspRequest : OrspRequester.this.inFlightQueue)
        {
          localOrspRequest.cancelled = true;
          localArrayList.add(new OrspRequest(localOrspRequest));
        }
        OrspRequester.this.inFlightQueue.clear();
        OrspRequester.this.orspQueue.addAll(localArrayList);
      }
    }

    @Override
    public void run()
    {
      while (this.running)
      {
        OrspRequest localOrspRequest1 = null;
        try
        {
          localOrspRequest1 = OrspRequester.this.orspQueue.take();
          if (localOrspRequest1 != OrspRequester.this.exitCommand)
          {
            // With 20 queries outstanding, the next request waits up to 20 seconds for a slot, and
            // after that it is reported with -4.
            if (OrspRequester.this.inFlightQueue.offer(localOrspRequest1, 20L, TimeUnit.SECONDS))
            {
              int k = -3;
              synchronized (OrspRequester.this.lock)
              {
                // Rechecked under the lock because reconnect or stop may have removed the request
                // since the offer. A non-zero result means no query is outstanding, so the request
                // leaves the queue and is reported outside the lock.
                if (OrspRequester.this.inFlightQueue.contains(localOrspRequest1))
                {
                  k = queryRequest(localOrspRequest1);
                  if (k != 0)
                    OrspRequester.this.inFlightQueue.remove(localOrspRequest1);
                }
                else if ((localOrspRequest1.status != 0) || localOrspRequest1.cancelled)
                {
                  // The request was already answered or cancelled elsewhere, so nothing is
                  // reported. A request that was removed but still has status 0 falls through and
                  // is reported with -3.
                  continue;
                }
              }
              if (k != 0)
              {
                localOrspRequest1.status = k;
                OrspRequester.notifyCallback(localOrspRequest1);
              }
              continue;
            }
            // no room in the in-flight queue within the timeout
            localOrspRequest1.status = -4;
            OrspRequester.notifyCallback(localOrspRequest1);
          }
          continue;
        }
        catch (InterruptedException localInterruptedException)
        {
        }
        // An interrupt during offer reports the request with -4. An interrupt during take leaves
        // the request null, so nothing is reported.
        if (localOrspRequest1 != null)
        {
          localOrspRequest1.status = -4;
          OrspRequester.notifyCallback(localOrspRequest1);
        }
      }
      // Signals that the loop has exited.
      this.finished.countDown();
    }

    private int queryRequest(OrspRequest paramOrspRequest)
    {
      int i = 0;
      // Returns the adapter's code when the worker is running and has a session, or -1 if that
      // call throws. It returns -4 without a session and -3 once the worker has stopped. Only the
      // adapter can yield 0, which means the query is outstanding; the request itself is passed as
      // the callback argument.
      if (this.running && (this.sessionHandle != -1L))
      {
        i = -1;
        try
        {
          i = this.adapter.queryNrs(this.sessionHandle, paramOrspRequest.url, paramOrspRequest);
        }
        catch (RemoteException localRemoteException)
        {
        }
      }
      else if (this.sessionHandle == -1L)
      {
        i = -4;
      }
      else if (!this.running)
      {
        i = -3;
      }
      return i;
    }
  }
}
