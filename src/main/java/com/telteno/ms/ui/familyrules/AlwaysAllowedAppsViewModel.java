/*
 * Loads the always allowed package names off the main thread and publishes them through
 * allowedApps. The constructor creates the LiveData and starts LoadTask at once, so loading begins
 * as soon as the provider first creates the view model. The task reads the names from the feature
 * store and sorts them by app label. It posts the result back only if the view model is still
 * reachable.
 */
package com.telteno.ms.ui.familyrules;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.core.AppControlSettings;
import app.core.ProtectionManager;

/**
 * View model to load the always allowed package names
 */
public class AlwaysAllowedAppsViewModel extends AndroidViewModel {

    /**
     * Holds no value until LoadTask finishes, so observers get their first callback only after
     * loading.
     */
    final MutableLiveData<List<String>> allowedApps;

    public AlwaysAllowedAppsViewModel(Application application) {
        super(application);
        // Must exist before the task starts, because onPostExecute writes into it.
        allowedApps = new MutableLiveData<>();
        new LoadTask(this).execute();
    }

    static class LoadTask extends AsyncTask<Void, Void, List<String>> {

        /**
         * A weak reference lets the view model be collected while the task is still running.
         */
        private WeakReference<AlwaysAllowedAppsViewModel> modelRef;

        private LoadTask(AlwaysAllowedAppsViewModel model) {
            modelRef = new WeakReference<>(model);
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            AppControlSettings store = ProtectionManager.getInstance().getFeatureStore();
            // The list is sorted in place and then returned as the task's result.
            List<String> packageNames = store.getPackageNames();
            final PackageManager manager = MobileSecurityApplication.getAppContext().getPackageManager();
            // Sort package names by their names i.e. "app" labels
            Collections.sort(packageNames, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareLabels((String)o1, (String)o2);
                }

                // Each comparison looks up both packages and loads their labels, so sorting does
                // that lookup repeatedly for the same names.
                private int compareLabels(String checkPackage1, String checkPackage2) {
                    int comparison = 0;

                    // getPackageInfo throws for a name that is not installed. Any failure makes
                    // the two entries compare as equal, and their order is left to the sort.
                    try {
                        PackageInfo package1 = manager.getPackageInfo(checkPackage1, 0);
                        PackageInfo package2 = manager.getPackageInfo(checkPackage2, 0);
                        // Case is ignored, so a label starting with "b" sorts before one starting
                        // with "C".
                        comparison = package1.applicationInfo.loadLabel(manager).toString().compareToIgnoreCase(
                                package2.applicationInfo.loadLabel(manager).toString());
                    } catch (Exception e) {
                        // Fall back to default "0"
                    }

                    return comparison;
                }
            });
            return packageNames;
        }

        @Override
        protected void onPostExecute(List<String> packageNames) {
            // Null when the view model has already been collected; the result is then dropped.
            AlwaysAllowedAppsViewModel model = modelRef.get();
            if (model != null) {
                model.allowedApps.postValue(packageNames);
            }
        }
    }
}
