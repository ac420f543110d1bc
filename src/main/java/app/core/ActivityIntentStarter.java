/*
 * Starts a stored Intent from an Activity for a result, using a request code that the Activity
 * later receives in onActivityResult.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

final class ActivityIntentStarter extends IntentStarter {
    private final Intent intent;
    private final int requestCode;
    private final Activity activity;

    ActivityIntentStarter(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // A null intent makes run do nothing, so no activity starts and no result comes back.
        if (this.intent != null) {
            this.activity.startActivityForResult(this.intent, this.requestCode);
        }
    }
}
