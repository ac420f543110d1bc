/*
 * Supplies the current wall-clock time for licence checks, based on a recorded network time sync
 * when one exists and otherwise on a stored offset added to the time since boot. The singleton is
 * created lazily and loads that offset at creation, and reading the time while unsynced asks a
 * background service to fetch network time.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telteno.core.GenericService;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.ScanTimeUtils.DateUtils2;

import java.util.Date;

public final class NetworkTime
{
  private static NetworkTime sInstance = null;
  /**
   * Set by the first getInstance call; contexts passed to later calls are ignored.
   */
  public static Context appContext = null;
  public static long timeOffset = 0L;
  public long syncElapsedTime = 0L;
  public Date syncDate = null;
  private final boolean initialized;

  private NetworkTime(Context paramContext)
  {
    appContext = paramContext;
    this.initialized = true;
  }

  public static synchronized NetworkTime getInstance(Context paramContext)
  {
    NetworkTime localNetworkTime;
    if (sInstance != null)
    {
      localNetworkTime = sInstance;
    }
    else
    {
      sInstance = new NetworkTime(paramContext);
      long l = ApplicationSettings.loadCache().getLong(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME);
      timeOffset = DateUtils2.computeTimeOffset(appContext, l);
      localNetworkTime = sInstance;
    }
    return localNetworkTime;
  }

  final void requestSync()
  {
    // Starts the sync service only when NetworkStatus allows it and no sync is recorded yet.
    if (NetworkStatus.getAllowedState(appContext, 105) == 1 && !isSynced())
    {
      Intent localIntent = new Intent(appContext, GenericService.class);
      localIntent.setAction("get_ntp_time");
      GenericService.startSync(appContext, localIntent);
    }
  }

  public final Date getCurrentTime()
  {
    Date localDate;
    synchronized (this)
    {
      if (this.syncDate == null)
      {
        // Not synced yet: ask for a sync and fall back to the stored offset
        requestSync();
        localDate = new Date();
        localDate.setTime(timeOffset + SystemClock.elapsedRealtime());
      }
      else
      {
        // Elapsed real time is used instead of the system clock so clock changes don't shift the
        // result; synced at elapsed 1000 ms and now at 61000 ms gives syncDate plus 60 seconds.
        long l = SystemClock.elapsedRealtime() - this.syncElapsedTime;
        localDate = new Date(l + this.syncDate.getTime());
      }
    }
    return localDate;
  }

  final synchronized boolean isSynced()
  {
    return this.syncDate != null;
  }

  public final synchronized long getTimeOffset()
  {
    return timeOffset;
  }
}
