/*
 * Started service that shows the banking toast on request: startBankingToast sends an intent with
 * the banking action, and onStartCommand shows the toast only for that action and ignores a null
 * intent or action. START_NOT_STICKY means the system does not recreate the service after killing
 * it, and onBind returns null, so it can't be bound.
 */
package com.telteno.ms.ui.toasts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class FsmsToastService extends Service {
  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (action != null
        && action.equals("com.telteno.ms.ui.toasts.TOAST_BANKING")) {
      MobileSecurityApplication.getAppContext();
      FsmsToast toast = new FsmsToastBanking();
      toast.show();
    }

    return Service.START_NOT_STICKY;
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  public static void startBankingToast(Context context) {
    Intent intent =
        new Intent(context, FsmsToastService.class);
    intent.setAction("com.telteno.ms.ui.toasts.TOAST_BANKING");
    context.startService(intent);
  }
}
