/*
 * Uses the content provider's creation, which Android runs when the app process starts, as a
 * startup hook rather than a data source: query, insert, update, delete and getType all return
 * null or zero. onCreate registers activity lifecycle listeners on the Application and prepares
 * the shared AnalyticsHub before dispatching its ON_CREATE phase.
 */
package app.core;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public class AppContentProvider extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String str, String[] strArr) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // getAndSet flips the shared flag and returns its old value, so ActivityTracker's
        // callbacks are registered only by the first caller that finds it false.
        if (!ActivityTracker.attached.getAndSet(true)) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityTracker.ActivityCallbacks());
        }
        context = getContext();
        AnalyticsHub hub = AnalyticsHub.instance;
        // new Handler() binds to the Looper of the thread running onCreate, so anything the hub
        // posts through it runs on that thread.
        hub.handler = new Handler();
        hub.dispatcher.dispatch(SdkEvent.Phase.ON_CREATE);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new HubLifecycleCallbacks(hub));
        return true;
    }
}
