/*
 * Fixed-text toast of the banking type, shown only while that type is enabled.
 */
package com.telteno.ms.ui.toasts;

public class FsmsToastBanking extends FsmsToastDefault {
  public FsmsToastBanking() {
    super(FsmsToastType.TOAST_BANKING, "You have entered a trusted online banking site.");
  }
}
