package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ModuleInfo {
  public boolean cached;
  public String name;

  public int state;

  public String description;

  public final String key;

  /**
   * Returns whether the uid belongs to com.google.android.gms and that package's signatures pass
   * the certificate check (the debug check only counts where debug certificates are honored).
   */
  public static boolean isGmsGenuine(final Context context, final int uid) {
    boolean valid = false;

    CheckerHolder checkerHolder = CheckerHolder.instance;
    PackageHelper interceptor = checkerHolder.checkerFor(context);
    // Check if the UID corresponds to com.google.android.gms
    if (interceptor.isPackageOfUid(uid, "com.google.android.gms")) {
      PackageManager pm = context.getPackageManager();
      PackageInfo packageInfo;
      try {
        packageInfo = pm.getPackageInfo("com.google.android.gms", PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException nnfe) {
        // Package not found
        return valid;
      }

      CertificateUtil certUtil = CertificateUtil.getInstance(context);
      if (packageInfo != null) {
        if (CertificateUtil.isGoogleSigned(packageInfo, false)) {
          valid = true;
        } else if (CertificateUtil.isGoogleSigned(packageInfo, true)
            // 调试签名只在支持调试证书时有效
            && CertificateFlags.honorsDebugCertificates(certUtil.context)) {
          valid = true;
        }
      }
    }
    return valid;
  }

  /** 使用键值初始化 ModuleInfo */
  public ModuleInfo(String key) {
    this.key = key;
    this.state = -1;
  }
}
