/*
 * Defines the binder type that scanBuffer callbacks are passed as. Stub is the object living in
 * this process, and Proxy wraps a binder from another process. Both only hand out their binder,
 * because the interface declares nothing beyond asBinder.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback of OrspService.scanBuffer (descriptor "com.telteno.spapi.IOrspCallback"). The
 * local client answers scanBuffer with 6 and never calls it back, so the contract has no
 * transactions of its own.
 */
public interface OrspCallback extends IInterface {

    public static abstract class Stub extends Binder implements OrspCallback {

        /**
         * Client side of a callback living in another process.
         */
        public static final class Proxy implements OrspCallback {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }
        }

        /**
         * Registers this object under its descriptor, so queryLocalInterface on this binder
         * returns the stub itself inside this process.
         */
        public Stub() {
            attachInterface(this, "com.telteno.spapi.IOrspCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
