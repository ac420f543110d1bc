/*
 * Feature card that counts installed apps by privacy rating, showing the few, some and many-issues
 * counters and a total, each of which opens the rating list. onCreateView shows the progress bar,
 * starts a background query on the ratings URI and registers a content observer; each change
 * notification shows progress again and reruns the query. onQueryComplete reads the count rows in
 * a fixed order, fills and enables the counters, and marks the data as loaded. Clicks open
 * AppPrivacyRatingActivity with a group index from 0 to 3, and onDestroyView unregisters the
 * observer and drops the handler's weak reference.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;

public class AppPrivacyFragment extends BaseFeatureView implements View.OnClickListener, AppDialog.IDialogListener {

    /**
     * Reloads the rating counts when the ratings content changes.
     */
    final class AppPrivacyContentObserver extends ContentObserver {
        /**
         * Holds the enclosing fragment so onChange can reload it.
         */
        private AppPrivacyFragment fragment;

        public AppPrivacyContentObserver(Handler handler) {
            super(handler);
            this.fragment = AppPrivacyFragment.this;
        }

        @Override
        public final boolean deliverSelfNotifications() {
            // Changes notified by this observer itself are not delivered to it.
            return false;
        }

        @Override
        public final void onChange(boolean selfChange) {
            // Content stays hidden behind the progress bar until the new counts arrive in
            // onQueryComplete.
            fragment.setLoading(true);
            fragment.queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.ratingsUri,
                    AppPrivacyContentProviderContract.Ratings.ratingColumnsWithText, null, null, null);
        }

    }

    /**
     * Listener for the change in cursor
     */
    static final class QueryHandler extends AsyncQueryHandler {
        /**
         * Cleared in onDestroyView so results that arrive after the view is gone are dropped.
         */
        final WeakReference<AppPrivacyFragment> fragmentRef;

        //use the application context to get the content resolver.
        public QueryHandler(Context context, AppPrivacyFragment context2) {
            super(context.getContentResolver());
            fragmentRef = new WeakReference<AppPrivacyFragment>(context2);
        }

        @Override
        protected final void onQueryComplete(int token, Object unused, Cursor cursor) {
            if (cursor != null) {
                AppPrivacyFragment fragment = fragmentRef.get();
                // Views are touched only while the fragment and its view exist; the cursor is
                // closed either way below.
                if (fragment != null && fragment.getView() != null) {
                    fragment.setLoading(false);
                    fragment.getActivity();
                    // Rows are read by position: row 0 counts only toward the total, and rows 1, 2
                    // and 3 are few, some and many. Example: counts 4, 5, 2, 1 give few 5, some 2,
                    // many 1 and total 12.
                    int column_rating = cursor.getColumnIndex("column_rating");

                    cursor.moveToFirst();
                    int nbr = cursor.getInt(column_rating);
                    cursor.moveToNext();
                    int nbr2 = cursor.getInt(column_rating);

                    fragment.fewIssuesView
                            .setText(String.format("Few privacy issues: %d", nbr2));
                    // A counter is enabled only when its count is above zero, so onClick treats a
                    // zero counter as disabled.
                    fragment.fewIssuesView.setEnabled(nbr2 > 0);
                    int total = nbr + nbr2;
                    cursor.moveToNext();
                    nbr2 = cursor.getInt(column_rating);

                    fragment.someIssuesView
                            .setText(String.format("Some privacy issues: %d", nbr2));
                    fragment.someIssuesView.setEnabled(nbr2 > 0);
                    total += nbr2;
                    cursor.moveToNext();
                    nbr2 = cursor.getInt(column_rating);

                    fragment.manyIssuesView
                            .setText(String.format("Many privacy issues: %d", nbr2));
                    fragment.manyIssuesView.setEnabled(nbr2 > 0);

                    total += nbr2;

                    fragment.totalView.setText(String.format("Applications installed in total: %d", total));
                    fragment.totalView.setEnabled(total > 0);
                    // Lets onResume re-enable the all-apps entry after the fragment resumes.
                    fragment.dataLoaded = true;
                    fragment.allAppsView.setEnabled(true);
                }
                cursor.close();
            }
        }

    }

    private View allAppsView;
    private AppPrivacyContentObserver contentObserver;
    /**
     * True once counts are shown; reset in onDestroyView.
     */
    private boolean dataLoaded;
    private TextView emptyView;
    private TextView fewIssuesView;
    private TextView manyIssuesView;
    private ProgressBar progressBar;
    private QueryHandler queryHandler;
    private TextView someIssuesView;
    private TextView totalView;
    private LinearLayout contentLayout;
    /**
     * Kept from onAttach for the quick-tips link.
     */
    private Activity hostActivity;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131361944, container, false);
        UiHelper.readTag(view);

        ((ImageView) view.findViewById(R.id.icon)).setImageResource(2131165384);
        ((ImageView) view.findViewById(R.id.more_info_link)).setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText("Application Privacy");

        emptyView = (TextView) view.findViewById(R.id.empty);
        allAppsView = view.findViewById(R.id.applications);
        allAppsView.setOnClickListener(this);
        manyIssuesView = (TextView) view.findViewById(R.id.app_privacy_many_issues_counter);
        manyIssuesView.setOnClickListener(this);
        someIssuesView = (TextView) view.findViewById(R.id.app_privacy_some_issues_counter);
        someIssuesView.setOnClickListener(this);
        fewIssuesView = (TextView) view.findViewById(R.id.app_privacy_few_issues_counter);
        fewIssuesView.setOnClickListener(this);
        totalView = (TextView) view.findViewById(R.id.total_application_count_indicator);
        totalView.setOnClickListener(this);

        contentLayout = (LinearLayout) view.findViewById(R.id.contentHolder);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Content is hidden until the first query completes.
        setLoading(true);

        // The application context supplies the resolver; the fragment is held only weakly.
        queryHandler = new QueryHandler(MobileSecurityApplication.getAppContext(), this);
        queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.ratingsUri,
                AppPrivacyContentProviderContract.Ratings.ratingColumns, null, null, null);

        // The Handler binds to the current thread's looper, so onChange runs on the UI thread and
        // can touch the views.
        contentObserver = new AppPrivacyContentObserver(new Handler());
        // notifyForDescendants is false, so only changes to the ratings URI itself trigger a
        // reload.
        getActivity().getContentResolver()
                .registerContentObserver(AppPrivacyContentProviderContract.Ratings.ratingsUri, false, contentObserver);
        return view;
    }

    /**
     * Exactly one of the content layout and the progress bar is visible at a time.
     */
    private void setLoading(boolean isLoading) {
        contentLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        dataLoaded = false;
        // Pairs with the registration in onCreateView.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        queryHandler.fragmentRef.clear();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        makeLinksClickable(emptyView);
        FeatureViewTitleTextSizeSetter.applyFeatureTextSize(titleView);
        tintDrawables(manyIssuesView.getCompoundDrawables());
        tintDrawables(someIssuesView.getCompoundDrawables());
        tintDrawables(fewIssuesView.getCompoundDrawables());
        // The all-apps entry stays disabled until counts have loaded, and this is reapplied on
        // each resume.
        allAppsView.setEnabled(dataLoaded);
    }

    /**
     * getCompoundDrawables returns four slots with null where none is set; each present drawable
     * is darkened by multiplying with black at two-thirds alpha.
     */
    private void tintDrawables(Drawable[] drawables) {
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.setColorFilter(UiHelper.withTwoThirdsAlpha(Color.BLACK), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing opens when the helper reports the clicked view as disabled.
        if (UiHelper.toastIfDisabledDefault(getActivity(), v)) {
            return;
        }

        // Group index passed on: 3 for many issues, 2 for some, 1 for few and 0 for all apps.
        Intent intent = null;
        if (v.getId() == manyIssuesView.getId()) {
            // Compares the shown text with the zero-count text, so the list opens only for a
            // non-zero count.
            if (!manyIssuesView.getText().equals(String.format("Many privacy issues: %d", 0))) {
                intent = new Intent(getActivity(), AppPrivacyRatingActivity.class);
                intent.putExtra("extra_rating_group_to_open", 3);
                startActivity(intent);
            }
        }
        else if (v.getId() == someIssuesView.getId()) {
            if (!someIssuesView.getText().equals(String.format("Some privacy issues: %d", 0))) {
                intent = new Intent(getActivity(), AppPrivacyRatingActivity.class);
                intent.putExtra("extra_rating_group_to_open", 2);
                startActivity(intent);
            }
        }
        else if (v.getId() == fewIssuesView.getId()) {
            if (!fewIssuesView.getText().equals(String.format("Few privacy issues: %d", 0))) {
                intent = new Intent(getActivity(), AppPrivacyRatingActivity.class);
                intent.putExtra("extra_rating_group_to_open", 1);
                startActivity(intent);
            }
        }
        else if (allAppsView.getId() == v.getId() || totalView.getId() == v.getId()) {
            intent = new Intent(getActivity(), AppPrivacyRatingActivity.class);
            intent.putExtra("extra_rating_group_to_open", 0);
            startActivity(intent);
        }
    }

    @Override
    protected final ClickableSpan getClickableSpan() {
        return new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Uses the activity captured in onAttach to open the quick tips.
                UiHelper.openQuickTips(hostActivity, 6, null);
            }
        };
    }

    @Override
    protected final String getKeyPrefix() {
        return "AppPrivacyFragment";
    }

    @Override
    public final String getTrackableName() {
        return "app_privacy";
    }

}
