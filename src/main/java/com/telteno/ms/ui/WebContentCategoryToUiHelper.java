/*
 * Builds the fixed, ordered list of web content categories used by the category list UI. Each item
 * pairs a main category with a display label, an icon loaded from resources and, for some rows,
 * extra categories that the same row also covers. All fourteen entries are added once, in the
 * constructor, in the order written below.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.R;
import com.telteno.ms.reputation.OrspCommon;

import java.util.ArrayList;
import java.util.List;

public class WebContentCategoryToUiHelper {
	/**
	 * Filled only by the constructor; its insertion order is the add order below.
	 */
	final List <IconCheckBoxListAdapter.WebCategoryListItem> categoryItems = new ArrayList <IconCheckBoxListAdapter.WebCategoryListItem> ();
	/**
	 * Icons are fetched eagerly from the given context's resources, so each instance holds its own
	 * drawables.
	 */
	public WebContentCategoryToUiHelper(Context context){
        Resources res = context.getResources();

        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.ADULT, "Adult content", res.getDrawable(R.drawable.wb_adult)));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.DRUGS, "Drugs", res.getDrawable(R.drawable.wb_drugs)));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.ALCOHOL_AND_TOBACCO, "Tobacco and alcohol", res.getDrawable(R.drawable.wb_tobacco)));
        // A row can group several categories: this one covers disturbing content together with
        // abortion, cults, occults and self-harm, so a single item stands for five categories.
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.DISTURBING, "Disturbing", res.getDrawable(R.drawable.wb_seriouse), OrspCommon.OrspCategory.ABORTION, OrspCommon.OrspCategory.CULTS, OrspCommon.OrspCategory.OCCULTS, OrspCommon.OrspCategory.SELFHARM));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.GAMBLING, "Gambling", res.getDrawable(R.drawable.wb_gambling)));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.ILLEGAL, "Illegal", res.getDrawable(R.drawable.wb_illegal), OrspCommon.OrspCategory.HACKING, OrspCommon.OrspCategory.WAREZ));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.HATE, "Hate and violence", res.getDrawable(R.drawable.wb_violence), OrspCommon.OrspCategory.VIOLENCE));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.WEAPONS, "Weapons and military", res.getDrawable(R.drawable.wb_weapons), OrspCommon.OrspCategory.MILITARY));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.DATING, "Dating", res.getDrawable(R.drawable.wb_dating)));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.SHOPPING, "Shopping and auctions", res.getDrawable(R.drawable.wb_shopping), OrspCommon.OrspCategory.AUCTIONS));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.BLOGS, "News and blogs", res.getDrawable(R.drawable.wb_news), OrspCommon.OrspCategory.NEWS));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.CHAT, "Chats and forums", res.getDrawable(R.drawable.wb_chat), OrspCommon.OrspCategory.FORUM));
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.SOCIAL_NETWORKING, "Social networks", res.getDrawable(R.drawable.wb_socialnetwork)));
        // Unknown is added last, as its own row with no grouped categories.
        categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.UNKNOWN, "Unknown", res.getDrawable(R.drawable.wb_unknown)));
	}
}
