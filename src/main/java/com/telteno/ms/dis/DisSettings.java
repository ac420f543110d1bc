/*
 * Singleton SecureStore that persists the upload queue under the Key enum: SENDING_DATA for a
 * batch in flight and PENDING_DATA for items not yet handed over. getLock is exposed so callers in
 * this package can wrap read-modify-write sequences in one lock.
 */
package com.telteno.ms.dis;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;

import app.core.HasId;
import app.core.SecureStore;

class DisSettings extends SecureStore<DisSettings.Key> {
    private static volatile DisSettings sInstance;

    public static DisSettings getInstance() {
        if (sInstance == null) {
            sInstance = new DisSettings();
        }
        return sInstance;
    }

    /**
     * getValue supplies each key's numeric id to the store.
     */
    public enum Key implements HasId {
        SETTINGS_VERSION(0),
        SENDING_DATA(1),
        PENDING_DATA(2);

        private final int id;

        Key(int id) {
            this.id = id;
        }

        @Override
        public final int getValue() {
            return this.id;
        }
    }

    @Override
    public final Object getLock() {
        return super.getLock();
    }

    protected DisSettings() {
        // Default values used by the store; SETTINGS_VERSION starts at 1.
        super(MobileSecurityApplication.getAppContext(), "1b9daa13-e6b0-494b-9e89-981f516c3085", new HashMap<Key, Object>() {
            {
                this.put(Key.SETTINGS_VERSION, 1);
            }
        });
    }
}
