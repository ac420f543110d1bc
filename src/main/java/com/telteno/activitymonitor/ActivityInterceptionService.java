/*
 * Hosts a MonitorBinder for this service. It is created in onCreate, returned to every binding
 * client, and released in onDestroy before the superclass teardown.
 */
package com.telteno.activitymonitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.MonitorBinder;

public class ActivityInterceptionService extends Service {
    private MonitorBinder binder = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.binder = new MonitorBinder(this);
    }

    @Override
    public void onDestroy() {
        this.binder.release();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }
}
