/*
 * Text toast saying a secure browser is required; its wording names one of two feature labels,
 * depending on whether the cached settings record a digital parenting sign-in. The message is
 * fixed at construction, so a later change to that flag does not affect an existing instance.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

public class FsmsToastSecureBrowserEnforcement extends FsmsToastDefault {
  public FsmsToastSecureBrowserEnforcement(Context context) {
    super(
        FsmsToastType.TOAST_BROWSER_ENFORCEMENT,
        context.getString(
            R.string.security_browser_is_required,
            ApplicationSettings.loadCache()
                        .getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                        .booleanValue()
                ? "Family Rules"
                : "Parental Control",
            "Safe Browser"));
  }
}
