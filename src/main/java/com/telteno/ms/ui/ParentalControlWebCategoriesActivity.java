/*
 * Shows web content categories as a multi-choice icon list and toggles whether each one is allowed
 * in the shared parental control settings. onCreate builds the list from the category helper's
 * items. onResume sets each item's checked flag from the stored statuses. A click flips one item
 * and writes the new allowed state for the category and every one of its sub-categories. The
 * helper's item list is handed to the adapter and is also read and changed by onResume and
 * onItemClick.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Map;

public class ParentalControlWebCategoriesActivity extends TrackableActivity implements AdapterView.OnItemClickListener {

    private WebContentCategoryToUiHelper categoryHelper;
    private TextView headerText;
    private ListView categoryList;
    private IconCheckBoxListAdapter categoryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.telteno.ms.R.layout.parentalcontrols_setup_web_categories);
        UiHelper.lockOrientationIfSmallScreen(this);
        // The helper must exist before the adapter is built, because the adapter takes its item
        // list.
        categoryHelper = new WebContentCategoryToUiHelper(this);

        this.headerText = (TextView) findViewById(com.telteno.ms.R.id.block_web_header_title);
        this.categoryList = (ListView) findViewById(com.telteno.ms.R.id.block_web_content_category_list);
        this.categoryAdapter = new IconCheckBoxListAdapter(this, this.categoryHelper.categoryItems, com.telteno.ms.R.drawable.par_icon_generic);
        this.categoryList.setAdapter(this.categoryAdapter);
        // Multiple choice lets several categories be marked at once. The checked state shown comes
        // from each item's own flag, which onResume and onItemClick keep up to date.
        this.categoryList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.categoryList.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        Map<String, Boolean> categoryStatuses = settings.getCategoryStatuses();
        for (int i = 0; i < this.categoryHelper.categoryItems.size(); ++i) {
            IconCheckBoxListAdapter.WebCategoryListItem item = this.categoryHelper.categoryItems.get(i);
            // A category counts as checked unless its stored status is exactly Boolean.TRUE. A
            // missing entry (null) or FALSE therefore shows as checked.
            item.checked = categoryStatuses.get(item.category.code) != Boolean.TRUE;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks that come before the helper exists or whose position is past the end of
        // the item list.
        if (this.categoryHelper == null || position >= this.categoryHelper.categoryItems.size())
            return;
        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        IconCheckBoxListAdapter.WebCategoryListItem item = this.categoryHelper.categoryItems.get(position);
        OrspCommon.OrspCategory category = item.category;
        int status = settings.getCategoryStatus(category.code);
        // A status of -1 leaves both the item and the settings untouched. Otherwise the new
        // allowed flag is true for any status except 1: a status of 1 writes false, while 0 writes
        // true.
        if (status != -1) {
            item.checked = !item.checked;
            boolean updateStatus = status != 1;
            // Sub-categories follow the state of their parent category
            settings.setCategoryAllowed(category.code, updateStatus);
            for (OrspCommon.OrspCategory subCategory : item.categories) {
                settings.setCategoryAllowed(subCategory.code, updateStatus);
            }
            // Redraws the rows so the flipped checked flag shows at once.
            this.categoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getScreenName() {
        return "parental_control_set_web_categories_activity";
    }

}
