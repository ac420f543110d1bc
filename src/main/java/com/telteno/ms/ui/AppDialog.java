/*
 * Shows modal dialogs inside DialogFragments for a FragmentActivity and reports the user's answer
 * back to the caller. Each public show method maps a numeric dialog code to a category and checks
 * that the category matches the method. It then passes the code and category through a Bundle to
 * LocalDialog, which builds the matching Android dialog in onCreateDialog. A static dialogShowing
 * flag allows only one dialog at a time. The flag is set after a successful show and cleared when
 * the user answers, cancels or dismisses, or when hideDialog runs. Results reach an
 * IDialogListener as integer codes together with the fragment tag, and static fields keep the key
 * field and the download views reachable after showing.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import com.telteno.ms.cyberior.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.DialogRequest;
import app.core.ScanTimeUtils;
import app.core.SecureStore;

public class AppDialog {

  /**
   * Set each time a download dialog is built and kept after it closes, so updateDownloadProgress
   * can write to whichever views were created last.
   */
  private static TextView statusText;

  private static ProgressBar progressBar;
  /**
   * Holds the field from the most recently built license key dialog, and stays set after that
   * dialog closes; getLicenseKey and clearLicenseKey work on it.
   */
  static EditText keyEditText = null;

  /**
   * Returns the tag only when the code is an error code and the dialog was actually shown,
   * otherwise null. For example, 101 maps to category 2 and is shown, while 200 maps to 3 and
   * returns null without showing anything.
   */
  public static String showErrorDialog (int dialogId, Bundle bundle, String tag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogCategory(dialogId);

    if ( dialogType!= 2) {
      return null;
    }

    if ( !showDialog(dialogType, dialogId, bundle, tag, activity, listener, null)) {
      return null;
    }

    return tag;
  }


  /**
   * Same pattern as showErrorDialog but only accepts progress codes 1 to 8; no bundle is passed,
   * so only the type and code reach the dialog.
   */
  public static String showProgressDialog (int dialogId, String tag, FragmentActivity activity, IDialogListener listenr) {
    int dialogType = getDialogCategory(dialogId);

    if ( dialogType!= 1) {
      return null;
    }

    if ( !showDialog(dialogType, dialogId, null, tag, activity, listenr, null)) {
      return null;
    }

    return tag;

  }

  /**
   * Accepts only confirmation codes; the bundle carries the per-code extras such as param1, param2
   * and button resource overrides.
   */
  public static String showConfirmDialog (int dialogId, Bundle b, String tag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogCategory(dialogId);

    if ( dialogType!= 3) {
      return null;
    }

    if ( !showDialog(dialogType, dialogId, b, tag, activity, listener, null)) {
      return null;
    }

    return tag;
  }

  public static String showChoiceDialog (int dialogId, String tag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogCategory(dialogId);

    if ( dialogType!= 4) {
      return null;
    }

    if ( !showDialog(dialogType, dialogId, null, tag, activity, listener, null)) {
      return null;
    }

    return tag;
  }

  /**
   * Always uses code 400, the only code in category 5, so the check passes unless showDialog
   * refuses.
   */
  public static String showLicenseKeyDialog (String tag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogCategory(400);

    if ( dialogType!= 5) {
      return null;
    }

    if ( !showDialog(dialogType, 400, null, tag, activity, listener, null)) {
      return null;
    }

    return tag;
  }

  /**
   * The bundle must hold param1, which the download dialog uses as the bar's initial maximum and
   * in its "0 / total" text.
   */
  public static String showDownloadDialog (Bundle bundle, String tag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogCategory(500);

    if ( dialogType != 6) {
      return null;
    }

    if ( !showDialog(dialogType, 500, bundle, tag, activity, listener, null)) {
      return null;
    }

    return tag;
  }

  public static String showInfoDialog(int dialogId, String tag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogCategory(dialogId);
    if (dialogType != 7) return null;
    if (!showDialog(dialogType, dialogId, null, tag, activity, listener, null)) return null;
    return tag;
  }

  /**
   * The time listener is handed to the fragment, which builds the picker from param1 and param2 in
   * the bundle.
   */
  public static String showTimePickerDialog (Bundle b, String tag, FragmentActivity activity, IDialogListener listener, TimePickerDialog.OnTimeSetListener timeSetListener) {
    int dialogType = getDialogCategory(800);

    if (dialogType!= 9) {
      tag = null;
    }
    else if ( !showDialog(dialogType, 800, b, tag, activity, listener, timeSetListener)) {
      tag = null;
    }

    return tag;
  }

  /**
   * Clears the one-dialog flag before looking anything up, so the flag is reset even when no
   * fragment with this tag exists. Pending transactions are run first because show commits
   * asynchronously, and a dialog shown just before would otherwise not be found. A missing
   * fragment gives a NullPointerException, which is caught, and the method returns false.
   */
  public static boolean hideDialog (String tag, FragmentActivity activity) {
    boolean result = false;
    try {
      LocalDialog.dialogShowing = false;
      FragmentManager fm = activity.getSupportFragmentManager();
      fm.executePendingTransactions();
      DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
      dialog.dismiss();
      result = true;
    }
    catch (IllegalStateException e) { }
    catch (NullPointerException e) { }
    return result;
  }

  /**
   * Detaches the listener so the fragment's later click, cancel or dismiss reports nothing. Does
   * nothing, through the caught exception, when no fragment has the tag.
   */
  public static void clearDialogListener (String tag, FragmentActivity activity) {
    try {
      FragmentManager fm = activity.getSupportFragmentManager();
      LocalDialog dialog = (LocalDialog) fm.findFragmentByTag(tag);
      dialog.listener = null;
    }
    catch (IllegalStateException e) { }
    catch (NullPointerException e) { }
  }

  // Maps a dialog code to its dialog type, -1 for unknown codes.
  private static int getDialogCategory (int dialogId) {
    int category = -1;

    // Codes that are not listed, such as 107 or 112, keep -1, so every show method rejects them.
    switch (dialogId) {
    // progress
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
      category = 1;
      break;

    // error
    case 100:
    case 101:
    case 102:
    case 103:
    case 104:
    case 105:
    case 106:
    case 108:
    case 109:
    case 110:
    case 111:
    case 113:
    case 114:
      category = 2;
      break;

    // confirmation
    case 200:
    case 201:
    case 202:
    case 203:
    case 204:
    case 208:
    case 209:
    case 211:
    case 212:
      category = 3;
      break;

    // choice
    case 302:
    case 304:
    case 305:
    case 307:
      category = 4;
      break;

    // license key input
    case 400:
      category = 5;
      break;

    // download progress
    case 500:
      category = 6;
      break;

    // information
    case 604:
    case 605:
      category = 7;
      break;

    // time picker
    case 800:
      category = 9;
      break;
    }

    return category;
  }

  /**
   * Refuses when another dialog is already showing, so a second request returns false instead of
   * stacking. The caller's bundle, when given, is changed in place by adding the two keys that
   * onCreateDialog reads.
   */
  private static boolean showDialog (int dialogType, int dialogId, Bundle bundle, String tag, FragmentActivity activity, IDialogListener listener, TimePickerDialog.OnTimeSetListener timeSetListener) {
    boolean result = false;

    if ( !LocalDialog.dialogShowing) {
      if ( bundle == null) {
        bundle = new Bundle();
      }

      bundle.putInt("dialogtype", dialogType);
      bundle.putInt("dialogcode", dialogId);

      final LocalDialog dialog = LocalDialog.newInstance(listener);

      if (timeSetListener != null) {
        dialog.timeSetListener = timeSetListener;
      }

      try {
        dialog.setArguments(bundle);
        // Style 0 with theme 0 selects the normal style and the default theme.
        dialog.setStyle(0, 0);
        dialog.show(activity.getSupportFragmentManager(), tag);
        // The flag is set only after show returns, so a failed show (for example an
        // IllegalStateException after the activity saved its state, or a null activity) leaves it
        // clear and returns false.
        LocalDialog.dialogShowing = true;
        result = true;
      }
      catch (IllegalStateException e) { }
      catch (NullPointerException e) { }
    }

    return result;
  }

  public static String getLicenseKey () {
    // Returns an empty string until some license key dialog has been created.
    return (AppDialog.keyEditText != null ? AppDialog.keyEditText.getText().toString() : "");
  }

  public static void clearLicenseKey () {
    if (AppDialog.keyEditText != null) {
      AppDialog.keyEditText.setText("");
    }
  }

  /**
   * Converts bytes to whole kilobytes by integer division, so 1,536,000 of 3,072,000 bytes shows
   * as "1500 / 3000". A total below 1024 bytes gives a maximum of 0. Nothing happens if no
   * download dialog has been built.
   */
  public static void updateDownloadProgress (DialogRequest progress) {
    if (progressBar != null && statusText != null) {
      int downloadedKb = progress.downloadedBytes / 1024;
      int totalKb = progress.totalBytes / 1024;
      progressBar.setMax(totalKb);
      progressBar.setProgress(downloadedKb);
      statusText.setText(String.format("%d / %d", downloadedKb, totalKb));
    }
  }

  /**
   * onDialogResult receives 1 for cancel, 2 for positive, 3 for negative, 4 for neutral and 5 for
   * dismiss; onDialogKey receives the index of the list item picked in a choice dialog. Both also
   * receive the fragment tag.
   */
  public interface IDialogListener {
    void onDialogResult (int result, String data);
    void onDialogKey (int key, String data);
  }

  public static class LocalDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Cleared after the first reported result, so a click followed by the dismiss that comes with
     * it reaches the caller only once.
     */
    IDialogListener listener;
    TimePickerDialog.OnTimeSetListener timeSetListener;
    /**
     * Shared by every instance and read by AppDialog.showDialog to allow a single dialog at a
     * time.
     */
    static boolean dialogShowing;

    public static LocalDialog newInstance (IDialogListener listener) {
      final LocalDialog dialog = new LocalDialog();
      dialog.listener = listener;
      return dialog;
    }

    @Override
    public final Dialog onCreateDialog (Bundle savedInstanceState) {
      // A dialog that the fragment already holds is reused; only when there is none is one built
      // from the dialogtype and dialogcode arguments.
      Dialog dialog = getDialog();

      if (dialog == null) {
        int dialogType = getArguments().getInt("dialogtype");

        switch (dialogType) {

        // progress
        case 1:
          final ProgressDialog progressDialog = new ProgressDialog(getActivity());
          dialog = progressDialog;
          int dialogCode = getArguments().getInt("dialogcode");

          switch (dialogCode) {
          case 1:
            progressDialog.setMessage("Activating…");
            // Making the fragment non-cancelable stops the back key and outside touches from
            // cancelling the progress dialog; the same is applied to any dialog already attached.
            setCancelable(false);
            if (getDialog() != null) {
              getDialog().setCancelable(false);
            }
            break;
          case 2:
            progressDialog.setMessage("Loading…");
            setCancelable(false);
            if (getDialog() != null) {
              getDialog().setCancelable(false);
            }
            break;
          case 3:
            progressDialog.setMessage("Updating…");
            setCancelable(false);
            if (getDialog() != null) {
              getDialog().setCancelable(false);
            }
            break;
          case 5:
            progressDialog.setMessage("Initializing…");
            setCancelable(false);
            if (getDialog() != null) {
              getDialog().setCancelable(false);
            }
            break;
          case 4:
          case 8:
            progressDialog.setMessage("Please wait…");
            setCancelable(false);
            if (getDialog() != null) {
              getDialog().setCancelable(false);
            }
            break;
          case 6:
            progressDialog.setMessage("Initializing purchase…");
            setCancelable(false);
            if (getDialog() != null) {
              getDialog().setCancelable(false);
            }
            // Consumes the first press of the search key (repeat count 0) so it does not act while
            // a purchase is in progress; every other key is passed on.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
              @Override
              public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
              }
            });
            break;
          case 7:
            progressDialog.setMessage("Finalizing purchase…");
            setCancelable(false);
            if (getDialog() != null) {
              getDialog().setCancelable(false);
            }
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
              @Override
              public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
              }
            });
            break;
          }
          break;

        // error
        case 2:
          final Resources res = getResources();
          // Despite its name, this holds a message string resource id; when set it replaces the
          // formatted message in setMessage. A code that sets neither shows an empty message under
          // the "Error" title.
          int title = -1;
          String stringTitle = "Error";
          String message = null;
          final int errorCode = getArguments().getInt("dialogcode");
          final AlertDialog.Builder builderError = new AlertDialog.Builder(getActivity());

          switch (errorCode) {
          case 100:
            title = 2131689772;
            break;

          case 101:
            message = res.getString(2131689888, "Acme Guard");
            break;

          case 102:
          case 103:
            message = res.getString(2131690197, "Acme Guard");
            break;

          case 104:
            message = res.getString(2131689771, getArguments().getCharSequence("param1"));
            break;

          case 105:
            title = 2131689886;
            break;

          case 106:
            // Only this code takes both title and message from the caller's bundle instead of
            // resources.
            stringTitle = getArguments().getString("title");
            message = getArguments().getString("message");
            break;

          case 108:
            title = 2131689865;
            break;

          case 109:
            message = res.getString(R.string.dialog_free_trial_expired_message, "Buy");
            break;

          case 110:
            title = 2131689855;
            break;

          case 111:
            title = 2131689863;
            break;

          case 113:
            title = 2131689770;
            break;

          case 114:
            title = 2131689769;
            break;
          }

          builderError.setPositiveButton(R.string.button_ok, this).setTitle(stringTitle).setIcon(R.drawable.ic_msccf_32);
          // -1 marks that no resource message was chosen, so the string built from format
          // arguments is used instead.
          if (title != -1) {
            builderError.setMessage(title);
          }
          else {
            builderError.setMessage(message);
          }

          dialog = builderError.create();
          break;

        // confirmation
        case 3:
          final AlertDialog.Builder builderConfirm = new AlertDialog.Builder(getActivity());
          final StringBuffer message2 = new StringBuffer();
          final Resources res2 = getResources();
          // Callers can replace either button label by putting a string resource id under these
          // keys; otherwise the defaults apply.
          int positiveButtonResId = getArguments().getInt("positive_button_res_id", 2131690241);
          int negativeButtonResId = getArguments().getInt("negative_button_res_id", R.string.button_no);

          switch (getArguments().getInt("dialogcode")) {

          case 209:
            message2.append("You have received a new license key. Activate using the new key now?");
            break;

          case 208:
            message2.append("Antitheft locate command requires location services to work. Turn location services on?");
            break;

          case 200:
            // Here param1 is itself a string resource id, which is resolved first and then
            // formatted into the message.
            message2.append(res2.getString(R.string.dialog_delete_quarantine_message, res2.getString(getArguments().getInt("param1"))));
            break;

          case 201:
            message2.append("If you leave detected files on your device, the protection of the system may be compromised. Are you sure that you want to continue?");
            // The user must answer with a button, because back and outside touches cannot cancel
            // this dialog.
            setCancelable(false);
            if (getDialog() != null) {
              getDialog().setCancelable(false);
            }
            break;

          case 202:
            // param1 is a string and param2 an int, both formatted into the resource message
            // before the fixed question is added.
            message2.append(res2.getString(R.string.dialog_download_confirm_message, getArguments().getString("param1"), getArguments().getInt("param2")));
            message2.append("\n\n");
            message2.append("Download software update?");
            break;

          case 203:
            message2.append(res2.getString(2131689950, ""));
            break;

          case 204:
            message2.append("Scan device now?");
            break;

          case 212:
            message2.append(String.format("To avoid excessive billing, first '%1$s' to cancel your current subscription.\n\nIf you have already cancelled your subscription, select '%2$s'.",
                "Unsubscribe", "Log in"));
            break;

          case 211:
            message2.append(res2.getString(2131689771, getArguments().getCharSequence("param1")));
            // Only this code sets a title and icon; the other confirmation codes show the message
            // alone.
            builderConfirm.setTitle("Uninstall previous version").setIcon(R.drawable.ultralight_notification_scanning_icon);
            break;
          }

          final AlertDialog confirmDialog = builderConfirm.setPositiveButton(positiveButtonResId, this).setNegativeButton(negativeButtonResId, this).setMessage(message2.toString()).create();
          dialog = confirmDialog;
          break;

        // choice
        case 4:
          // Loaded once here; codes 304 and 305 read the current selection from it.
          final SecureStore settingsCache = ApplicationSettings.loadCache();
          final AlertDialog.Builder choiceBuilder = new AlertDialog.Builder(getActivity());

          switch (getArguments().getInt("dialogcode")) {
          case 302:
            final ArrayList<String> languages = getArguments().getStringArrayList("param1");
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, languages);
            // The first language is preselected; a tap reports its index through onClick's default
            // branch.
            choiceBuilder.setSingleChoiceItems(adapter, 0, this).setTitle(R.string.dialog_select_language_title);
            break;

          case 304:
            // stored setting is one-based
            final int iFrequency = settingsCache.getInt(ApplicationSettings.Key.SCAN_FREQUENCY) - 1;
            getActivity();
            final CharSequence[] frequencyLabels = { "Daily", "Weekly", "Monthly" };
            choiceBuilder.setTitle(R.string.dialog_scan_frequency_title);
            choiceBuilder.setSingleChoiceItems(frequencyLabels, iFrequency, this);
            choiceBuilder.setNegativeButton(R.string.button_cancel, this);
            break;

          case 305:
            // stored setting is one-based
            final int day = settingsCache.getInt(ApplicationSettings.Key.SCAN_DAY) - 1;
            final String[] weekdays = ScanTimeUtils.DateUtils2.getWeekDayNames();
            choiceBuilder.setTitle(R.string.dialog_scan_day_title);
            choiceBuilder.setSingleChoiceItems(weekdays, day, this);
            choiceBuilder.setNegativeButton(R.string.button_cancel, this);
            break;

          case 307:
            CharSequence[] labels = UiHelper.getSubscriptionOptionLabels(getResources());
            choiceBuilder.setTitle(R.string.dialog_subscription_list_title);
            // A plain item list, unlike the single-choice lists above, shows no radio buttons.
            choiceBuilder.setItems(labels, this);
            choiceBuilder.setNegativeButton(R.string.button_cancel, this);
            break;
          }

          dialog = choiceBuilder.create();
          break;

        // license key input
        case 5:
          final AlertDialog.Builder editDialogBuilder = new AlertDialog.Builder(getActivity());
          String content = getArguments().getString("dialogcontent");

          // Without explicit content, the text of the previous key field is carried over; this
          // must run before the field is replaced a few lines below.
          if (content == null) {
            content = getLicenseKey();
          }

          final int dialogId2 = getArguments().getInt("dialogcode");

          switch (dialogId2) {

          case 400:

            final int padding = (int) getResources().getDimension(R.dimen.layout_grid_half_padding);
            final Resources r = getResources();
            final int paddingAll = (int) r.getDimension(R.dimen.layout_grid_half_padding);
            final TextView textView = new TextView(getActivity());

            textView.setText("Enter license key:");

            if (UiHelper.isSmallScreen(getActivity())) {
              textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.text_size_medium));
            }
            else {
              textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.text_size_large));
            }

            // The horizontal padding is twice the vertical, so a half padding of 8px gives 16px on
            // the left and right and 8px on top.
            textView.setPadding(paddingAll << 1, paddingAll, paddingAll << 1, 0);
            editDialogBuilder.setCustomTitle(textView);

            keyEditText = new EditText(getActivity());
            keyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            keyEditText.setFilters(UiHelper.ACTIVATION_CODE_FILTERS);
            keyEditText.addTextChangedListener(new TextWatcher() {

              @Override
              public void beforeTextChanged (CharSequence s, int start, int count, int after) {
              }

              @Override
              public void onTextChanged (CharSequence s, int start, int before, int count) {
                // No dialog is attached while setText runs below, so the instanceof test skips
                // that first change; the OK button is only updated once the dialog exists.
                Dialog shownDialog = LocalDialog.this.getDialog();
                if (shownDialog instanceof AlertDialog) {
                  ((AlertDialog) shownDialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(isValidLicenseKey(keyEditText.getText().toString()));
                }
              }

              @Override
              public void afterTextChanged (Editable s) {
              }
            });
            // Places the cursor at the end of the prefilled key.
            keyEditText.setText(content);
            keyEditText.setSelection(keyEditText.getText().length());
            keyEditText.setPadding(padding, padding, padding, padding);

            editDialogBuilder.setView(keyEditText);
            editDialogBuilder.setPositiveButton(getString(R.string.button_ok), this);
            editDialogBuilder.setNegativeButton(getString(R.string.button_cancel), this);

            final AlertDialog editDialog2 = editDialogBuilder.create();

            dialog = editDialog2;

            // Buttons exist only after the dialog is shown, so the initial enabled state of OK is
            // set here from the prefilled text; later edits are handled by the TextWatcher.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

              @Override
              public void onShow (DialogInterface dialog) {
                AlertDialog licenseKeyDialog = (AlertDialog) dialog;
                licenseKeyDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(UiHelper.ACTIVATION_CODE_PATTERN.matcher(keyEditText.getText().toString()).matches());
              }
            });
            break;
          }

          break;

        // download progress
        case 6:
          dialog = new Dialog(getActivity());
          dialog.setContentView(R.layout.progress_dialog);
          dialog.setTitle("Downloading software…");
          // These views are stored in AppDialog's static fields so that updateDownloadProgress can
          // reach them from outside the fragment.
          progressBar = ((ProgressBar) dialog.findViewById(R.id.progressBar));
          statusText = ((TextView) dialog.findViewById(R.id.statusText));
          statusText.setText(String.format("%d / %d", 0, getArguments().getInt("param1")));
          progressBar.setMax(getArguments().getInt("param1"));
          // Cancelling is disabled on the dialog, on outside touches and on the fragment, so the
          // download dialog closes only through hideDialog.
          dialog.setCancelable(false);
          dialog.setCanceledOnTouchOutside(false);
          setCancelable(false);
          if (getDialog() != null) {
            getDialog().setCancelable(false);
          }
          break;

          // information
          case 7:
            getResources();
            String message3 = null;
            String stringTitle2 = null;
            final int dialogCode2 = getArguments().getInt("dialogcode");
            final AlertDialog.Builder builderOk = new AlertDialog.Builder(getActivity());
    
            switch (dialogCode2) {
              case 604:
                builderOk.setIcon(R.drawable.ic_notification_warning);
                message3 = "You have turned off screen lock. Some Antitheft features are no longer available.";
                break;
              case 605:
                message3 = "Your subscription has been extended";
                stringTitle2 = "Acme Guard";
                builderOk.setIcon(R.drawable.ic_msccf_16);
                break;
            }
    
            // containsKey is used so that a caller's button id replaces OK only when one was
            // actually supplied.
            int button = getArguments().containsKey("positive_button_res_id")
              ? getArguments().getInt("positive_button_res_id") : R.string.button_ok;
            dialog = builderOk
              .setPositiveButton(button, this)
              .setTitle(stringTitle2)
              .setMessage(message3)
              .create();
            break;

        // time picker
        case 9:
          // param1 and param2 are passed as hour and minute, and the 12 or 24 hour mode follows
          // the device setting.
          final TimePickerDialog timePickerDialog = getArguments().getInt("dialogcode") == 800
              ? new TimePickerDialog(getActivity(), timeSetListener, getArguments().getInt("param1"), getArguments().getInt("param2"), DateFormat.is24HourFormat(getActivity())) : null;
          dialog = timePickerDialog;
          break;
       
        default:
          // An unknown type falls back to the plain dialog that DialogFragment creates.
          dialog = super.onCreateDialog(savedInstanceState);
          break;
        }
      }

      // Applied to every dialog built here, so a touch outside never cancels it.
      dialog.setCanceledOnTouchOutside(false);

      setShowsDialog(true);

      return dialog;
    }

    /**
     * Uses the same pattern as the onShow check, so the OK button follows the same rule while
     * typing and when first shown.
     */
    static boolean isValidLicenseKey (String key) {
      return UiHelper.ACTIVATION_CODE_PATTERN.matcher(key).matches();
    }

    @Override
    public void onClick(DialogInterface dialog, int code) {
      // Buttons map to result codes 2, 3 and 4; any other code is treated as a list position.
      int resultCode = -1;

      switch (code) {

      case DialogInterface.BUTTON_POSITIVE:
        resultCode = 2;
        break;

      case DialogInterface.BUTTON_NEGATIVE:
        resultCode = 3;
        break;

      case DialogInterface.BUTTON_NEUTRAL:
        resultCode = 4;
        break;

      default:
        // a list item was picked in a choice dialog
        if (getArguments().getInt("dialogtype") == 4) {
          dialogShowing = false;
          final String input = getTag();
          if (this.listener != null) {
            this.listener.onDialogKey(code, input);
          }
        }
        return;
      }

      dialogShowing = false;
      final String input = getTag();
      if (this.listener != null) {
        this.listener.onDialogResult(resultCode, input);
        this.listener = null;
      }
    };

    @Override
    public void onCancel (DialogInterface dialog) {
      dialogShowing = false;
      final String input = getTag();
      if (this.listener != null) {
        this.listener.onDialogResult(1, input);
        this.listener = null;
      }
      super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      getTag();
      dialogShowing = false;
      final String input = getTag();
      if (this.listener != null) {
        this.listener.onDialogResult(5, input);
        this.listener = null;
      }
      super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
      if (getDialog() != null) {
        if (isAdded()) {
          getDialog().setOnDismissListener(null);
          if (getActivity() != null && getActivity().isFinishing()) {
            dialogShowing = false;
          }
        }
      }
      super.onDestroyView();
    }
  }
}
