/*
 * An Android service that owns one WebReputationManager for its lifetime: it creates and starts it
 * in onCreate, hands it out as the binder in onBind, and stops it in onDestroy.
 */
package com.telteno.ms.reputation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WebReputationService extends Service {
    
    private WebReputationManager manager;

    public WebReputationService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new WebReputationManager(getApplicationContext());
        manager.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command refreshes categories, and the IMSI-update action lifts the -6
        // rejection of lookups.
        manager.refreshCategories();
        if(intent!=null && intent.getAction()!=null && intent.getAction().equals("action_update_imsi_state")) {
            manager.imsiUpdated = true;
        }
        // With START_STICKY the system may restart the service with a null intent, which is why
        // the intent is null-checked.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        manager.stop();
        manager = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return manager;
    }

}
