/*
 * Lists protectable features and decides whether each is on, by combining a licence-derived
 * subscription level with feature-specific settings. Each constant carries two boolean resource
 * ids: SubscriptionLevel.FREE reads the first, FULL reads the second and NONE disables everything,
 * while getCurrent picks the level from LicenseManager's effective state. Every isEnabled override
 * requires the current level's flag alongside its own checks, so an Undefined or Expired effective
 * state turns every feature off.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.parentalcontrol.ParentalControlSettings;

public enum ProtectionFeature
{
  APPLICATION_PRIVACY(2130968580, 2130968581)
  {
    @Override
    public final boolean isEnabled(Context paramContext)
    {
      return ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(paramContext, this);
    }
  },
  FINDER(2130968597, 2130968598)
  {
    @Override
    public final boolean isEnabled(Context paramContext)
    {
      boolean bool = false;
      if (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(paramContext, this))
      {
        AppEnvironment.getInstance();
        // Activation counts when a default activation exists or an activation code has been
        // stored; the feature also needs the level's resource flag.
        boolean activated = AppEnvironment.hasDefaultActivation()
            || !TextUtils.isEmpty(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        if (!"https://activation.example/activate/v2/".isEmpty() && activated)
          bool = true;
      }
      return bool;
    }
  },
  ANTI_VIRUS(2130968578, 2130968579)
  {
    @Override
    public final boolean isEnabled(Context paramContext)
    {
      boolean bool = false;
      if (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(paramContext, this))
      {
        SecureStore localSettingsStore = ApplicationSettings.loadCache();
        // Both scan triggers must be switched on; either one alone reports the feature as off.
        if ((localSettingsStore.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION)) && (localSettingsStore.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED)))
          bool = true;
      }
      return bool;
    }
  },
  BROWSING_PROTECTION(2130968584, 2130968585)
  {
    @Override
    public final boolean isEnabled(Context paramContext)
    {
      // The setting is read first, so with browsing protection off the licence state is not
      // consulted at all.
      return (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)) && (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(paramContext, this));
    }
  },
  BANKING_PROTECTION(2130968582, 2130968583)
  {
    @Override
    public final boolean isEnabled(Context paramContext)
    {
      // Reads the same browsing-protection switch as BROWSING_PROTECTION, so turning that setting
      // off disables both features.
      return (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)) && (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(paramContext, this));
    }
  },
  PARENTAL_CONTROL(2130968616, 2130968617)
  {
    @Override
    public final boolean isEnabled(Context paramContext)
    {
      FsAccessibility.isAvailable();
      // Accessibility counts as fine unless the user enabled it once and it is now off
      boolean bool1;
      if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE) && !FsAccessibility.isServiceEnabled(paramContext))
        bool1 = false;
      else
        bool1 = true;
      Object[] arrayOfObject = { ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(paramContext, this), ParentalControlSettings.getInstance().isParentalControlEnabled(), FSMSPasswordUtility.hasPassword(), DeviceAdminHelper.getInstance().isAdminEnabled(), bool1 };
      boolean bool2;
      // Needs the level flag, parental control on, device admin active and the accessibility check
      // above; a user who once enabled accessibility but later turned it off gets false here
      // whatever the rest.
      if (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(paramContext, this) && ParentalControlSettings.getInstance().isParentalControlEnabled() && DeviceAdminHelper.getInstance().isAdminEnabled() && bool1)
        bool2 = true;
      else
        bool2 = false;
      AppEnvironment.getInstance();
      // Once signed in, no local password is required
      if ("https://%1$s.gateway.example/client-api/v3/clients/me/products/main".isEmpty() || !ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING).booleanValue())
        return bool2 && FSMSPasswordUtility.hasPassword();
      return bool2;
    }
  },
  YOUNITED(2130968634, 2130968635)
  {
    @Override
    public final boolean isEnabled(Context paramContext)
    {
      return ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(paramContext, this);
    }
  };

  /**
   * Resource ids of boolean flags: the first is read at FREE level, the second at FULL.
   */
  public final int primaryResId;
  public final int secondaryResId;

  private ProtectionFeature(int paramInt1, int paramInt2)
  {
    this.primaryResId = paramInt1;
    this.secondaryResId = paramInt2;
  }

  public abstract boolean isEnabled(Context paramContext);

  public final boolean isResourceEnabled(Context paramContext)
  {
    // True when either level's flag is set, independent of the current licence.
    return (paramContext.getResources().getBoolean(this.primaryResId)) || (paramContext.getResources().getBoolean(this.secondaryResId));
  }

  public static enum SubscriptionLevel
  {
    NONE
    {
      @Override
      public final boolean isEnabledFor(Context paramContext, ProtectionFeature paramProtectionFeature)
      {
        return false;
      }
    },
    FREE
    {
      @Override
      public final boolean isEnabledFor(Context paramContext, ProtectionFeature paramProtectionFeature)
      {
        return paramContext.getResources().getBoolean(paramProtectionFeature.primaryResId);
      }
    },
    FULL
    {
      @Override
      public final boolean isEnabledFor(Context paramContext, ProtectionFeature paramProtectionFeature)
      {
        return paramContext.getResources().getBoolean(paramProtectionFeature.secondaryResId);
      }
    };

    public abstract boolean isEnabledFor(Context paramContext, ProtectionFeature paramProtectionFeature);

    /**
     * Trial, Valid, Subscribed and Resigned give FULL, Free gives FREE, Undefined and Expired give
     * NONE; any other state throws IllegalStateException, so a new ServiceState value needs a case
     * here.
     */
    public static SubscriptionLevel getCurrent()
    {
      SubscriptionLevel localSubscriptionLevel;
      LicenseManager localLicenseManager = LicenseManager.getInstance();
      switch (localLicenseManager.getEffectiveState())
      {
      case Trial:
      case Valid:
      case Subscribed:
      case Resigned:
        localSubscriptionLevel = FULL;
        break;
      case Free:
        localSubscriptionLevel = FREE;
        break;
      case Undefined:
        localSubscriptionLevel = NONE;
        break;
      case Expired:
        AppEnvironment.getInstance();
        localSubscriptionLevel = NONE;
        break;
      default:
        throw new IllegalStateException("Unknown subscription status");
      }
      return localSubscriptionLevel;
    }
  }
}
