/*
 * Opens the parental control web category list and finds the "News and blogs" row with rowOf. It
 * clicks the row and checks that both the row's item and ParentalControlSettings now mark the
 * category as blocked. One row blocks both the BLOGS and NEWS codes, while an unrelated category
 * such as SOCIAL_NETWORKING stays out.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telteno.ms.R;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A category blocked on ParentalControlWebCategoriesActivity, with its sub-categories, is in
 * ParentalControlSettings.getBlockedCategories(), the list WebReputationManager hands to the rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCategoriesTest {

    @Test
    public void categoryBlockedOnTheScreenIsWhereBrowsingProtectionReadsIt() {
        ParentalControlWebCategoriesActivity screen = Robolectric.buildActivity(ParentalControlWebCategoriesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.block_web_content_category_list);
        int row = rowOf(list, "News and blogs");
        // The item is kept by reference, because the click changes its checked field in place.
        IconCheckBoxListAdapter.WebCategoryListItem item = (IconCheckBoxListAdapter.WebCategoryListItem) list.getAdapter().getItem(row);
        assertFalse(item.checked);

        // The click passes a null view, so the list's item handler must work from the position
        // alone.
        list.performItemClick(null, row, row);

        assertTrue(item.checked);
        List<String> blocked = ParentalControlSettings.getInstance().getBlockedCategories();
        assertTrue(blocked.contains(OrspCommon.OrspCategory.BLOGS.code));
        assertTrue(blocked.contains(OrspCommon.OrspCategory.NEWS.code));
        assertFalse(blocked.contains(OrspCommon.OrspCategory.SOCIAL_NETWORKING.code));
    }

    /**
     * A linear search by label; a missing label fails the test with an AssertionError that names
     * the label.
     */
    private static int rowOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((IconCheckBoxListAdapter.ListItem) list.getAdapter().getItem(i)).label)) {
                return i;
            }
        }
        throw new AssertionError(label);
    }
}
