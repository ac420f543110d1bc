/*
 * Shows the infections found by scans, loaded from the app's scan content provider, and lets the
 * user delete them all or one at a time. onCreate registers scanListener with the anti-virus
 * controller and starts loader 0. onLoadFinished rebuilds the adapter from the cursor and closes
 * the screen once nothing is left. The delete button, the detail dialog and the storage-permission
 * result each call reportInfectedFiles. scanListener's callbacks set the shared flags scanError,
 * scanStopped and shouldRateApp, and onRemovalFinished reads them on the UI thread to pick a toast
 * and the rate prompt.
 */
package com.telteno.ms.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.InfectionDetailsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AntiVirusController;
import app.core.IScanObserver;
import app.core.NotificationHelper;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ValueCallback;

/**
 * One instance serves as click, dialog-result, list-item, settings-change and loader callback, so
 * each callback has to tell its sources apart by view or tag.
 */
public class AntiVirusInfectionListActivity extends BaseFullScreenActivity implements View.OnClickListener, BaseDialog.DialogResultListener, AdapterView.OnItemClickListener, ValueCallback, LoaderManager.LoaderCallbacks {

    /**
     * Set by removal events 3 and 4; onRemovalFinished then shows the storage error toast in place
     * of the failure toast.
     */
    boolean scanError = false;
    /**
     * Set by onRemovalCount and cleared at the start of onRemovalFinished; onResume reads it to
     * decide whether a restored delete progress dialog stays up.
     */
    boolean scanStopped = false;
    /**
     * Set by any removal event other than 3 or 4, and cleared by onRemovalCount; when set,
     * onRemovalFinished asks for a rating.
     */
    boolean shouldRateApp = false;
    /**
     * Stops onRemovalFinished from showing a second toast; it is saved in the instance state and
     * reset before each new deletion.
     */
    boolean toastShown;
    /**
     * True when the last deletion came from the detail dialog and false after delete-all; when
     * true, no failure toast is shown.
     */
    boolean detailRemoved;
    /**
     * Holds whether the last reportInfectedFiles call returned a count above zero.
     */
    boolean deletionSucceeded = false;
    /**
     * Keeps the permission screen from being launched again before its result arrives in
     * onActivityResult.
     */
    private boolean permissionRequested;
    /**
     * The list sent by the last delete-all, kept so it can be reported again once the storage
     * permission is granted.
     */
    private List<InfectedFile> infectedFiles;

    private InfectionListAdapter infectionAdapter;
    private Button deleteButton;
    /**
     * The infection shown in the detail dialog; it survives recreation through the saved state and
     * is cleared once its deletion is reported.
     */
    private InfectedFile selectedInfection;

