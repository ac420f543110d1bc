/*
 * Pairs an AlertDialog builder with a click listener that marks the dialog confirmed and releases
 * a one-shot latch, so another thread can wait on the latch until a button is pressed.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

final class ConfirmDialog {
  final AlertDialog.Builder builder;

  final ConfirmListener result;

  ConfirmDialog(AlertDialog.Builder ad, ConfirmListener r) {
    result = r;
    builder = ad;
  }

  interface Callback {
    void onConfirm();
  }

  static final class ConfirmListener implements DialogInterface.OnClickListener {
    boolean confirmed;

    final CountDownLatch latch;

    private ConfirmListener() {
      confirmed = false;
      latch = new CountDownLatch(1);
    }

    /**
     * The which argument is not checked, so any button counts as confirmation; only the first
     * press lowers the latch count of 1.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
      confirmed = true;
      latch.countDown();
      dialog.dismiss();
    }
  }
}
