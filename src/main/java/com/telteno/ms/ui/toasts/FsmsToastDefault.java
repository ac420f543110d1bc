/*
 * Base for toasts that show one line of text in the toast_content layout; each subclass passes its
 * type and message to the constructor.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

abstract class FsmsToastDefault extends FsmsToast {
  private final String message;

  FsmsToastDefault(FsmsToastType type, String message) {
    super(type);
    this.message = message;
  }

  @Override
  protected final View createContentView(Context context, ViewGroup container) {
    View content = LayoutInflater.from(context).inflate(R.layout.toast_content, container, false);

    // A null message leaves the layout's default text in place.
    if (message != null) {
      TextView contentView = content.findViewById(R.id.text);
      contentView.setText(message);
    }
    return content;
  }
}
