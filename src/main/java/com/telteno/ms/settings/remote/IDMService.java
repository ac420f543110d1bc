/*
 * Binder interface for delivering remote settings XML plus a request id across processes. Stub is
 * the receiving side: onTransact checks the interface token, reads a string and then an int, and
 * calls applyXmlContent. Proxy is the sending side: it writes the token, the string and the int in
 * that same order and sends them as a one-way transaction. The write order in Proxy must match the
 * read order in Stub, or the request id and XML will be misread.
 */
package com.telteno.ms.settings.remote;

/**
 * Binder interface through which remote settings XML is delivered.
 */
public interface IDMService extends android.os.IInterface {

    /**
     * Delivers remote settings XML together with its request id.
     * @param xmlContent RSS XML data
     */
    void applyXmlContent(final String xmlContent, int requestId) throws android.os.RemoteException;


    static abstract class Stub extends android.os.Binder implements IDMService {

        public Stub() {
            // attachInterface registers the descriptor, so a same-process queryLocalInterface
            // returns this object directly.
            this.attachInterface(this, "com.telteno.ms.settings.remote.IDMService");
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        private static final String DESCRIPTOR = "com.telteno.ms.settings.remote.IDMService";
        /**
         * This is the only custom transaction code: the first user code.
         */
        static final int TRANSACTION_APPLY_RSS_VALUES = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {

            boolean success = true;
            switch (code) {

            case android.os.IBinder.INTERFACE_TRANSACTION: {

                // The interface transaction answers with the descriptor, letting clients check
                // which interface they are bound to.
                reply.writeString(DESCRIPTOR);

                break;
            }
            case TRANSACTION_APPLY_RSS_VALUES: {

                // enforceInterface throws a SecurityException when the parcel's token does not
                // match the descriptor.
                data.enforceInterface(DESCRIPTOR);
                String xml = data.readString();
                int requestId = data.readInt();
                this.applyXmlContent(xml, requestId);

                break;
            }
            default:
                // Unknown codes fall through to Binder's default handling, whose result is
                // returned.
                success = super.onTransact(code, data, reply, flags);
            }

            return success;
        }


        static class Proxy implements IDMService {

            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public final void applyXmlContent(final String xmlContent, int requestId) throws android.os.RemoteException {

                android.os.Parcel parcelIn = android.os.Parcel.obtain();

                try {
                    parcelIn.writeInterfaceToken(DESCRIPTOR);
                    parcelIn.writeString(xmlContent);
                    parcelIn.writeInt(requestId);

                    // With FLAG_ONEWAY the call returns without waiting, so there is no reply
                    // parcel and receiver-side exceptions never reach the caller.
                    mRemote.transact(Stub.TRANSACTION_APPLY_RSS_VALUES, parcelIn, null, android.os.IBinder.FLAG_ONEWAY);

                } finally {
                    // Recycling in finally returns the parcel to the pool even if transact throws.
                    parcelIn.recycle();
                }
            }
        }
    }
}
