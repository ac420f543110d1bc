/*
 * Feeds a RecyclerView with one row per package name in packageNames, showing each app's icon and
 * label. onCreateViewHolder inflates a row and keeps its two child views in a RecyclerViewHolder.
 * onBindViewHolder asks the PackageManager about a package once, stores the result in itemCache,
 * and copies it into the holder. Rows read both the list and the cache, and no shown code removes
 * cache entries.
 */
package com.telteno.ms.ui.familyrules;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerViewAdapter extends RecyclerView.Adapter
{
    /**
     * This list is package-private and mutable, and getItemCount reports its size, so any change
     * must be followed by a notify call before the next bind, or the positions the view asks for
     * may no longer match the list.
     */
    List<String> packageNames = new ArrayList<>();
    private final PackageManager packageManager;

    // Cache package info so we don't have to re-create one every time. The view can be reused.
    private final Map<String, ItemData> itemCache = new HashMap<>();

    RecyclerViewAdapter(final PackageManager packageManager)
    {
        this.packageManager = packageManager;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        return new RecyclerViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.appitem_container, parent, false));
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
    {
        final RecyclerViewHolder holder = (RecyclerViewHolder) viewHolder;
        final String packageName = packageNames.get(position);

        // The PackageManager is queried only on the first bind of a package; later binds,
        // including recycled rows scrolling back, reuse the cached icon and label.
        if (!itemCache.containsKey(packageName))
        {
            // Both success and NameNotFoundException store an entry, so the get below never
            // returns null; a package missing at first bind keeps its fallback entry even if it is
            // installed later, because entries are never replaced.
            try
            {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                final Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                final String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                itemCache.put(packageName, new ItemData(icon, label));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Fall back to showing the package name without an icon.
                itemCache.put(packageName, new ItemData(null, packageName));
            }
        }

        final ItemData item = itemCache.get(packageName);
        // Rows are recycled, so both branches set visibility; otherwise a row reused after an
        // icon-less package would stay hidden when it is bound to one with an icon.
        if (item.icon != null)
        {
            holder.iconView.setImageDrawable(item.icon);
            holder.iconView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the icon's space in the layout.
            holder.iconView.setVisibility(View.INVISIBLE);
        }
        holder.labelView.setText(item.label);
    }

    @Override
    public final int getItemCount()
    {
        return packageNames.size();
    }

    static class RecyclerViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView iconView;
        private final TextView labelView;
        RecyclerViewHolder(View itemView)
        {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.ApplicationListItemIcon);
            this.labelView = (TextView) itemView.findViewById(R.id.ApplicationListItemLabel);
        }
    }

    static class ItemData
    {
        private Drawable icon;
        private String label;
        ItemData(final Drawable icon, final String label)
        {
            this.icon = icon;
            this.label = label;
        }
    }
}
