/*
 * Renders InfectedFile entries as rows with a severity icon, a name and a description line.
 * Entries live in ArrayAdapter's own storage. getView picks the icon, the description and the name
 * color from the file's severity. The shown name is worked out once and cached on the InfectedFile
 * itself: it comes from the installed app's label for package entries, or else from the file's
 * name.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;

/**
 * Handles infected file list population.
 */
class InfectionListAdapter extends ArrayAdapter<InfectedFile> {
    static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView descriptionView;
    }

    private final LayoutInflater inflater;

    InfectionListAdapter(Context context) {
        // Resource id 0 is passed because getView is overridden and inflates its own layout.
        super(context, 0);
        // The inflater comes from the application context, not from the constructor argument.
        inflater = (LayoutInflater)MobileSecurityApplication.getAppContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view is reused only if it is a row of this layout; any other view gets a
        // fresh row and holder.
        if (convertView != null && convertView.getId() == R.id.infection_list_row) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.infection_list_row, parent, false);

            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.infection_list_row_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.infection_list_row_name);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.infection_list_row_desc);

            convertView.setTag(holder);
        }

        InfectedFile infectedFile = getItem(position);
        // A null entry leaves the row as it was inflated or last bound.
        if (infectedFile != null) {
            // Severity 2 is shown as severe.
            boolean severe = infectedFile.severity == 2;
            int iconResId = severe ? R.drawable.ic_active_broken : R.drawable.ic_active_fine;
            int descriptionResId = severe ? R.string.infection_list_line2_high : R.string.infection_list_line2_mid;
            int textColorResId = severe ? R.color.red : R.color.text_color_black;

            Resources resources = MobileSecurityApplication.getAppContext().getResources();
            holder.iconView.setImageDrawable(resources.getDrawable(iconResId));

            // displayName is written back to the InfectedFile, so the lookup runs only on the
            // first bind of each entry.
            if (infectedFile.displayName == null) {
                if (infectedFile.isPackage) {
                    PackageManager packageManager = MobileSecurityApplication.getAppContext().getPackageManager();

                    try {
                        // Loads the installed app's label; if the package isn't found,
                        // NameNotFoundException leaves displayName null and the file-name fallback
                        // below applies.
                        infectedFile.displayName = packageManager.getPackageInfo(infectedFile.packageName, 0)
                                .applicationInfo.loadLabel(packageManager).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        // Do nothing.
                    }
                }

                if (infectedFile.displayName == null || infectedFile.displayName.length() == 0) {
                    // Falls back to the last path segment, e.g. "/sdcard/Download/tool.apk" gives
                    // "tool.apk".
                    infectedFile.displayName = new File(infectedFile.filePath).getName();
                }
            }
            holder.nameView.setText(infectedFile.displayName);
            holder.nameView.setTextColor(resources.getColor(textColorResId));

            holder.descriptionView.setText(resources.getString(descriptionResId));
        }
        return convertView;
    }
}
