/*
 * A two-line detail row with a title and a description, inflated from a layout and filled from XML
 * attributes or from the public setters. Both setters hide their text view with GONE when given
 * null or an empty string, so a row with only one text collapses to that single line. The
 * constructor reads attributes after looking up the two views, because attribute reading goes
 * through the same setters.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;

public class FsmsDetailItem extends LinearLayout {

    private boolean initialized;
    private TextView titleView;
    private TextView descriptionView;

    public FsmsDetailItem(Context context) {
        this(context, null);
    }

    public FsmsDetailItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.detailItemStyle);
    }

    public FsmsDetailItem(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Keeps inflation and view lookup to a single pass for each instance.
        if (!initialized) {
            LayoutInflater.from(getContext()).inflate(
                    R.layout.fsms_detail_item, this);

            titleView = findViewById(R.id.title);
            descriptionView = findViewById(R.id.message);

            readAttributes(attrs, defStyleAttr);
            initialized = true;
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // For example, setTitle("") clears the text and hides the view, and a later non-empty
        // title shows it again.
        int visibility = TextUtils.isEmpty(title) ? GONE : VISIBLE;
        titleView.setVisibility(visibility);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
        int visibility = TextUtils.isEmpty(description) ? GONE : VISIBLE;
        descriptionView.setVisibility(visibility);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.attrsThree, defStyleAttr,
                    R.style.Fsms_Detail_Item_Default);
            for (int i = 0; i < a.getIndexCount(); ++i) {
                int attr = a.getIndex(i);
                // Index 2 sets the title and index 0 sets the description; any other index is
                // ignored.
                switch (attr) {
                    case 2:
                        setTitle(a.getString(attr));
                        break;
                    case 0:
                        setDescription(a.getString(attr));
                        break;
                }
            }
            a.recycle();
        }
    }
}