    /**
     * Receives removal events from the anti-virus controller. It is registered by scanItem(...,
     * true) in onCreate, and the same call with false is made in onDestroy.
     */
    private final IScanObserver.Stub scanListener = new IScanObserver.Stub() {

        // Sorts each event into error or success through the shared flags; only onRemovalFinished
        // acts on them.
        @Override
        public void onFileRemoved(final String event, final int action) {
            // Events 3 and 4 are scan errors; 4 also asks for the storage permission
            if (3 == action) {
                scanError = true;
            } else if (4 == action) {
                scanError = true;
                // Request code 1 routes the result to onActivityResult, which resends
                // infectedFiles.
                if (!permissionRequested) {
                    startActivityForResult(new Intent(MobileSecurityApplication.getAppContext(), AntiVirusStoragePermissionActivity.class), 1);
                    permissionRequested = true;
                }
            } else {
                shouldRateApp = true;
            }
        }

        // Clears the error and rate flags and marks the run as stopped.
        @Override
        public void onRemovalCount(final int reason) {
            scanError = false;
            scanStopped = true;
            shouldRateApp = false;
        }

        @Override
        public void onRemovalFinished() {
            scanStopped = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissCurrentDialog();
                    if (!scanStopped && !toastShown) {
                        if (scanError) {
                            Toast.makeText(AntiVirusInfectionListActivity.this, getText(R.string.ms_unable_to_scan_storage), Toast.LENGTH_LONG).show();
                            toastShown = true;
                        } else if (!detailRemoved && !deletionSucceeded) {
                            Toast.makeText(AntiVirusInfectionListActivity.this, getText(R.string.ms_threat_dlete_fail), Toast.LENGTH_LONG).show();
                            toastShown = true;
                        }
                    }
                    if (shouldRateApp) {
                        RateAndReviewRequestManager.promptIfUnanswered();
                    }
                }
            });
        }
    };

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        Cursor cursor = (Cursor) data;
        infectionAdapter.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String stringValue1 = cursor.getString(0);
                    String stringValue2 = cursor.getString(1);
                    int intValue0 = cursor.getInt(2);
                    String stringValue3 = cursor.getString(3);
                    int intValue1 = cursor.getInt(4);
                    // Column 1 (c2) is passed before column 0 (c3), then c4, then the integers
                    // from c5 and c8.
                    infectionAdapter.add(new InfectedFile(stringValue2, stringValue1, stringValue3, intValue0, intValue1));
                    cursor.moveToNext();
                }
            } else {
                // An empty result means no infections are pending: the cached infection status is
                // cleared and notification -5 is cancelled.
                ApplicationSettings.loadCache().setInfectionStatus(false);
                new NotificationHelper(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-5);
            }
        }
        // With no items, whether from an empty or a null cursor, the screen closes itself;
        // otherwise the delete button is enabled.
        if (infectionAdapter.getCount() > 0) {
            deleteButton.setEnabled(true);
            infectionAdapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    public final void onValue(final Object param) {
        final ApplicationSettings.Key key = (ApplicationSettings.Key) param;
        if (key == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION || key == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) {
            new NotificationHelper(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-5);
            finish();
        }
    }

    /** @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_av_infection_list_layout);

        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(false);
        infectionAdapter = new InfectionListAdapter(MobileSecurityApplication.getAppContext());

        ListView lv = (ListView) findViewById(R.id.listview1);
        lv.setAdapter(infectionAdapter);
        lv.setOnItemClickListener(this);
        lv.setEmptyView(findViewById(R.id.label1));

        if (savedInstanceState != null) {
            selectedInfection = savedInstanceState.getParcelable("avila.detail_item_infection");
            toastShown = savedInstanceState.getBoolean("avila.toast_shown_already");
        }
        // The controller may be absent, in which case no removal events are received.
        AntiVirusController avController = ProtectionManager.getInstance().antiVirusController;
        if (avController != null) {
            avController.scanItem(scanListener, true);
        }
        // onCreateLoader ignores the id and args, so the same query runs on every load.
        getLoaderManager().initLoader(0, null, this);
    }

    /** @see android.app.Activity#onResume() */
    @Override
    public void onResume() {
        super.onResume();
        // Closes the screen when anti-virus was turned off while it was away.
        if (!ProtectionFeature.ANTI_VIRUS.isEnabled(getApplicationContext())) {
            finish();
        } else {
            ApplicationSettings.loadCache().addListener(this);
            // A restored delete progress dialog stays up only while scanStopped is set; otherwise
            // it is dismissed and the button follows the list size.
            if ("avila.progress.delete".equals(currentDialogTag)) {
                if (!scanStopped) {
                    dismissCurrentDialog();
                    deleteButton.setEnabled(infectionAdapter.getCount() > 0);
                } else {
                    deleteButton.setEnabled(false);
                }
            } else {
                deleteButton.setEnabled(infectionAdapter.getCount() > 0);
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // Back with items still listed asks for confirmation, and option 2 of that dialog finishes
        // the activity in onDialogResult.
        if (keyCode == KeyEvent.KEYCODE_BACK && infectionAdapter.getCount() > 0) {
            showDialog("avila.confirm_leaving");
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedInfection != null) {
            outState.putParcelable("avila.detail_item_infection", selectedInfection);
        }
        outState.putBoolean("avila.toast_shown_already", toastShown);
    }

    /** @see android.app.Activity#onPause() */
    @Override
    public void onPause() {
        // Matches the addListener call in onResume, so settings changes reach this screen only
        // while it is in the foreground.
        ApplicationSettings.loadCache().removeListener((ValueCallback) this);
        super.onPause();
    }

    /** @see android.app.Activity#onDestroy() */
    @Override
    public void onDestroy() {
        AntiVirusController avController = ProtectionManager.getInstance().antiVirusController;

        if (avController != null) {
            avController.scanItem(scanListener, false);
        }

        super.onDestroy();
    }

    /** @see android.view.View.OnClickListener#onClick(android.view.View) */
    @Override
    public void onClick(final View v) {
        // Deletes every listed item by copying the adapter's items into a new list and reporting
        // it; a positive count sets deletionSucceeded for onRemovalFinished.
        if (deleteButton == v) {
            showDialog("avila.progress.delete");
            deleteButton.setEnabled(false);

            new NotificationHelper(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-5);

            TrackingHelper.getInstance().track(21);
            // Resetting these lets this deletion show its own toast and marks it as a delete-all.
            toastShown = false;
            detailRemoved = false;

            AntiVirusController avController = ProtectionManager.getInstance().antiVirusController;
            if (avController != null) {
                List<InfectedFile> reportedFiles = new ArrayList<InfectedFile>();
                for (int i = 0; i < infectionAdapter.getCount(); ++i) {
                    reportedFiles.add(infectionAdapter.getItem(i));
                }
                deletionSucceeded = avController.reportInfectedFiles(reportedFiles) > 0;
                infectedFiles = reportedFiles;
            }
        }
    }

    @Override
    public final void onDialogResult(final int option, final String tag) {
        super.onDialogResult(option, tag);
        if ("avila.confirm_leaving".equals(tag) && option == 2) {
            finish();
        }
    }

    @Override
    public final void onDialogResult(final String tag, final int which, final Bundle data) {
        if ("avila.infection_detail".equals(tag) && which == -1 && selectedInfection != null) {
            toastShown = false;
            detailRemoved = true;
            AntiVirusController avController = ProtectionManager.getInstance().antiVirusController;
            if (avController != null) {
                deletionSucceeded = avController.reportInfectedFiles(Collections.singletonList(selectedInfection)) > 0;
            }
            selectedInfection = null;
        } else {
            deleteButton.setEnabled(infectionAdapter.getCount() > 0);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The button stays off while the detail dialog is open, so a delete-all cannot start
        // during a single deletion.
        deleteButton.setEnabled(false);
        selectedInfection = infectionAdapter.getItem(position);
        showDialog("avila.infection_detail");
    }

    @Override
    protected final String createDialog(final String tag) {
        if ("avila.infection_detail".equals(tag)) {
            if (selectedInfection != null) {
                Bundle args = new Bundle();
                args.putParcelable("infectedFile", selectedInfection);
                args.putString("infectedFileName", selectedInfection.displayName);
                InfectionDetailsDialog showDialog = InfectionDetailsDialog.newInstance(args);
                showDialog.showing = true;
                showDialog.show(getSupportFragmentManager(), "avila.infection_detail");
            }
        } else if ("avila.confirm_leaving".equals(tag)) {
            return AppDialog.showConfirmDialog(201, null, "avila.confirm_leaving", this, this);
        } else if ("avila.progress.delete".equals(tag)) {
            return AppDialog.showProgressDialog(4, "avila.progress.delete", this, this);
        }
        return null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Context appContext = MobileSecurityApplication.getAppContext();
        Uri contentURI = Uri.parse("content://" + appContext.getPackageName() + ".ScanContentProvider/infections");
        String[] projection = new String[] { "c3", "c2", "c5", "c4", "c8" };
        String[] selectionArgs = new String[] { Integer.toString(0) };
        return new CursorLoader(appContext, contentURI, projection, "c6 = ?", selectionArgs, "c1 DESC LIMIT 30");
    }

    @Override
    public void onLoaderReset(final Loader loader) {

    }

    @Override
    public void onActivityResult(final int action, final int resultCode, final Intent data) {
        if (action == 1) {
            if (resultCode == RESULT_OK && infectedFiles != null) {
                AntiVirusController avController = ProtectionManager.getInstance().antiVirusController;
                if (avController != null) {
                    deletionSucceeded = avController.reportInfectedFiles(infectedFiles) > 0;
                }
            }
            permissionRequested = false;
        }
    }

    @Override
    public final String getScreenName() {
        return "antivirus_infection_list_activity";
    }

}
