/*
 * Drives the details list: each group row is a rating type with its label, and its children are
 * the permissions under that type, queried per group by appending the group's column_rating_type
 * to permissionsUri. The default binding fills each child's name and description.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;
import com.telteno.ms.engine.MobileSecurityApplication;

public class AppPrivacyListAdapterDetails extends ApplicationPrivacyListAdapter {

    public AppPrivacyListAdapterDetails(Context context) {
        super(context, new String[] { "column_rating_type_string" },
                new int[] { R.id.rating_type_string }, new String[] { "column_rating_name",
                        "column_rating_description" }, new int[] { R.id.rating_name,
                                R.id.rating_description }, 2131361801, 2131361802);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        Uri.Builder builder = AppPrivacyContentProviderContract.Ratings.permissionsUri.buildUpon();
        builder.appendPath(
                groupCursor.getString(groupCursor.getColumnIndex("column_rating_type")));

        // The query runs on the calling thread and the returned cursor is handed to the tree
        // adapter.
        return MobileSecurityApplication.getAppContext().getContentResolver()
                .query(builder.build(), AppPrivacyContentProviderContract.Ratings.ratingDetailColumns, null, null, null);
    }

}
