/*
 * Toast warning that a time limit is near, with the minute count from the constructor in its
 * message.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

public class FsmsToastTimeLimits extends FsmsToast {
  private final int limitMinutes;

  public FsmsToastTimeLimits(int limitMinutes) {
    super(FsmsToastType.TOAST_TIME_LIMITS);
    this.limitMinutes = limitMinutes;
  }

  @Override
  protected final View createContentView(Context context, ViewGroup container) {
    View content =
        LayoutInflater.from(context).inflate(R.layout.toast_time_limits_content, container, false);
    TextView textView =
        (TextView) content.findViewById(R.id.text);
    // limitMinutes fills the string resource's format argument; the resource's wording decides how
    // the number reads.
    textView.setText(context.getString(R.string.time_limits_1_minute_left, this.limitMinutes));
    return content;
  }
}
