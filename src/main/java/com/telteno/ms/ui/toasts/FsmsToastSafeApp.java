/*
 * Toast that names an app whose scan is in progress, with its label and icon. show first finds the
 * package name, either directly from the arguments bundle or through an InstallScanPackageResolver
 * for an install item id, and only then calls the base show, which builds the view. packageName is
 * the state shared between these steps, so createContentView depends on it being set first.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.InstallScanPackageResolver;

public class FsmsToastSafeApp extends FsmsToast implements InstallScanPackageResolver.Listener {
  private final Bundle args;
  private String packageName;

  public FsmsToastSafeApp(Bundle args) {
    super(FsmsToastType.TOAST_SAFE_APP);
    this.args = args;
  }

  @Override
  protected final View createContentView(Context context, ViewGroup container) {
    PackageManager packageManager = context.getPackageManager();
    ApplicationInfo appInfo = null;

    // If the package can't be found, the toast still appears, but with the layout's default text
    // and no icon.
    try {
      appInfo = packageManager.getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    View content = LayoutInflater.from(context)
        .inflate(R.layout.toast_safeapp_content, container, false);

    if (appInfo != null) {
      ImageView applicationIcon = content.findViewById(R.id.application_icon);
      TextView errorDescription = content.findViewById(R.id.text);
      String label = packageManager.getApplicationLabel(appInfo).toString();
      String scanInProgress = context.getString(R.string.protection_in_progress, label);
      errorDescription.setText(scanInProgress);
      applicationIcon.setImageDrawable(packageManager.getApplicationIcon(appInfo));
    }

    return content;
  }

  @Override
  public final void show() {
    if (this.type.isEnabled()) {
      // An id of -1, the default when the entry is absent, means the bundle is expected to carry
      // the package name directly; an empty name shows nothing.
      long installItemId = args.getLong("kjd jshuady", -1L);
      if (installItemId == -1L) {
        String pkgName = args.getString("lkfioufjs");
        if (!TextUtils.isEmpty(pkgName)) {
          packageName = pkgName;
          super.show();
        }
      } else {
        // onPackageResolved is this class's listener callback that continues the show once a name
        // is known.
        InstallScanPackageResolver packageResolver =
            new InstallScanPackageResolver(this, installItemId);
        packageResolver.run();
      }
    }
  }

  /**
   * Calls the base show rather than this override, so the name is not looked up again; display
   * still checks that the type is enabled.
   */
  @Override
  public final void onPackageResolved(String packageName) {
    if (!TextUtils.isEmpty(packageName)) {
      this.packageName = packageName;
      super.show();
    }
  }
}
