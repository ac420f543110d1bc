/*
 * An AIDL-style binding. The interface lists five billing calls, Stub turns incoming transactions
 * back into those calls, and Proxy turns calls into transactions on a remote binder. Both sides
 * share one wire layout: the interface token, the API version and the package name come first,
 * followed by the call's own arguments in declaration order. A Bundle travels as a 1 or 0 flag
 * followed by its contents when present. Clients obtain an instance through asInterface, and the
 * transaction codes must match the remote service's.
 */
package com.telteno.billing.v3;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Play store's in-app billing service (version 3), bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in the package "com.android.vending".
 * Every call answers a response code (0 = OK, 1 = cancelled, 7 = already owned, ...) and the
 * Bundle ones carry it as "RESPONSE_CODE".
 */
public interface IInAppBillingService extends IInterface {
    /**
     * Written as the token of every request and checked by Stub. It must equal the remote
     * service's descriptor, or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact's range check
         * depends on that. A new call therefore goes after consumePurchase, and the upper bound
         * moves with it.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface returns this process's own Stub, so same-process callers skip
         * parceling. Any other binder is wrapped in a Proxy, and a null binder gives null.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the range check and the token check, so a caller can ask for the
            // descriptor without sending a token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the five calls fall to Binder's default handling.
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            // Every call's parcel starts with the token, version and package, so these are read
            // once before the switch. A token mismatch makes enforceInterface throw a
            // SecurityException.
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            // Arguments are read in exactly the order Proxy writes them; for example, getBuyIntent
            // reads sku, then type, then developer payload.
            switch (code) {
                case TRANSACTION_isBillingSupported:
                    reply.writeNoException();
                    // writeNoException precedes the result, matching callForInt's readException
                    // followed by readInt.
                    reply.writeInt(isBillingSupported(apiVersion, packageName, data.readString()));
                    return true;
                case TRANSACTION_getSkuDetails: {
                    String type = data.readString();
                    // A 0 flag means no Bundle was sent, so the implementation receives null.
                    Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    writeBundle(reply, getSkuDetails(apiVersion, packageName, type, skus));
                    return true;
                }
                case TRANSACTION_getBuyIntent:
                    writeBundle(reply, getBuyIntent(apiVersion, packageName, data.readString(), data.readString(),
                            data.readString()));
                    return true;
                case TRANSACTION_getPurchases:
                    writeBundle(reply, getPurchases(apiVersion, packageName, data.readString(), data.readString()));
                    return true;
                // Reached only for consumePurchase, because the range check above admits just the
                // five codes.
                default:
                    reply.writeNoException();
                    reply.writeInt(consumePurchase(apiVersion, packageName, data.readString()));
                    return true;
            }
        }

        /**
         * Writes the 1 or 0 flag that callForBundle reads first, so a null result reaches the
         * remote caller as null.
         */
        private static void writeBundle(Parcel reply, Bundle bundle) {
            reply.writeNoException();
            if (bundle != null) {
                reply.writeInt(1);
                bundle.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }

        private static final class Proxy implements IInAppBillingService {
            /**
             * Every call is forwarded to this binder, which is the proxy's only state.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                return callForInt(TRANSACTION_isBillingSupported, data);
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                    throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                if (skusBundle != null) {
                    data.writeInt(1);
                    skusBundle.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return callForBundle(TRANSACTION_getSkuDetails, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return callForBundle(TRANSACTION_getBuyIntent, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                data.writeString(continuationToken);
                return callForBundle(TRANSACTION_getPurchases, data);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(purchaseToken);
                return callForInt(TRANSACTION_consumePurchase, data);
            }

            /**
             * Parcel.obtain draws from a pool, so each parcel built here is recycled by callForInt
             * or callForBundle in their finally blocks.
             */
            private static Parcel start(int apiVersion, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                return data;
            }

            private int callForInt(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make a blocking two-way call. readException rethrows an exception
                    // the service wrote before any result is read.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Bundle callForBundle(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    // Reads the flag written by writeBundle: 0 gives null, and 1 means a Bundle
                    // follows.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
