/*
 * Starts a stored Intent for a result through a StartableFragment, using the request code given at
 * construction.
 */
package app.core;

import android.content.Intent;

final class SupportFragmentStarter extends IntentStarter {
    private final Intent intent;
    private final int requestCode;
    private final StartableFragment fragment;

    SupportFragmentStarter(Intent intent, StartableFragment fragment, int requestCode) {
        this.intent = intent;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // With a null intent, run returns without starting anything.
        if (this.intent != null) {
            this.fragment.startActivityForResult(this.intent, this.requestCode);
        }
    }
}
