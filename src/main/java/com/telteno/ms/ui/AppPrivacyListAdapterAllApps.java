/*
 * Drives the all-apps list: each group row is a rating with its label, and its children are the
 * apps with that rating, queried per group by appending the group's column_rating as an id to
 * allUri. The class is its own view binder, loading icons by package name, drawing rating
 * indicators, formatting permission counts and greying the label of any empty group.
 */
package com.telteno.ms.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;
import com.telteno.ms.engine.MobileSecurityApplication;

public class AppPrivacyListAdapterAllApps extends ApplicationPrivacyListAdapter
implements SimpleCursorTreeAdapter.ViewBinder {

    public AppPrivacyListAdapterAllApps(Context context) {
        // Passes the group columns and views, the child columns and views, then two layout ids;
        // column_application_name is mapped to both the name and the icon view, and setViewValue
        // takes over the icon.
        super(context, new String[] { "column_rating_string" },
                new int[] { R.id.rating_string }, new String[] { "column_application_name", "column_application_name",
                        "column_rating",
                        "column_application_permission_count" }, new int[] { R.id.application_name, R.id.application_icon,
                                R.id.application_rating_indicator, R.id.nbr_of_permissions },
                                2131361803, 2131361804);
        // Acting as its own binder, the adapter sees every bound view in setViewValue before the
        // default binding.
        this.setViewBinder(this);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        Uri.Builder builder = AppPrivacyContentProviderContract.Ratings.allUri.buildUpon();
        // Example: a group row with rating 2 yields allUri with the id 2 appended.
        ContentUris.appendId(builder,
                groupCursor.getLong(groupCursor.getColumnIndex("column_rating")));

        // The query runs on the calling thread and the returned cursor is handed to the tree
        // adapter.
        return MobileSecurityApplication.getAppContext().getContentResolver()
                .query(builder.build(), AppPrivacyContentProviderContract.Ratings.appListColumns, null, null, null);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        if (view.getId() == R.id.application_icon) {
            String packageName = cursor.getString(cursor.getColumnIndex("column_package_name"));
            Drawable icon = PackageUtility.getAppIcon(context, packageName);

            if (icon != null) {
                ((ImageView) view).setImageDrawable(icon);
                return true;
            }
            else {
                // False lets the default binding handle the icon view when no icon was found.
                return false;
            }
        }
        else if (view.getId() == R.id.application_rating_indicator) {
            int rating = cursor.getInt(cursor.getColumnIndex("column_rating"));
            setRatingIndicator((ImageView) view, rating);
            return true;
        }
        else if (view.getId() == R.id.nbr_of_permissions) {
            int permissionCountColumn = cursor.getColumnIndex("column_application_permission_count");
            ((TextView) view).setText(context.getString(2131689570, cursor.getInt(permissionCountColumn)));
            return true;
        }
        else if (view.getId() == R.id.rating_string) {
            // A group with no children gets a greyed label, others black; false is still returned
            // so the default binding sets the text.
            if (getChildrenCount(cursor.getPosition()) == 0) {
                ((TextView) view).setTextColor(UiHelper.withTwoThirdsAlpha(Color.BLACK));
            }
            else {
                ((TextView) view).setTextColor(Color.BLACK);
            }
        }
        return false;
    }

}
