/*
 * Supplies the rows of the learn-more list: each row shows a title and a description, and getItem
 * returns the row's link. populateItems fills three lists kept parallel by position, for four
 * slots. A slot's values come from a LearnMoreConfig in the device's language, or from bundled
 * string arrays when the config has nothing for that slot. populateItems runs in the constructor
 * and again on every notifyDataSetChanged.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.List;

import app.core.CacheMigrator;
import app.core.LearnMoreConfig;

public class LearnMoreItemAdapter extends BaseAdapter {

	final class Viewholder {
		private LearnMoreItemAdapter adapter;
		TextView titleView;
		TextView descriptionView;

		Viewholder(View view) {
			this.adapter = LearnMoreItemAdapter.this;
			titleView = (TextView) view.findViewById(R.id.learn_more_row_title);
			descriptionView = (TextView) view.findViewById(R.id.learn_more_row_text);
		}
	}

	/**
	 * Bundled fallbacks, read once; a slot index is used in all three, so descriptionArray and
	 * linkArray must be at least as long as titleArray.
	 */
	private final String[] titleArray, descriptionArray, linkArray;
	private final List<String> titles, descriptions, links;
	private final LayoutInflater inflater;
	private final int padding;

	public LearnMoreItemAdapter(Activity activity) {
		inflater = activity.getLayoutInflater();
		titleArray = activity.getResources().getStringArray(R.array.learn_more_titles);
		descriptionArray = activity.getResources().getStringArray(R.array.learn_more_descriptions);
		linkArray = activity.getResources().getStringArray(R.array.learn_more_links);
		titles = new ArrayList<String>();
		descriptions = new ArrayList<String>();
		links = new ArrayList<String>();
		padding = (int) activity.getResources().getDimension(R.dimen.xlarge_padding);
		populateItems();
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns the link URL, which may be null when the config gave no link for that language.
		return links.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder holder;

		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.learn_more_row, parent, false);

			holder = new Viewholder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (Viewholder) convertView.getTag();
		}
		holder.titleView.setText(titles.get(position));
		holder.descriptionView.setText(descriptions.get(position));

		// The same vertical padding is set on every bind, whether the row is new or recycled.
		convertView.setPadding(0, padding, 0, padding);

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		populateItems();
	}

	private void populateItems() {
		String languageCode = CacheMigrator.getLanguageCode(MobileSecurityApplication.getAppContext());
		MobileSecurityApplication.getAppContext();
		LearnMoreConfig updatedConfig = new LearnMoreConfig();
		titles.clear();
		descriptions.clear();
		links.clear();
		// Slots 0 to 3. Each slot is skipped, taken from the config or taken from the bundled
		// arrays. Every branch adds to all three lists or to none, which keeps them aligned by
		// position.
		final int learnMoreItemCount = 4;
		for (int i = 0; i < learnMoreItemCount; i++) {
			if (updatedConfig.hasNoLinks(i)) {
				continue;
			} else if (updatedConfig.hasLinks(i)) {
				LearnMoreConfig.LearnMoreLinks.LearnMoreLink titleLink;
				// Each field repeats the lookup; if links is null or getLink finds nothing for the
				// language, the row still gets null entries.
				titles.add(updatedConfig.links != null && (titleLink = updatedConfig.getLink(i, languageCode)) != null ? titleLink.title : null);
				LearnMoreConfig.LearnMoreLinks.LearnMoreLink footerLink;
				descriptions.add(updatedConfig.links != null && (footerLink = updatedConfig.getLink(i, languageCode)) != null ? footerLink.footer : null);
				LearnMoreConfig.LearnMoreLinks.LearnMoreLink urlLink;
				links.add(updatedConfig.links != null && (urlLink = updatedConfig.getLink(i, languageCode)) != null ? urlLink.url : null);
			} else {
				// Slots past the end of the bundled titles are left out.
				if (i < titleArray.length) {
					titles.add(titleArray[i]);
					descriptions.add(descriptionArray[i]);
					links.add(linkArray[i]);
				}
			}
		}
	}
}
