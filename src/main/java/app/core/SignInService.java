/*
 * Defines the binder interface for requests to a sign-in service, together with the proxy that
 * sends them and the stub that receives them. Each proxy method writes its arguments into a parcel
 * in declaration order and transacts with a fixed code. SignInServiceStub.dispatchTransaction
 * switches on that code, reads the arguments back in the same order and calls the abstract method.
 * Callback arguments travel as binders and are turned back into SignInCallbacks, IAccountAccessor
 * or IResolveAccountCallbacks objects on the receiving side.
 */
package app.core;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.AuthAccountRequest;
import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.signin.internal.CheckServerAuthResult;
import com.google.android.gms.signin.internal.RecordConsentRequest;
import com.google.android.gms.signin.internal.SignInRequest;

public interface SignInService extends IInterface {

    /**
     * Code 2: the request parcelable, then the callbacks binder.
     */
    void requestAuthAccount(AuthAccountRequest authAccountRequest, SignInCallbacks signInCallbacks) throws RemoteException;

    /**
     * Code 4: a single boolean.
     */
    void setAutoSignIn(boolean z) throws RemoteException;

    /**
     * Code 8: the session id as a raw int, then the Account, then the callbacks binder.
     */
    void saveDefaultAccount(int sessionId, Account account, SignInCallbacks signInCallbacks) throws RemoteException;

    /**
     * Code 5: the request, then an IResolveAccountCallbacks binder, which the stub resolves inline
     * instead of through a helper.
     */
    void resolveAccount(ResolveAccountRequest resolveAccountRequest, IResolveAccountCallbacks iResolveAccountCallbacks) throws RemoteException;

    /**
     * Code 11: only the callbacks binder.
     */
    void clearDefaultAccount(SignInCallbacks signInCallbacks) throws RemoteException;

    /**
     * Code 13: a single boolean.
     */
    void setDebugMode(boolean debugMode) throws RemoteException;

    /**
     * Code 3: one parcelable and no callbacks binder.
     */
    void deliverServerAuthResult(CheckServerAuthResult checkServerAuthResult) throws RemoteException;

    /**
     * Code 12: the request, then the callbacks binder.
     */
    void signIn(SignInRequest signInRequest, SignInCallbacks signInCallbacks) throws RemoteException;

    /**
     * Code 9: the accessor binder first, then the session id as an int, then the boolean.
     */
    void saveAccountAccessor(IAccountAccessor iAccountAccessor, int sessionId, boolean saveDefaultAccount) throws RemoteException;

    /**
     * Code 7: the session id as a raw int.
     */
    void setSessionId(int sessionId) throws RemoteException;

    /**
     * Code 10: the request, then the callbacks binder.
     */
    void recordConsent(RecordConsentRequest recordConsentRequest, SignInCallbacks signInCallbacks) throws RemoteException;

    /**
     * Receiving side: subclasses implement the eleven service methods, and dispatchTransaction
     * invokes them after unpacking each call.
     */
    public static abstract class SignInServiceStub extends BinderStub implements SignInService {

        /**
         * Sending side. Every method below obtains a parcel, writes its arguments in the order the
         * stub reads them, and transacts with that method's code. Changing a code or a write order
         * here without changing the matching case in dispatchTransaction breaks the call.
         */
        public static final class SignInServiceProxy extends BinderProxy implements SignInService {
            SignInServiceProxy(IBinder remote) {
                super(remote, "com.google.android.gms.signin.internal.ISignInService");
            }

