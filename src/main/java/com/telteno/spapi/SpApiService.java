package com.telteno.spapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.LorspClient;
import app.core.OrspService;

/**
 * Service that hosts the ORSP client binder.
 *
 */
public class SpApiService extends Service
{
    private LorspClient worker;

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The client is created once per service instance and returned to every bind that matches.
        this.worker = new LorspClient(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        //Intent aIntent can be null if the service is restarted after termination.
        if (aIntent != null) {
            String URL = aIntent.getStringExtra("INTENT_EXTRA_DOORMAN_URL");
            String deviceId = aIntent.getStringExtra("INTENT_EXTRA_USER");
            String passwd = aIntent.getStringExtra("INTENT_EXTRA_PASSWD");
            // The client asks the doorman at its userAgent field with deviceId and clientVersion
            // as the user name and password (see LorspClient.handleMessage).
            this.worker.deviceId = deviceId;
            this.worker.clientVersion = passwd;
            this.worker.userAgent = URL;
            // Initialize the client.
            this.worker.handler.sendEmptyMessage(1);
        }
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Only a bind whose action is the OrspService class name gets the binder. Any other action
        // gets null.
        if(OrspService.class.getName().equals(action))
        {
            return worker;
        } else {
            action = intent.getAction();
        }

        return null;
    }
}
