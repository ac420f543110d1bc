/*
 * Pairs a Fragment subclass, which keeps its own Tracking.Tracker, with a Registry shared through
 * a static field. The Registry maps activities and fragments to LifecycleFragment instances and
 * drops entries from destroy callbacks, and when ॱ(Bundle) runs on an instance, that instance's
 * host is removed. The Registry also prints durations in milliseconds in a compact form such as
 * +1h2m3s4ms, built in one static char buffer under a lock.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Isolated fragment for tracking app states (activities, fragments, etc).
 */
public final class LifecycleFragment extends Fragment {
  /**
   * One Registry for all instances, so its maps and callbacks are shared by every
   * LifecycleFragment.
   */
  private static Registry registry = new Registry();

  private Tracking.Tracker lifecycleTracker = new Tracking.Tracker();

  public LifecycleFragment() {
    ˎ(true);
  }

  /**
   * Drops this instance's host from the shared registry. When ʻॱ() returns a Fragment, that key
   * leaves fragmentWatchers and the shared fragmentCallbacks are unregistered through its ᐝॱ().
   * Otherwise the ॱˊ() value leaves activityWatchers.
   */
  @Override public final void ॱ(Bundle outState) {
    super.ॱ(outState);
    Registry watchers = registry;
    Fragment host = ʻॱ();
    if (host != null) {
      watchers.fragmentWatchers.remove(host);
      host.ᐝॱ().unregisterFragmentLifecycleCallbacks(watchers.fragmentCallbacks);
    } else {
      watchers.activityWatchers.remove(ॱˊ());
    }
  }

  @Override public final void ˎ(Bundle saved) {
    super.ˎ(saved);
  }

  /**
   * The superclass step runs first, then this instance's tracker is told to track.
   */
  @Override public final void ˋ() {
    super.ˋ();
    lifecycleTracker.track();
  }

  @Override public final Tracking.Tracker b_() {
    return lifecycleTracker;
  }

  /**
   * LifecycleFragment.Registry manages the app state watchers.
   */
  public static final class Registry {
    private static char[] buffer = new char[24];
    /**
     * Plain HashMaps without locking, so additions and removals need to come from a single thread.
     */
    public Map<Activity, LifecycleFragment> activityWatchers = new HashMap<Activity, LifecycleFragment>();
    public Map<Fragment, LifecycleFragment> fragmentWatchers = new HashMap<Fragment, LifecycleFragment>();

    private boolean registered = false;
    private static final Object LOCK = new Object();
    public FragmentManager2.FragmentLifecycleCallbacks fragmentCallbacks
        = new FragmentManager2.FragmentLifecycleCallbacks() {
      // Removing the destroyed fragment keeps the map from holding on to it after destruction.
      @Override public final void onFragmentDestroyed(FragmentManager2 fmgr, Fragment fgmt) {
        super.onFragmentDestroyed(fmgr, fgmt);
        fragmentWatchers.remove(fgmt);
      }
    };
    private Application.ActivityLifecycleCallbacks activityCallbacks
        = new ActivityCallbacksAdapter() {
      // Same cleanup for activities: a destroyed activity is removed from activityWatchers.
      @Override public final void onActivityDestroyed(Activity activity) {
        activityWatchers.remove(activity);
      }
    };

    Registry() {

    }

    public static void printDuration(long ts, PrintWriter pw) {
      formatDuration(ts, pw);
    }

    /**
     * A zero timestamp prints "--"; otherwise the signed difference is printed, so ts = 1000 and
     * now = 3000 give "-2s0ms".
     */
    public static void printRelativeDuration(long ts, long now, PrintWriter pw) {
      if (ts != 0) {
        formatDuration(ts - now, pw);
      } else {
        pw.print("--");
      }
    }

    /**
     * Writes a number and its unit letter at pos and returns the next free position. With pad
     * false, zero writes nothing; with pad true, zero prints as "0". Once a hundreds digit is
     * written the tens digit follows even if zero, so 105 becomes "105".
     */
    private static int appendHelper(char[] buf, int number, char identifier,
                                    int pos, boolean pad) {
      if (!pad && number <= 0) {
        return pos;
      }
      int tmpPos = pos;
      if (number > 99) {
        int qty = number / 100;
        buf[tmpPos] = (char)(qty + 48);
        ++tmpPos;
        number -= qty * 100;
      }
      if (number > 9 || pos != tmpPos) {
        int qty = number / 10;
        buf[tmpPos] = (char)(qty + 48);
        ++tmpPos;
        number -= qty * 10;
      }
      buf[tmpPos] = (char)(number + 48);
      ++tmpPos;
      buf[tmpPos] = identifier;
      ++tmpPos;
      return tmpPos;
    }

    private static void formatDuration(long time, PrintWriter pw) {
      // The lock serializes use of the static buffer, which every call overwrites.
      synchronized (LOCK) {
        if (buffer.length < 0) {
          buffer = new char[0];
        }
        final char[] tmpBuf = buffer;
        if (time == 0) {
          tmpBuf[0] = '0';
          pw.print(new String(tmpBuf, 0, 1));
        } else {
          int searchBufferStartPos, stopPos;
          int hour_trunc, min_trunc;

          if (time > 0) {
            searchBufferStartPos = '+';
          } else {
            searchBufferStartPos = '-';
            time = -time;
          }

          // The sign has already been removed, so the split below works on a positive value.
          int milli = (int)(time % 1000);
          int s = (int)Math.floor(time / 1000);
          int day_trunc = 0;
          if (s > 86400) {
            day_trunc = s / 86400;
            s -= 86400 * day_trunc;
          }
          hour_trunc = 0;
          if (s > 3600) {
            hour_trunc = s / 3600;
            s -= hour_trunc * 3600;
          }
          min_trunc = 0;
          if (s > 60) {
            min_trunc = s / 60;
            s -= min_trunc * 60;
          }
          // Unit letters after the first one written get pad true, so inner zero units still
          // print. For 3723004 ms the days are skipped, hour prints without padding, and the
          // result is "+1h2m3s4ms".
          int searchBufferEndPos = 0;
          tmpBuf[searchBufferEndPos] = (char)searchBufferStartPos;
          searchBufferStartPos = appendHelper(tmpBuf, day_trunc, 'd',
              searchBufferEndPos + 1, false);
          searchBufferStartPos = appendHelper(tmpBuf, hour_trunc,
              'h', searchBufferStartPos, searchBufferStartPos !=
                  searchBufferEndPos + 1);
          searchBufferStartPos = appendHelper(tmpBuf, min_trunc, 'm',
              searchBufferStartPos, searchBufferStartPos !=
                  searchBufferEndPos + 1);
          searchBufferStartPos = appendHelper(tmpBuf, s, 's', searchBufferStartPos,
              searchBufferStartPos != searchBufferEndPos + 1);
          // Milliseconds are always written, and the trailing 's' is added after the 'm', giving
          // "ms".
          stopPos = appendHelper(tmpBuf, milli, 'm', searchBufferStartPos, true);
          tmpBuf[stopPos] = 's';
          ++stopPos;
          pw.print(new String(tmpBuf, searchBufferEndPos, stopPos - searchBufferEndPos));
        }
      }
    }
  }
}
