/*
 * Builds an AlertDialog with a user name field and a password field in the constructor, and show
 * displays it. OK passes the host, the realm and the typed text to the credentials listener.
 * Cancelling the dialog calls the cancel listener instead.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The sign-in dialog of a page that asks for HTTP authentication.
 */
public final class HttpAuthDialogs {
    public interface CredentialsListener {
        void onCredentialsEntered(String host, String realm, String username, String password);
    }

    public interface CancelListener {
        void onCancelled();
    }

    private final AlertDialog dialog;

    public HttpAuthDialogs(Context context, final String host, final String realm, final CredentialsListener credentialsListener, final CancelListener cancelListener) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText username = new EditText(context);
        username.setHint("User name");
        final EditText password = new EditText(context);
        password.setHint("Password");
        // The password variation masks the typed characters. It takes effect only combined with
        // TYPE_CLASS_TEXT.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(username);
        form.addView(password);
        this.dialog = new AlertDialog.Builder(context)
                .setTitle("Sign in to " + host)
                .setMessage(realm)
                .setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read at click time. An empty field gives an empty string,
                        // never null.
                        credentialsListener.onCredentialsEntered(host, realm, username.getText().toString(), password.getText().toString());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelListener.onCancelled();
                    }
                })
                .create();
    }

    /**
     * Like any Android dialog, this must be called on the main thread.
     */
    public final void show() {
        dialog.show();
    }
}
