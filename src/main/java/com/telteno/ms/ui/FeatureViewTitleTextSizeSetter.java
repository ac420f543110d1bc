/*
 * Picks a bold title text size small enough that the longest single word from a fixed set of
 * titles fits the view width, and caches that size per title style in shared static state.
 * applyTitleTextSize measures right away when the view already has a width, or waits for the first
 * global layout pass otherwise. fitTextSize shrinks the size one pixel at a time and stops at a
 * minimum size. clearCache drops every cached size so the next call measures again.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.telteno.ms.R;

import java.util.EnumMap;

class FeatureViewTitleTextSizeSetter
{
	enum TitleStyle {
		STATUS,
		FEATURE,
		MORE_MENU
	}

	private static int minTextSizePx;
	private static int paddingPx;
	private static int baseTextSizeDp = 16;

	private static EnumMap<TitleStyle, Float> cachedTextSizes = new EnumMap<>(TitleStyle.class);

	private static final int[] featureTitleResIds = { R.string.settings_scanning_title,  R.string.updates_sent_title, R.string.scheduled_fscan_title,  R.string.scheduled_scan_title, R.string.microg_wizard_backup_title };
	private static final int[] moreMenuTitleResIds = { R.string.text_more_qrscan, R.string.twitter_friend_finder_text, R.string.remote_wipe_text };

	private static void applyTitleTextSize(final TitleStyle style, final TextView view)
	{
		// A cached size of zero counts as missing, so that style is measured again.
		if (cachedTextSizes.get(style) == null || cachedTextSizes.get(style) == 0) {
			final float displayDensity = view.getContext().getResources().getDisplayMetrics().ydpi;

			// Pixel values scale by ydpi over 160; for example, at 320 ydpi both the padding and
			// the minimum size come to 32 px. Each measurement overwrites these shared statics.
			paddingPx = Math.round(displayDensity / 160 * 16);
			minTextSizePx = Math.round(displayDensity / 160 * baseTextSizeDp);

			final String text;
			// STATUS and FEATURE both measure against the feature titles.
			if (TitleStyle.MORE_MENU == style) {
				text = longestWord(view.getContext(), moreMenuTitleResIds);
			} else {
				text = longestWord(view.getContext(), featureTitleResIds);
			}
			// A width of zero means the view is not laid out yet; the listener removes itself on
			// its first callback, so it measures only once.
			if (view.getMeasuredWidth() == 0) {
				view.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								view
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
								float fontSize = fitTextSize(view.getTextSize(),
										view.getMeasuredWidth(), text, view.getTypeface());
								cachedTextSizes.put(style, fontSize);
								view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										fontSize);
							}
						});
			} else {
				float fontSize = fitTextSize(view.getTextSize(), view.getMeasuredWidth(), text, view.getTypeface());
				cachedTextSizes.put(style, fontSize);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
			}
		}

        else {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedTextSizes.get(style));
		}
	}

	public static void clearCache() {
		cachedTextSizes.clear();
	}

	public static void applyStatusTextSize(final TextView view) {
		applyTitleTextSize(TitleStyle.STATUS, view);
	}

	public static void applyFeatureTextSize(final TextView view) {
		applyTitleTextSize(TitleStyle.FEATURE, view);
	}

	private static float fitTextSize(final float currentTextSizePx, final float maxWidth, final String text,
			final Typeface typeface)
	{
		float textSizePx = currentTextSizePx;
		final Paint textPaint = new Paint();
		textPaint.setTextSize(textSizePx);
		// Measured in bold so that the chosen size also fits bold rendering.
		textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
		float textWidth = textPaint.measureText(text);

		// Shrink until the text fits the width
		while (textSizePx > minTextSizePx && textWidth >= maxWidth - paddingPx)
		{
			// Example: starting at 40 px with a 600 px width and 32 px padding, the size drops
			// while the word measures 568 px or more, and it never goes below the minimum even if
			// the word still does not fit.
			textSizePx = textSizePx - 1;
			textPaint.setTextSize(textSizePx);
			textWidth = textPaint.measureText(text);
		}

		return textSizePx;
	}

	private static String longestWord(Context context, int[] textResourceIds) {
		String res = "";
		for (int textResourceId: textResourceIds) {
			// Words are split on single spaces; on a tie the first word found is kept, and an
			// empty id array gives an empty string.
			String[] words = context.getString(textResourceId).split(" ");
			for (String word : words) {
				if (word.length() > res.length()) {
					res = word;
				}
			}
		}
		return res;
	}
}
