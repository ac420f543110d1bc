/*
 * Negative-button handler paired with ConfirmDialogCallbackListener: it uses the same
 * ConfirmListener but never runs the Callback, so only a confirmation reaches onConfirm.
 */
package app.core;

import android.content.DialogInterface;

final class ConfirmDialogDeclineListener implements DialogInterface.OnClickListener {
  private ConfirmDialog.ConfirmListener listener;

  ConfirmDialogDeclineListener(ConfirmDialog.ConfirmListener listener) {
    this.listener = listener;
  }

  /**
   * Negative choice: records false and releases the waiting thread.
   */
  @Override public final void onClick(DialogInterface dialog, int which) {
    listener.confirmed = false;
    listener.latch.countDown();
    dialog.dismiss();
  }
}
