/*
 * Binds a caller-supplied list of ListItem objects to rows that each show an icon, a label and a
 * checkbox. The adapter keeps a reference to the list it was given, so getView draws whatever the
 * list holds at that moment. Each item's checked and disabled flags set its checkbox's state. Rows
 * are recycled through a ViewHolder kept in the row's tag. The two ListItem subclasses carry
 * application-control or web-category data next to the shown icon and label, and callers can read
 * it back through getItem.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.reputation.OrspCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IconCheckBoxListAdapter extends BaseAdapter {
    /**
     * Row for an application: it keeps a package name and a launch class name next to the icon and
     * label shown in the row.
     */
    static class AppControlListItem extends ListItem {
        /** Application control application package name. */
        final String packageName;
        /** Application control application launch activity name. */
        final String className;

        public AppControlListItem(String packageName, String className, Drawable image, String title) {
            super(image, title);
            this.packageName = packageName;
            this.className = className;
        }
    }

    static class WebCategoryListItem extends ListItem {
        /** Category */
        final OrspCommon.OrspCategory category;
        /** List of subcategories. */
        final ArrayList<OrspCommon.OrspCategory> categories;

        /**
         * The trailing categories are copied into a new list, so later changes to the caller's
         * array don't reach it; with none passed, the list is empty.
         */
        public WebCategoryListItem(OrspCommon.OrspCategory category, String title, Drawable image,
                OrspCommon.OrspCategory... categories) {
            super(image, title);
            this.category = category;
            this.categories = new ArrayList<OrspCommon.OrspCategory>();
            Collections.addAll(this.categories, categories);
        }
    }

    /**
     * List item.
     */
    public static class ListItem implements Comparable<Object> {
        Drawable icon;
        String label;
        boolean checked = false;
        boolean disabled;

        public ListItem(Drawable image, String title) {
            this.icon = image;
            this.label = title;
            this.checked = false;
            this.disabled = false;
        }

        @Override
        public int compareTo(Object obj) {
            int ret = 0;
            if (obj instanceof ListItem) {
                ListItem item = (ListItem) obj;
                String l1 = this.label.toLowerCase(Locale.US);
                String l2 = item.label.toLowerCase(Locale.US);
                ret = l1.compareTo(l2);
            }
            return ret;
        }
    }

    /**
     * View holder is used to optimize performance of the list.
     */
    class ViewHolder {
        private IconCheckBoxListAdapter adapter;
        ImageView iconView;
        TextView labelView;
        CheckBox checkBoxView;

        ViewHolder(View view) {
            this.adapter = IconCheckBoxListAdapter.this;
            this.iconView = (ImageView) view.findViewById(R.id.listIconCb_image);
            this.labelView = (TextView) view.findViewById(R.id.listIconCb_label);
            this.checkBoxView = (CheckBox) view.findViewById(R.id.listIconCb_checkBox);
        }
    }

    private final Context context;
    /**
     * Held by reference, not copied: callers that change the list must call notifyDataSetChanged
     * for the view to redraw.
     */
    private final List<? extends ListItem> items;
    /**
     * Drawable resource applied as the checkbox's button drawable on every bind.
     */
    private final int checkBoxRes;

    /**
     * Constructor.
     */
    public IconCheckBoxListAdapter(Context context, List<? extends ListItem> items, int checkBoxRes) {
        this.context = context;
        this.items = items;
        this.checkBoxRes = checkBoxRes;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is nothing to recycle: inflate a row and attach a new
        // holder as its tag; otherwise reuse the holder set here earlier.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.icon_checkbox_list_view_row, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set content.
        ListItem item = this.items.get(position);
        holder.iconView.setImageDrawable(item.icon);
        holder.labelView.setText(item.label);
        // Every field is set on each bind because a recycled row still shows the previous item's
        // values. No listener is attached, so the checkbox only reflects item.checked and
        // item.disabled.
        holder.checkBoxView.setButtonDrawable(this.checkBoxRes);
        holder.checkBoxView.setEnabled(!item.disabled);
        holder.checkBoxView.setChecked(item.checked);

        return convertView;
    }
}
