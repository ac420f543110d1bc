/*
 * Defines the binder callback interface that delivers sign-in outcomes, together with both ends of
 * its transport. SignInCallbacksProxy turns each callback into a transaction: the code identifies
 * the method and the parcel carries the arguments in order.
 * SignInCallbacksStub.dispatchTransaction reads them back in the same order and calls the matching
 * abstract method on the receiving object. asInterface decides whether a received binder is used
 * as a same-process object or wrapped in a new proxy.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.AuthAccountResult;
import com.google.android.gms.signin.internal.SignInResponse;

public interface SignInCallbacks extends IInterface {

    void onSignedOut(Status status) throws RemoteException;

    void onSignedIn(Status status, GoogleSignInAccount googleSignInAccount) throws RemoteException;

    void onAuthAccount(ConnectionResult result, AuthAccountResult authAccountResult) throws RemoteException;

    void onRevoked(Status status) throws RemoteException;

    void onSignInResponse(SignInResponse response) throws RemoteException;

    /**
     * Receiving side: subclasses implement the five callbacks, and dispatchTransaction maps
     * incoming transaction codes onto them.
     */
    abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {

        /**
         * Returns null for a null binder. If the binder is in this process and already implements
         * SignInCallbacks, it returns that object; otherwise it returns a proxy that forwards each
         * call across the binder.
         */
        public static SignInCallbacks asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // This descriptor must match the one passed to the stub and proxy constructors;
            // otherwise the local lookup fails and a proxy is built even in-process.
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.signin.internal.ISignInCallbacks");
            return queryLocalInterface instanceof SignInCallbacks ? (SignInCallbacks) queryLocalInterface : new SignInCallbacksProxy(binder);
        }

        public SignInCallbacksStub() {
            super("com.google.android.gms.signin.internal.ISignInCallbacks");
        }

        @Override
        public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // These codes must stay in step with the proxy: 3 onAuthAccount, 4 onSignedOut, 6
                // onRevoked, 7 onSignedIn, 8 onSignInResponse.
                case 3:
                    // Java evaluates arguments left to right, so the ConnectionResult is read
                    // before the AuthAccountResult, which matches the proxy's write order.
                    onAuthAccount(ParcelUtil.readParcelable(data, ConnectionResult.CREATOR), ParcelUtil.readParcelable(data, AuthAccountResult.CREATOR));
                    break;
                case 4:
                    onSignedOut(ParcelUtil.readParcelable(data, Status.CREATOR));
                    break;
                case 6:
                    onRevoked(ParcelUtil.readParcelable(data, Status.CREATOR));
                    break;
                case 7:
                    onSignedIn(ParcelUtil.readParcelable(data, Status.CREATOR), ParcelUtil.readParcelable(data, GoogleSignInAccount.CREATOR));
                    break;
                case 8:
                    onSignInResponse(ParcelUtil.readParcelable(data, SignInResponse.CREATOR));
                    break;
                default:
                    return false;
            }
            // Reached only after the callback returns normally; an exception thrown by the
            // callback skips this line and propagates out.
            reply.writeNoException();
            return true;
        }

        /**
         * Sending side, used when asInterface finds no local object. Each method packs its
         * arguments and transacts with the code that the stub's switch expects.
         */
        public static final class SignInCallbacksProxy extends BinderProxy implements SignInCallbacks {
            SignInCallbacksProxy(IBinder remote) {
                super(remote, "com.google.android.gms.signin.internal.ISignInCallbacks");
            }

            @Override
            public final void onSignedOut(Status status) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, status);
                transact(4, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void onSignedIn(Status status, GoogleSignInAccount account) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, status);
                // Written after the status, because the stub reads the status first.
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, account);
                transact(7, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void onAuthAccount(ConnectionResult result, AuthAccountResult authAccountResult) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                // Written before the AuthAccountResult to match the stub's read order for code 3.
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, result);
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, authAccountResult);
                transact(3, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void onRevoked(Status status) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, status);
                transact(6, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void onSignInResponse(SignInResponse response) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, response);
                transact(8, obtainAndWriteInterfaceToken);
            }
        }
    }
}
