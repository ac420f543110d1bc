/*
 * Defines the binder type passed as a listener to the scan service, with a local Stub and a Proxy
 * for a remote binder. asInterface chooses between them, so a caller in the same process gets the
 * original listener object back instead of a wrapper.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder listener of OrspService.verify, verifyWithCallback and registerListener (descriptor
 * "com.telteno.spapi.IOrspListener"). The local client answers those with 6 and never calls a
 * listener, so the contract has no transactions of its own.
 */
public interface OrspListener extends IInterface {

    public static abstract class Stub extends Binder implements OrspListener {

        /**
         * Holds only the remote binder, because the contract has no calls to forward through it.
         */
        static final class Proxy implements OrspListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }
        }

        /**
         * Attaching the descriptor is what lets asInterface find this stub through
         * queryLocalInterface.
         */
        public Stub() {
            attachInterface(this, "com.telteno.spapi.IOrspListener");
        }

        /**
         * Null for a null binder, the local object when it lives in this process, else a proxy.
         */
        public static OrspListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Returns null for a binder from another process, which makes asInterface wrap that
            // binder in a new Proxy on every call.
            IInterface iInterface = iBinder.queryLocalInterface("com.telteno.spapi.IOrspListener");
            if (iInterface != null && iInterface instanceof OrspListener) {
                return (OrspListener) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
