/*
 * Base for the app's top-of-screen toasts: subclasses supply only the inner content view, and
 * display wraps it in a shared layout, shows it as a long toast and may play a sound. Showing
 * requires the toast type to be enabled unless display is forced. The sound comes from the
 * notification channel of the type's notification, so on Android 8 and later the toast sounds like
 * that notification.
 */
package com.telteno.ms.ui.toasts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsNotification;

public abstract class FsmsToast {
  protected final FsmsToastType type;

  FsmsToast(FsmsToastType type) {
    this.type = type;
  }

  public void show() {
    display(false);
  }

  /**
   * forced skips the enabled check; show passes false.
   */
  public final void display(boolean forced) {
    if (this.type.isEnabled() || forced) {
      Context context = MobileSecurityApplication.getAppContext();

      ViewGroup container = createContainer(context);

      Toast toast = new Toast(context);
      toast.setGravity(Gravity.TOP, 0, 0);
      toast.setDuration(Toast.LENGTH_LONG);
      toast.setView(container);
      toast.show();

      FsmsNotification fsmsNotification = this.type.notification;
      Uri soundUri = null;

      NotificationChannel channel;
      // A sound is taken only on API 26 and later, where channels exist, and only when the channel
      // importance is default or higher, the level at which channel notifications make sound.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          && ((channel = fsmsNotification.getChannel()) != null)
          && (channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT)) {

        soundUri = channel.getSound();
      }

      if (soundUri != null) {
        // create returns null when the sound can't be prepared; the toast has already been shown,
        // so only the sound is skipped.
        MediaPlayer mp = MediaPlayer.create(context, soundUri);
        if (mp == null) {
          return;
        }
        // Nothing else keeps the player, so it resets and releases itself when playback ends.
        mp.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.reset();
                mediaPlayer.release();
              }
            });
        mp.start();
      }
    }
  }

  /**
   * Inflates the shared toast layout with no parent and puts the subclass content into its
   * content_wrapper; the cast means the content must be a ViewGroup.
   */
  private ViewGroup createContainer(Context context) {
    ViewGroup container = (ViewGroup) LinearLayout.inflate(context, R.layout.toast, null);
    ViewGroup wrapper = container.findViewById(R.id.content_wrapper);
    View content = createContentView(context, wrapper);
    wrapper.addView((ViewGroup) content);
    return container;
  }

  /**
   * container is the wrapper the result will be added to; the subclasses inflate with attachToRoot
   * false because createContainer adds the view itself.
   */
  protected abstract View createContentView(Context context, ViewGroup container);
}
