/*
 * Binder interface with a single call that returns an Account. The Stub answers incoming
 * transactions on the service side, and Proxy2 sends the call from the client side. Both tag the
 * call with the same interface descriptor and use transaction code 2.
 */
package app.core;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountAccessor extends IInterface {
    Account getAccount() throws RemoteException;

    public static abstract class Stub extends BinderStub implements IAccountAccessor {
        public Stub() {
            super("com.google.android.gms.common.internal.IAccountAccessor");
        }

        public static IAccountAccessor asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            // A local object in the same process is used directly; otherwise calls go through a
            // Proxy2 over the binder.
            return queryLocalInterface instanceof IAccountAccessor ? (IAccountAccessor) queryLocalInterface : new Proxy2(binder);
        }

        @Override
        public boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only code 2 is handled; any other code returns false and leaves the reply untouched.
            switch (i) {
                case 2:
                    Account account = getAccount();
                    parcel2.writeNoException();
                    ParcelUtil.writeReturnParcelable(parcel2, account);
                    return true;
                default:
                    return false;
            }
        }

        public static final class Proxy2 extends BinderProxy implements IAccountAccessor {
            Proxy2(IBinder binder) {
                super(binder, "com.google.android.gms.common.internal.IAccountAccessor");
            }

            @Override
            public final Account getAccount() throws RemoteException {
                // Sends an empty request with code 2 and reads the account from the reply.
                Parcel reply = transactForReply(2, obtainParcel());
                Account account = ParcelUtil.readParcelable(reply, Account.CREATOR);
                reply.recycle();
                return account;
            }
        }
    }
}