            @Override
            public final void requestAuthAccount(AuthAccountRequest request, SignInCallbacks callbacks) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, request);
                // The callbacks travel as a binder, so the receiving side can call methods on
                // them.
                ParcelUtil.writeStrongInterface(obtainAndWriteInterfaceToken, callbacks);
                transact(2, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void setAutoSignIn(boolean z) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeBoolean(obtainAndWriteInterfaceToken, z);
                transact(4, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void saveDefaultAccount(int sessionId, Account account, SignInCallbacks callbacks) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                // The raw int goes first because the stub's data.readInt() for code 8 runs before
                // the Account is read.
                obtainAndWriteInterfaceToken.writeInt(sessionId);
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, account);
                ParcelUtil.writeStrongInterface(obtainAndWriteInterfaceToken, callbacks);
                transact(8, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void resolveAccount(ResolveAccountRequest request, IResolveAccountCallbacks callbacks) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, request);
                ParcelUtil.writeStrongInterface(obtainAndWriteInterfaceToken, callbacks);
                transact(5, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void clearDefaultAccount(SignInCallbacks callbacks) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeStrongInterface(obtainAndWriteInterfaceToken, callbacks);
                transact(11, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void setDebugMode(boolean z) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeBoolean(obtainAndWriteInterfaceToken, z);
                transact(13, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void deliverServerAuthResult(CheckServerAuthResult checkServerAuthResult) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, checkServerAuthResult);
                transact(3, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void signIn(SignInRequest signInRequest, SignInCallbacks signInCallbacks) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, signInRequest);
                ParcelUtil.writeStrongInterface(obtainAndWriteInterfaceToken, signInCallbacks);
                transact(12, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void saveAccountAccessor(IAccountAccessor accessor, int sessionId, boolean saveDefaultAccount) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                // The accessor binder precedes the int and the boolean, matching the argument
                // order in the stub's case 9.
                ParcelUtil.writeStrongInterface(obtainAndWriteInterfaceToken, accessor);
                obtainAndWriteInterfaceToken.writeInt(sessionId);
                ParcelUtil.writeBoolean(obtainAndWriteInterfaceToken, saveDefaultAccount);
                transact(9, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void setSessionId(int sessionId) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                obtainAndWriteInterfaceToken.writeInt(sessionId);
                transact(7, obtainAndWriteInterfaceToken);
            }

            @Override
            public final void recordConsent(RecordConsentRequest request, SignInCallbacks callbacks) throws RemoteException {
                Parcel obtainAndWriteInterfaceToken = obtainParcel();
                ParcelUtil.writeParcelable(obtainAndWriteInterfaceToken, request);
                ParcelUtil.writeStrongInterface(obtainAndWriteInterfaceToken, callbacks);
                transact(10, obtainAndWriteInterfaceToken);
            }
        }

        public SignInServiceStub() {
            // Must equal the descriptor given to SignInServiceProxy so that both ends name the
            // same interface.
            super("com.google.android.gms.signin.internal.ISignInService");
        }

        @Override
        public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Used only by case 5, which builds it from the incoming binder.
            IResolveAccountCallbacks resolveAccountCallbacksProxy;
            switch (code) {
                case 2:
                    // Arguments are evaluated left to right, so the request is read before the
                    // callbacks binder, in the order the proxy wrote them.
                    requestAuthAccount(ParcelUtil.readParcelable(data, AuthAccountRequest.CREATOR), SignInCallbacks.SignInCallbacksStub.asInterface(data.readStrongBinder()));
                    break;
                case 3:
                    deliverServerAuthResult(ParcelUtil.readParcelable(data, CheckServerAuthResult.CREATOR));
                    break;
                case 4:
                    setAutoSignIn(ParcelUtil.readBoolean(data));
                    break;
                case 5:
                    ResolveAccountRequest resolveAccountRequest = ParcelUtil.readParcelable(data, ResolveAccountRequest.CREATOR);
                    IBinder readStrongBinder = data.readStrongBinder();
                    // A null binder yields a null callbacks object rather than a proxy.
                    if (readStrongBinder == null) {
                        resolveAccountCallbacksProxy = null;
                    } else {
                        // If the object is in this process and already implements
                        // IResolveAccountCallbacks, it is used directly; otherwise the binder is
                        // wrapped in IResolveAccountCallbacks.Stub.Proxy so that calls go across
                        // it.
                        IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.common.internal.IResolveAccountCallbacks");
                        resolveAccountCallbacksProxy = queryLocalInterface instanceof IResolveAccountCallbacks ? (IResolveAccountCallbacks) queryLocalInterface : new IResolveAccountCallbacks.Stub.Proxy(readStrongBinder);
                    }
                    resolveAccount(resolveAccountRequest, resolveAccountCallbacksProxy);
                    break;
                case 7:
                    setSessionId(data.readInt());
                    break;
                case 8:
                    // Reads the int, then the Account, then the callbacks binder, relying on
                    // left-to-right argument evaluation to follow the proxy's write order.
                    saveDefaultAccount(data.readInt(), ParcelUtil.readParcelable(data, Account.CREATOR), SignInCallbacks.SignInCallbacksStub.asInterface(data.readStrongBinder()));
                    break;
                case 9:
                    // Binder first, then int, then boolean; reordering these reads would misparse
                    // the parcel.
                    saveAccountAccessor(IAccountAccessor.Stub.asInterface(data.readStrongBinder()), data.readInt(), ParcelUtil.readBoolean(data));
                    break;
                case 10:
                    recordConsent(ParcelUtil.readParcelable(data, RecordConsentRequest.CREATOR), SignInCallbacks.SignInCallbacksStub.asInterface(data.readStrongBinder()));
                    break;
                case 11:
                    clearDefaultAccount(SignInCallbacks.SignInCallbacksStub.asInterface(data.readStrongBinder()));
                    break;
                case 12:
                    signIn(ParcelUtil.readParcelable(data, SignInRequest.CREATOR), SignInCallbacks.SignInCallbacksStub.asInterface(data.readStrongBinder()));
                    break;
                case 13:
                    setDebugMode(ParcelUtil.readBoolean(data));
                    break;
                // Codes with no case are reported as unhandled, and no reply is written for them.
                default:
                    return false;
            }
            // Reached only when the called method returns normally.
            reply.writeNoException();
            return true;
        }
    }
}
