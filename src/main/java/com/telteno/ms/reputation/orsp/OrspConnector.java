/*
 * Binds to the reputation service and gives subclasses a wrapped IOrspAdapter once the binder
 * arrives. bind() starts the service with an intent that carries an auth URL and two credential
 * strings. It then binds with the same intent, now tagged with the OrspService action. The shared
 * ServiceConnection receives the binder and passes it through OrspCaller.wrapService. If the
 * component class matches, onConnected is called; otherwise the connector unbinds. The platform's
 * disconnect is forwarded to onDisconnected, and unbind releases the same connection object that
 * bind registered.
 */
package com.telteno.ms.reputation.orsp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.spapi.OrspNrsCategory;
import com.telteno.spapi.SpApiService;

import app.core.OrspService;

/**
 * Wrapper class for handling connection to ORSP.
 */
public abstract class OrspConnector {
    private final String tag = "OrspConnector";

    /**
     * Connection to ORSP service. It is remote service.
     */
    private final ServiceConnection connection;

    private final Context context;

    /**
     * Category coming from ORSP.
     */
    public static final class OrspCategoryAdapter {

        /**
         * {@link com.telteno.spapi.OrspNrsCategory#name}
         */
        public final String name;

        /**
         * {@link com.telteno.spapi.OrspNrsCategory#value}
         */
        public final int value;

        /**
         * A null category yields a null name and a value of -1, so converting an array with null
         * slots still gives one adapter per slot.
         */
        OrspCategoryAdapter(OrspNrsCategory c) {
            if (c != null) {
                this.name = c.name;
                this.value = c.value;
            } else {
                this.name = null;
                this.value = -1;
            }
        }
    }

    public OrspConnector() {
        final OrspConnector connector = this;
        // One connection object is created per connector and reused by every bind and unbind,
        // since the platform identifies a binding by this instance.
        this.connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // wrapService returns null when the connected component's class is not
                // SpApiService; in that case the binding is dropped instead of reaching
                // onConnected.
                final IOrspAdapter api = OrspCaller.wrapService(className, service);
                if (api != null) {
                    connector.onConnected(api);
                } else {
                    className.getClassName();
                    connector.unbind();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                connector.onDisconnected();
            }
        };
        // Taken once at construction; bind and unbind both go through this same context.
        this.context = MobileSecurityApplication.getAppContext();
    }

    /**
     * Called when connected to ORSP.
     *
     * @param service Adapted connection.
     */
    public abstract void onConnected(IOrspAdapter service);

    /**
     * Disconnected from ORSP. Called when disconnected.
     */
    public abstract void onDisconnected();

    /**
     * Joins ORSP service.
     *
     * @return <code>True</code> if command send.
     */
    public synchronized final boolean bind() {
        final Intent testIntent = new Intent(context, SpApiService.class);
        // Resource array holding the service user name and password.
        final String[] stringArray = context.getResources().getStringArray(2130837505);
        boolean done = false;
        // Binding is attempted only when the resource array has exactly two entries, user then
        // password; otherwise bind returns false without starting anything.
        if ((stringArray != null) && (stringArray.length == 2)) {
            String DoormanServiceUrl = "https://auth.example/doorman/v1/tokens";
            if (!DoormanServiceUrl.isEmpty()) {
                testIntent.putExtra("INTENT_EXTRA_DOORMAN_URL", DoormanServiceUrl);
                testIntent.putExtra("INTENT_EXTRA_USER", stringArray[0]);
                testIntent.putExtra("INTENT_EXTRA_PASSWD", stringArray[1]);
                final String onlineCheckServiceName = OrspService.class.getName();

                // The service is started before the action is set, so startService and bindService
                // target the same component with the same extras, but only the bind carries the
                // OrspService action.
                context.startService(testIntent);
                testIntent.setAction(onlineCheckServiceName);

                // With flags of 0 the bind does not create the service itself and relies on the
                // startService call above; its boolean result is what bind reports.
                done = context.bindService(testIntent, this.connection, 0);
            }
        }
        return done;
    }

    /**
     * Shuts down connection to service.
     */
    public synchronized final void unbind() {
        // Releases the connection registered in bind; onServiceConnected also calls this path when
        // it rejects the binder.
        this.context.unbindService(this.connection);
    }
}
