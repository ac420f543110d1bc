/*
 * Shows a full-screen list of the always allowed apps. onCreate builds a vertical RecyclerView
 * with a divider and shows a progress bar. When AlwaysAllowedAppsViewModel publishes the sorted
 * package names through its LiveData, the observer hands them to RecyclerViewAdapter and hides the
 * spinner.
 */
package com.telteno.ms.ui.familyrules;

import android.graphics.drawable.Drawable;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.telteno.ms.R;
import com.telteno.ms.ui.BaseFullScreenActivity;
import com.telteno.ms.ui.UiHelper;

import java.util.List;


/**
 * Activity that shows the list of always allowed apps.
 */
public class AlwaysAllowedAppsActivity extends BaseFullScreenActivity {

    @Override
    public final String createDialog(String identifier) {
        // No dialog is built for any identifier; null is returned for every one.
        return null;
    }

    @Override
    public final String getScreenName() {
        return "always_allowed_apps_activity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_always_allowed_apps);
        UiHelper.lockOrientationIfSmallScreen(this);

        RecyclerView recyclerView = findViewById(R.id.always_allowed_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration separator = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.list_divider);
        // setDrawable on a DividerItemDecoration rejects null, so the activity fails here with a
        // clear message if the divider resource cannot be loaded.
        if (divider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        separator.setDrawable(divider);
        recyclerView.addItemDecoration(separator);

        // The adapter is created and attached before any data exists. The observer below assigns
        // packageNames once loading finishes.
        final RecyclerViewAdapter recyclerAdapter = new RecyclerViewAdapter(getPackageManager());
        recyclerView.setAdapter(recyclerAdapter);

        final ProgressBar progressBar = findViewById(R.id.always_allowed_progress);
        // Stays visible until the view model delivers the first list.
        progressBar.setVisibility(View.VISIBLE);

        // Set up the view model to load the list of packages asynchronously and
        // assign them to the data set for the recycler view.
        ViewModelProviders.of(this).get(AlwaysAllowedAppsViewModel.class)
                .allowedApps.observe(this, new Observer<List<String>>() {
            @Override
            public final void onChanged(List<String> value) {
                // Only the list reference is swapped in, so the RecyclerView does not know the
                // rows changed until it is notified.
                recyclerAdapter.packageNames = value;
                // A full data set change is signalled because the whole list is replaced, not
                // individual rows.
                recyclerAdapter.notifyDataSetChanged();
                // Hidden on the first delivery; later deliveries leave it hidden.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
