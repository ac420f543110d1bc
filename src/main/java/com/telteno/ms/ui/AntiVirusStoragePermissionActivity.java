/*
 * Asks the user to pick a storage folder tree and keeps lasting access to it. On each resume it
 * shows a no-title dialog fragment, unless one with the same tag is already attached or the
 * activity is finishing. The dialog's grant button opens the system tree picker through the host
 * activity, so the picker's answer arrives in the activity's onActivityResult. That method takes a
 * persistable read/write grant on the chosen tree, passes the result code back to the caller and
 * finishes. A non-OK dialog result cancels and finishes instead.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.dialogs.BaseDialog;

public class AntiVirusStoragePermissionActivity extends BaseFullScreenActivity
        implements BaseDialog.DialogResultListener {

    /**
     * Request code that onActivityResult matches; the dialog passes it when it starts the picker
     * from the host activity.
     */
    private static final int REQUEST_GRANT_TREE_PERMISSION = 11;

    public AntiVirusStoragePermissionActivity() {
        super((byte) 0);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        isFinishing();
        // The tag lookup stops repeated resumes, or a fragment restored after recreation, from
        // stacking a second dialog.
        if (getSupportFragmentManager().findFragmentByTag(
                "dialog.storage.permission") == null && !isFinishing())  {
            AntiVirusStoragePermissionDialog storagePermissionDialog =
                    new AntiVirusStoragePermissionDialog();
            storagePermissionDialog.showing = true;
            storagePermissionDialog.show(
                    this.getSupportFragmentManager(), "dialog.storage.permission");
        }
    }

    public static class AntiVirusStoragePermissionDialog extends BaseDialog
            implements View.OnClickListener {

        private Button grantButton;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.asd_gdpr_dialog_view, container);
            TextView additionalMessage = root.findViewById(R.id.fs_gdp_additional_message);
            // The extra message comes from a format string, with the product name as its only
            // argument.
            String msgData = getString(
                    R.string.fs_gdpr_av_storage_permission_additional_message,
                    "Acme Mobile Protection");
            additionalMessage.setText(msgData);
            grantButton = root.findViewById(R.id.fs_gdpr_policy_accept_button);
            grantButton.setOnClickListener(this);
            return root;
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == grantButton.getId()) {
                // Let the user pick a storage tree to grant access to
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                intent.putExtra("android.intent.extra.client_intent", false);
                // The picker is started on the activity rather than the fragment, so its result
                // goes to the activity's onActivityResult below.
                getActivity().startActivityForResult(intent
                        , AntiVirusStoragePermissionActivity.REQUEST_GRANT_TREE_PERMISSION);
            } else {
                // dismissAllowingStateLoss does not throw if the activity state has already been
                // saved.
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    protected final String createDialog(String tag) {
        // Returns null, because the dialog is shown directly in onPostResume instead of through
        // this hook.
        return null;
    }

    @Override
    public final void onDialogResult (String tag, int result,
                                      Bundle extraData) {
        // Only non-OK results end the screen; an OK result leaves it open for the picker flow.
        if(result != Activity.RESULT_OK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData){
        if (requestCode == REQUEST_GRANT_TREE_PERMISSION) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                final Uri rootTreeUri = resultData.getData();
                // Only the read and write bits can be persisted, so other bits are masked off. For
                // example, picker flags of read (0x1), write (0x2) and persistable (0x40) mask
                // down to 0x3.
                int permissionFlags = resultData.getFlags() &
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(rootTreeUri, permissionFlags);
            }
        }
        // This runs for every request code, so the caller gets the raw result code and the screen
        // closes. That code is RESULT_CANCELED when the user backs out of the picker.
        setResult(resultCode);
        finish();
    }

    @Override
    public final String getScreenName() {
        return "antivirus_storage_permission_activity";
    }

}
