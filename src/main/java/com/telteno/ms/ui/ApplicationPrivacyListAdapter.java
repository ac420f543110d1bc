/*
 * Base for expandable cursor-backed app lists. Groups come from a group cursor supplied later, and
 * the same layout serves collapsed and expanded states. A shared helper shows a rating badge on an
 * ImageView.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

import com.telteno.ms.R;

public abstract class ApplicationPrivacyListAdapter extends SimpleCursorTreeAdapter
{
    protected final Context context;

    public ApplicationPrivacyListAdapter(Context context,
                                         String[] groupFrom,
                                         int[] groupTo,
                                         String[] childrenFrom,
                                         int[] childrenTo,
                                         int groupLayout,
                                         int childLayout)
    {
        // The adapter starts without a group cursor, which is supplied later through
        // setGroupCursor. The same layout is passed for both the collapsed and expanded states.
        super(context, null, groupLayout, groupLayout, groupFrom, groupTo, childLayout, childLayout, childrenFrom, childrenTo);

        this.context = context;
    }

    public static void setRatingIndicator(final ImageView v, final int rating)
    {
        // Ratings 1 to 3 each get their own icon and tint, and any other value hides the
        // indicator.
        switch (rating)
        {
            case 1:
                v.setBackgroundResource(2131165442);
                // mutate() keeps the tint from spreading to other views that share the same
                // drawable state.
                v.getBackground().mutate().setColorFilter(0xFFFFAB00, PorterDuff.Mode.MULTIPLY);
                break;
            case 2:
                v.setBackgroundResource(2131165443);
                v.getBackground().mutate().setColorFilter(0xFFFC7B09, PorterDuff.Mode.MULTIPLY);
                break;
            case 3:
                v.setBackgroundResource(R.drawable.bad_rating_icon);
                v.getBackground().mutate().setColorFilter(0xFFFB3636, PorterDuff.Mode.MULTIPLY);
                break;
            default:
                v.setVisibility(View.GONE);
                return;
        }

        // Reached only for ratings 1 to 3, so a view that was hidden earlier becomes visible
        // again.
        v.setVisibility(View.VISIBLE);
    }
}
