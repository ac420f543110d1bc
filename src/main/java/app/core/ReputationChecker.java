/*
 * Queues URL reputation requests and runs one worker thread that sends each to a remote
 * IWebReputation service, posting finished requests to the Handler as message 100 (no error code)
 * or 101. enqueue feeds pendingRequests and indexes keyed requests in inFlight. start launches a
 * RequestWorker, which groups submitted requests by URL in pendingByUrl. Answers come back through
 * deliverResponse and completeRequest, which match them to the oldest waiting request for that
 * URL. stop hands every unanswered request back with result 11 and ends the worker with a poison
 * pill, which a later start removes again.
 */
package app.core;

import android.os.Handler;
import android.os.RemoteException;

import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ReputationChecker
{
  /**
   * Sentinel that makes the worker loop exit; its result is 11 from the start, so redeliver, which
   * only touches null results, never posts it.
   */
  final ReputationRequest poisonPill;
  final BlockingQueue<ReputationRequest> pendingRequests;
  final Handler handler;
  /**
   * Keyed requests that have not yet been posted, grouped by key; requests with a null key are
   * queued but never entered here.
   */
  private final Map<RequestKey, List<ReputationRequest>> inFlight;
  /**
   * Work queue for the executor, created once and reused by every pool that start creates.
   */
  private final BlockingQueue<Runnable> executorQueue;
  private ThreadPoolExecutor executor;
  private RequestWorker worker;

  ReputationChecker(Handler handler)
  {
    poisonPill = new ReputationRequest(null, null, null);
    poisonPill.result = Integer.valueOf(11);
    pendingRequests = new LinkedBlockingQueue<>();
    inFlight = new HashMap();
    executorQueue = new LinkedBlockingQueue<>();
    this.handler = handler;
  }

  /**
   * Clearing result is what makes the worker pick the request up, because run skips any request
   * whose result is already set; enqueuing the same object twice adds it twice to its key list.
   */
  final synchronized void enqueue(ReputationRequest paramReputationRequest)
  {
    paramReputationRequest.result = null;
    pendingRequests.add(paramReputationRequest);
    if (paramReputationRequest.key != null)
    {
      Map<RequestKey, List<ReputationRequest>> map = inFlight;
      RequestKey localRequestKey = paramReputationRequest.key;
      List localList = (List)map.get(localRequestKey);
      if (localList == null)
      {
        localList = new ArrayList();
        map.put(localRequestKey, localList);
      }
      localList.add(paramReputationRequest);
    }
  }

  final synchronized void start(IWebReputation paramIWebReputation)
  {
    // A poison pill left by an earlier stop would otherwise end the new worker at its first take.
    pendingRequests.remove(poisonPill);
    worker = new RequestWorker(paramIWebReputation);
    // One thread with a 30 second keep-alive, so requests are submitted strictly in queue order.
    executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, executorQueue);
    executor.execute(worker);
  }

  final synchronized void stop()
  {
    // Queued requests are answered with result 11 before the queue is cleared, so their listeners
    // still receive message 101.
    redeliver(pendingRequests);
    pendingRequests.clear();
    // The pill wakes a worker blocked in take so it can leave its loop; it is added even if the
    // checker was never started, and start removes it.
    pendingRequests.add(poisonPill);
    RequestWorker localRequestWorker;
    if (executor != null)
    {
      localRequestWorker = worker;
      // With running false, completeRequest ignores answers that arrive after stopping, and
      // cancelPending returns the requests still waiting for the service.
      localRequestWorker.running = false;
      localRequestWorker.cancelPending();
      executor.shutdown();
    }
    inFlight.clear();
    executor = null;
    worker = null;
  }

  /**
   * Called once a request has been posted; the key list is dropped once empty so inFlight never
   * keeps empty entries.
   */
  final synchronized void untrack(ReputationRequest paramReputationRequest)
  {
    Map<RequestKey, List<ReputationRequest>> localMap = inFlight;
    RequestKey localRequestKey = paramReputationRequest.key;
    List localList = (List)localMap.get(localRequestKey);
    if (localList != null)
    {
      localList.remove(paramReputationRequest);
      if (localList.size() == 0)
        inFlight.remove(localRequestKey);
    }
  }

  /**
   * Not synchronized itself; it runs under the checker lock from stop or the worker lock from
   * cancelPending. Setting result before posting also makes the worker and completeRequest skip
   * the request later.
   */
  final void redeliver(Collection<ReputationRequest> paramCollection)
  {
    Iterator<ReputationRequest> iterator = paramCollection.iterator();
    while (iterator.hasNext())
    {
      ReputationRequest localReputationRequest = (ReputationRequest)iterator.next();
      if (localReputationRequest.result == null)
      {
        localReputationRequest.result = Integer.valueOf(11);
        this.handler.sendMessage(this.handler.obtainMessage(101, localReputationRequest));
      }
    }
  }

  /**
   * Holds one lookup and its outcome; result stays null until the request is completed,
   * redelivered or failed, and that null is the state every other method checks.
   */
  static final class ReputationRequest implements ReputationListener.Result {
    final ReputationListener listener;
    final String url;
    Map<String, String> headers;
    Integer errorCode;
    Integer result;
    String resolvedUrl;
    String replyMessage;
    private String label;
    final RequestKey key;

    ReputationRequest(RequestKey paramRequestKey, String URL, ReputationListener Listener)
    {
      key = paramRequestKey;
      label = null;
      url = URL;
      headers = null;
      listener = Listener;
      result = null;
      errorCode = null;
    }

    @Override
    public final String getUrl()
    {
      if (resolvedUrl != null)
        return resolvedUrl;
      return url;
    }

    /**
     * Reports 1 while no result has been stored.
     */
    @Override
    public final int getResult()
    {
      if(this.result != null){
        return result.intValue();
      }
      return 1;
    }

    @Override
    public final int getErrorCode()
    {
      if(errorCode != null){
        return errorCode.intValue();
      }
      return 0;
    }

    @Override
    public final RequestKey getKey()
    {
      return this.key;
    }
  }

  final class RequestWorker extends IRequestCallback.Stub implements Runnable
  {
    /**
     * Requests sent to the service and not yet answered, listed per URL in submit order, because a
     * response only carries the URL.
     */
    private final Map<String, List<ReputationRequest>> pendingByUrl;
    private final IWebReputation reputation;
    private ReputationChecker owner;
    /**
     * Volatile because stop clears it on another thread while run and completeRequest read it.
     */
    volatile boolean running = true;

    RequestWorker(IWebReputation paramIWebReputation)
    {
      this.owner = ReputationChecker.this;
      this.reputation = paramIWebReputation;
      this.pendingByUrl = new HashMap();
    }

    /**
     * Redelivers every request still waiting for an answer, then forgets them; called from stop
     * and when run ends.
     */
    final synchronized void cancelPending()
    {
      Iterator<List<ReputationRequest>> iterator = pendingByUrl.values().iterator();
      while (iterator.hasNext())
        owner.redeliver((List)iterator.next());
      pendingByUrl.clear();
    }

    /**
     * Takes the oldest request waiting for this URL and stores status, error code and message only
     * if no result was set yet, all under the worker lock.
     */
    private void completeRequest(String paramString1, String paramString2, int paramInt, Integer paramInteger)
    {
      if(!this.running)
        return;

      ReputationRequest localReputationRequest = null;
      synchronized (this)
      {
        Map<String, List<ReputationRequest>> map = this.pendingByUrl;
        List localList = (List)map.get(paramString1);
        if (localList != null)
        {
          if (localList.size() > 0)
            localReputationRequest = (ReputationRequest)localList.remove(0);
          if (localList.size() == 0)
            map.remove(paramString1);
        }

        if ((localReputationRequest != null) && (localReputationRequest.result == null))
        {
          localReputationRequest.result = Integer.valueOf(paramInt);
          localReputationRequest.errorCode = paramInteger;
          localReputationRequest.replyMessage = paramString2;
        }
      }

      // A request that already carried a different result, such as 11 from redeliver, is not
      // posted again; for example a status of 0 against a stored 11 returns here.
      if ((localReputationRequest == null) || (localReputationRequest.result.intValue() != paramInt))
        return;
      owner.untrack(localReputationRequest);
      // 100 when no error code was reported, 101 otherwise
      if(paramInteger == null)
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(100, localReputationRequest));
      else
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(101, localReputationRequest));
    }

    private boolean submitRequest(ReputationRequest paramReputationRequest)
    {
      try
      {
        this.reputation.lookupReputation(this, paramReputationRequest.url);
        return true;
      }
      catch (RemoteException localRemoteException)
      {
      }
      return false;
    }

    /**
     * A reason of 0 maps to no error code, so completeRequest posts message 100; any other reason
     * leads to message 101.
     */
    @Override
    public final void deliverResponse(RequestResponse paramRequestResponse) {
      Integer errorcode;
      if(paramRequestResponse.reason == 0)
        errorcode = null;
      else
        errorcode = paramRequestResponse.reason;

      this.completeRequest(paramRequestResponse.url, paramRequestResponse.extra, paramRequestResponse.status, errorcode);
    }

    /**
     * Runs on the executor thread until stopped or the poison pill is taken.
     */
    @Override
    public final void run()
    {
      while (this.running)
      {
        ReputationRequest localReputationRequest;
        try
        {
          localReputationRequest = (ReputationRequest)ReputationChecker.this.pendingRequests.take();
        }
        catch (InterruptedException localInterruptedException)
        {
          // An interrupt only repeats the loop, which ends once running is false.
          continue;
        }
        // the poison pill ends the loop
        if (localReputationRequest == ReputationChecker.this.poisonPill)
          break;

        synchronized (this)
        {
          // Skips requests already answered with result 11 by stop while they were still queued.
          if (localReputationRequest.result != null)
            continue;
          List<ReputationRequest> localList = (List)this.pendingByUrl.get(localReputationRequest.url);

          if (localList == null){
            localList = new ArrayList();
            this.pendingByUrl.put(localReputationRequest.url, localList);
          }

          // Registered before the remote call so the answer can find it; completeRequest needs the
          // same lock, so an answer waits until this block is left.
          localList.add(localReputationRequest);
          boolean bool = submitRequest(localReputationRequest);
          if (bool)
            continue;
          bool = localList.remove(localReputationRequest);
          if (localList.size() == 0)
            this.pendingByUrl.remove(localReputationRequest.url);
          // A failed remote call completes the request with result 1 and error code -1. It is no
          // longer in pendingByUrl, so it is completed here and not looked up by URL.
          if (bool)
          {
            localReputationRequest.result = Integer.valueOf(1);
            localReputationRequest.errorCode = Integer.valueOf(-1);
            owner.untrack(localReputationRequest);
            owner.handler.sendMessage(owner.handler.obtainMessage(101, localReputationRequest));
          }
        }
      }
      // Anything still waiting when the loop ends is answered with result 11.
      cancelPending();
    }
  }
}
