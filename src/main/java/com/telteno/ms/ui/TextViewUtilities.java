/*
 * Turns the end of a TextView's text into a tappable link icon by placing an image span and the
 * caller's ClickableSpan on the same padding character.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.telteno.ms.R;

class TextViewUtilities {

    static void appendLinkWithIcon(Context context, TextView textView, ClickableSpan linkSpan) {
        String plainText = textView.getText().toString().trim();
        String extended = plainText.concat("   "); // Will accommodate icon
        SpannableString ssb = new SpannableString(extended);
        // Both spans cover [length - 2, length - 1), which is the middle of the three added
        // spaces. For example, "Help" becomes "Help   " (length 7), and the span covers index 5.
        ssb.setSpan(new ImageSpan(context, R.drawable.ic_menu_white_link, ImageSpan.ALIGN_BASELINE), ssb.length() - 2,
                ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.setSpan(linkSpan, ssb.length() - 2, ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, touches on the TextView are not passed to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb);
    }
}
