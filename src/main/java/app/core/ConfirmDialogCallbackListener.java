/*
 * Positive-button handler of a ConfirmDialog: it runs the caller's Callback, then marks the shared
 * ConfirmListener confirmed and counts down its latch so that a thread blocked on it can resume.
 */
package app.core;

import android.content.DialogInterface;

final class ConfirmDialogCallbackListener implements DialogInterface.OnClickListener {
  private ConfirmDialog.Callback cb;
  /**
   * Shared with the decline handler; the confirmed flag is written before the latch is released,
   * so the waiting thread reads the final answer.
   */
  private ConfirmDialog.ConfirmListener listener;

  ConfirmDialogCallbackListener(ConfirmDialog.Callback cb, ConfirmDialog.ConfirmListener listener) {
    this.cb = cb;
    this.listener = listener;
  }

  /**
   * Runs the callback first, then records the confirmation and releases the waiter; if onConfirm
   * throws, the latch is never counted down.
   */
  @Override public final void onClick(DialogInterface dialog, int which) {
    cb.onConfirm();
    listener.confirmed = true;
    listener.latch.countDown();
    dialog.dismiss();
  }
}
