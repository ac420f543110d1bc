/*
 * Binder interface with five calls. ˋ() and ˏ() return RemoteObjectWrapper objects; ॱ(String,
 * wrapper) and ˏ(String, wrapper) return booleans; ˎ takes a GoogleCertificatesQuery with a
 * wrapper and returns a boolean. The Stub decodes each request by transaction code and writes the
 * result after a no-exception marker. Proxy2 builds the matching request, sends it with
 * transactForReply and reads the result. Code 1 is ˋ(), 2 is ˏ(), 3 is ॱ with a String, 4 is ˏ
 * with a String and 5 is ˎ, and each side relies on the other using this mapping.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.GoogleCertificatesQuery;

public interface IGoogleCertificatesApi extends IInterface {
    RemoteObjectWrapper ˋ() throws RemoteException;

    boolean ˎ(GoogleCertificatesQuery googleCertificatesQuery, RemoteObjectWrapper objectWrapper) throws RemoteException;

    RemoteObjectWrapper ˏ() throws RemoteException;

    boolean ˏ(String str, RemoteObjectWrapper objectWrapper) throws RemoteException;

    boolean ॱ(String str, RemoteObjectWrapper objectWrapper) throws RemoteException;

    public static abstract class Stub extends BinderStub implements IGoogleCertificatesApi {
        public Stub() {
            super("com.google.android.gms.common.internal.IGoogleCertificatesApi");
        }

        @Override
        public boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            RemoteObjectWrapper wrapper;
            boolean result;
            // The two ˏ overloads are told apart only by code: 2 for the no-argument form and 4
            // for the String form.
            switch (i) {
                case 1:
                    wrapper = ˋ();
                    parcel2.writeNoException();
                    ParcelUtil.writeStrongInterface(parcel2, wrapper);
                    return true;
                case 2:
                    wrapper = ˏ();
                    parcel2.writeNoException();
                    ParcelUtil.writeStrongInterface(parcel2, wrapper);
                    return true;
                case 3:
                    // Arguments are read in the order Proxy2 writes them: the String first, then
                    // the binder, which asInterface turns back into a RemoteObjectWrapper.
                    result = ॱ(parcel.readString(), RemoteObjectWrapper.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    // Booleans are written through ParcelUtil here and read through
                    // ParcelUtil.readBoolean in the proxy, so both sides use the same helper's
                    // encoding.
                    ParcelUtil.writeBoolean(parcel2, result);
                    return true;
                case 4:
                    result = ˏ(parcel.readString(), RemoteObjectWrapper.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    ParcelUtil.writeBoolean(parcel2, result);
                    return true;
                case 5:
                    // For code 5, the query Parcelable comes before the wrapper binder.
                    result = ˎ(ParcelUtil.readParcelable(parcel, GoogleCertificatesQuery.CREATOR), RemoteObjectWrapper.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    ParcelUtil.writeBoolean(parcel2, result);
                    return true;
                default:
                    // Codes outside 1 to 5 are reported as unhandled.
                    return false;
            }
        }

        public static final class Proxy2 extends BinderProxy implements IGoogleCertificatesApi {
            public Proxy2(IBinder binder) {
                super(binder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
            }

            @Override
            public final RemoteObjectWrapper ˋ() throws RemoteException {
                Parcel reply = transactForReply(1, obtainParcel());
                RemoteObjectWrapper wrapper = RemoteObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                reply.recycle();
                return wrapper;
            }

            @Override
            public final boolean ˎ(GoogleCertificatesQuery googleCertificatesQuery, RemoteObjectWrapper objectWrapper) throws RemoteException {
                Parcel data = obtainParcel();
                // The query is written before the wrapper, matching the read order of case 5.
                ParcelUtil.writeParcelable(data, googleCertificatesQuery);
                ParcelUtil.writeStrongInterface(data, objectWrapper);
                Parcel reply = transactForReply(5, data);
                boolean result = ParcelUtil.readBoolean(reply);
                reply.recycle();
                return result;
            }

            @Override
            public final RemoteObjectWrapper ˏ() throws RemoteException {
                Parcel reply = transactForReply(2, obtainParcel());
                RemoteObjectWrapper wrapper = RemoteObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                reply.recycle();
                return wrapper;
            }

            @Override
            public final boolean ˏ(String str, RemoteObjectWrapper objectWrapper) throws RemoteException {
                Parcel data = obtainParcel();
                data.writeString(str);
                ParcelUtil.writeStrongInterface(data, objectWrapper);
                // Code 4 routes to the String form of ˏ on the service side, while the no-argument
                // ˏ above uses code 2.
                Parcel reply = transactForReply(4, data);
                boolean result = ParcelUtil.readBoolean(reply);
                reply.recycle();
                return result;
            }

            @Override
            public final boolean ॱ(String str, RemoteObjectWrapper objectWrapper) throws RemoteException {
                Parcel data = obtainParcel();
                data.writeString(str);
                ParcelUtil.writeStrongInterface(data, objectWrapper);
                // Code 3 pairs with case 3, which calls ॱ.
                Parcel reply = transactForReply(3, data);
                boolean result = ParcelUtil.readBoolean(reply);
                // The reply is recycled only after the boolean has been read from it.
                reply.recycle();
                return result;
            }
        }
    }
}
