/*
 * Starts a stored Intent for a result from a support-library Fragment, which gets the request code
 * back in its own onActivityResult.
 */
package app.core;

import android.content.Intent;
import android.support.v4.app.Fragment;

final class FragmentIntentStarter extends IntentStarter {
    private final Intent intent;
    private final int requestCode;
    private final Fragment fragment;

    FragmentIntentStarter(Intent intent, Fragment fragment, int requestCode) {
        this.intent = intent;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // A null intent makes run a no-op.
        if (this.intent != null) {
            this.fragment.startActivityForResult(this.intent, this.requestCode);
        }
    }
}
