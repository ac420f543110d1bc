/*
 * Tracks the app's licence for the rest of the program: it reads the stored service state and
 * expiry date, works out an effective state and a user-facing licence status against network or
 * overridden time, and tells registered listeners when either changes. A refresh runs once at
 * construction when a stored state exists, and afterwards whenever the main-looper handler
 * receives message 101. ProtectionFeature reads getEffectiveState to choose the subscription level
 * that gates each feature.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.util.Date;
import java.util.LinkedList;

public final class LicenseManager
  implements Handler.Callback
{
  /**
   * Built eagerly, so the constructor and its possible first refresh run when the class is first
   * loaded.
   */
  private static final LicenseManager sInstance = new LicenseManager();
  /**
   * Last effective state reported to listeners; refresh compares the newly computed state against
   * it to detect a change.
   */
  private ServiceState state = ServiceState.Undefined;
  /**
   * Last status reported; refresh overwrites its fields in place, and listeners receive this same
   * instance rather than a copy.
   */
  private final LicenceInfo statusInfo = new LicenceInfo();
  public FsmsUpdateInformation updateInfo = null;
  private final Context context = MobileSecurityApplication.getAppContext();
  private final LinkedList<StateListener> listeners;
  public final Handler handler;

  private LicenseManager()
  {
    this.updateInfo = FsmsUpdateInformation.getInstance(this.context);
    this.listeners = new LinkedList<>();
    // Messages sent to this handler reach handleMessage on the main thread, so refreshes triggered
    // through it run there.
    this.handler = new Handler(Looper.getMainLooper(), this);
    // With no stored state yet no refresh runs, so state and statusInfo keep their initial values
    // until message 101 arrives.
    if (this.updateInfo.getServiceState() != ServiceState.Undefined)
      refresh();
  }

  public static final LicenseManager getInstance()
  {
    return sInstance;
  }

  public final ServiceState getEffectiveState()
  {
    FsmsUpdateInformation localFsmsUpdateInformation = this.updateInfo;
    Date localDate = localFsmsUpdateInformation.getDate();
    ServiceState localServiceState = localFsmsUpdateInformation.getServiceState();
    TimeTracker localTimeTracker = TimeTracker.getInstance();
    Context localContext = this.context;
    // -1000 means no time override is set
    long l = (localTimeTracker.overrideMillis != -1000L ? new Date(localTimeTracker.overrideMillis) : NetworkTime.getInstance(localContext).getCurrentTime()).getTime();
    // A paid or trial state past its expiry date counts as Expired only while the time tracker is
    // enabled; a Trial whose date was yesterday stays Trial when tracking is off. Undefined and
    // Free are never turned into Expired here.
    if ((localServiceState != ServiceState.Undefined) && (localServiceState != ServiceState.Free) && (l > localDate.getTime()) && (TimeTracker.isEnabled(this.context)))
      return ServiceState.Expired;
    return localServiceState;
  }

  public final LicenceInfo buildStatusInfo()
  {
    TimeTracker localTimeTracker = TimeTracker.getInstance();
    FsmsUpdateInformation localFsmsUpdateInformation = this.updateInfo;
    ServiceState localServiceState = localFsmsUpdateInformation.getServiceState();
    Date localDate = localFsmsUpdateInformation.getDate();
    int i = localFsmsUpdateInformation.getPriority();
    int j = localFsmsUpdateInformation.getLevel();
    // Starts as Undefined carrying the stored expiry date, which the expiry test and the countdown
    // below measure against.
    LicenceInfo localLicenseStatus = new LicenceInfo(LicenceInfo.State.Undefined, localDate);
    if (localServiceState == ServiceState.Undefined)
    {
      localLicenseStatus.state = LicenceInfo.State.NotActivated;
    }
    else if (localServiceState == ServiceState.Free)
    {
      AppEnvironment.getInstance();
      localLicenseStatus.state = LicenceInfo.State.Free;
    }
    else
    {
      Context localContext = this.context;
      Date localDate1;
      if (localTimeTracker.overrideMillis != -1000L)
        localDate1 = new Date(localTimeTracker.overrideMillis);
      else
        localDate1 = NetworkTime.getInstance(localContext).getCurrentTime();
      boolean bool1 = localDate1.after(localLicenseStatus.expiryDate);
      // Subscribed never reaches the Expired branch, even past its date; other states go there
      // when stored as Expired or, with tracking enabled, when now is after the expiry date.
      if ((localServiceState != ServiceState.Subscribed) && ((localServiceState == ServiceState.Expired) || (bool1 && TimeTracker.isEnabled(this.context))))
      {
        if (bool1 || localServiceState == ServiceState.Expired)
          localLicenseStatus.state = LicenceInfo.State.Expired;
      }
      else
      {
        // Valid is the default here, refined below by how many whole days remain.
        localLicenseStatus.state = LicenceInfo.State.Valid;
        AppEnvironment.getInstance();
        boolean bool2 = !"https://portal.example/".isEmpty();
        if (bool2 || localServiceState != ServiceState.Subscribed)
        {
          Date localDate2 = localLicenseStatus.expiryDate;
          // Integer division truncates, so 2.5 days left counts as 2; with a level of 3 and a
          // priority of 7 that gives ExpiresVerySoon, while 5 days left would give ExpiresSoon.
          TimeSpan localTimeSpan = new TimeSpan(localDate2.getTime() - localDate1.getTime());
          // Compare whole days left against the warning thresholds
          if (localTimeSpan.milliseconds / 86400000L <= j)
            localLicenseStatus.state = LicenceInfo.State.ExpiresVerySoon;
          else if (localTimeSpan.milliseconds / 86400000L <= i)
            localLicenseStatus.state = LicenceInfo.State.ExpiresSoon;
          else if (bool2 && localServiceState == ServiceState.Trial)
            localLicenseStatus.state = LicenceInfo.State.Trial;
        }
      }
    }
    return localLicenseStatus;
  }

  public final synchronized boolean addListener(StateListener paramStateListener)
  {
    // Null and already registered listeners are rejected with false, so each listener is notified
    // at most once per change.
    return (paramStateListener != null) && (!this.listeners.contains(paramStateListener)) ? this.listeners.add(paramStateListener) : false;
  }

  public final synchronized boolean removeListener(StateListener paramStateListener)
  {
    return this.listeners.remove(paramStateListener);
  }

  private void refresh()
  {
    boolean bool = false;
    ServiceState localServiceState = getEffectiveState();
    LicenceInfo localLicenseStatus = buildStatusInfo();
    if (localServiceState != this.state)
    {
      this.state = localServiceState;
      bool = true;
    }
    // Only a change of status state copies the expiry date; a new date with the same state leaves
    // the stored date as it was. The date is cloned so the stored value does not share an object
    // with the freshly built status.
    if (localLicenseStatus.state != this.statusInfo.state)
    {
      bool = true;
      this.statusInfo.state = localLicenseStatus.state;
      Date localDate = localLicenseStatus.expiryDate;
      if (localDate == null)
        this.statusInfo.expiryDate = localDate;
      else
        this.statusInfo.expiryDate = (Date)localDate.clone();
    }
    if (bool)
      notifyListeners(this.state, this.statusInfo);
    // When nothing changed but the licence is close to expiring, the protection service is started
    // again on each such refresh.
    if ((!bool) && ((localLicenseStatus.state == LicenceInfo.State.ExpiresSoon) || (localLicenseStatus.state == LicenceInfo.State.ExpiresVerySoon)))
      ProtectionService.startProtection(this.context);
  }

  /**
   * Synchronized on the manager like addListener and removeListener, so other threads cannot alter
   * the list during the loop.
   */
  private synchronized void notifyListeners(ServiceState paramServiceState, LicenceInfo paramLicenseStatus)
  {
    for (StateListener localStateListener : this.listeners)
    {
      if (localStateListener != null)
        localStateListener.onStatusChanged(paramServiceState, paramLicenseStatus);
    }
  }

  @Override
  public final boolean handleMessage(Message paramMessage)
  {
    boolean bool;
    // Only message code 101 is handled; returning false for any other code lets the Handler fall
    // back to its own handleMessage.
    switch (paramMessage.what)
    {
    case 101:
      refresh();
      bool = true;
      break;
    default:
      bool = false;
      break;
    }
    return bool;
  }

  public static abstract interface StateListener
  {
    public abstract void onStatusChanged(ServiceState paramServiceState, LicenceInfo paramLicenseStatus);
  }
}
