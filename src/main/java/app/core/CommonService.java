/*
 * Defines a binder service with one call, registerCallbacks. It is sent as transaction 1, with the
 * callback object written as a strong binder. The stub side turns the incoming binder back into a
 * CommonCallbacks before it dispatches to its own registerCallbacks.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface CommonService extends IInterface {

    public abstract static class CommonServiceStub extends BinderStub implements CommonService {

        public static final class CommonServiceProxy extends BinderProxy implements CommonService {
            CommonServiceProxy(IBinder binder) {
                super(binder, "com.google.android.gms.common.internal.service.ICommonService");
            }

            @Override
            public final void registerCallbacks(CommonCallbacks commonCallbacks) {
                Parcel data = obtainParcel();
                ParcelUtil.writeStrongInterface(data, commonCallbacks);
                // Unlike onStatus in CommonCallbacks, this call uses transact rather than
                // transactOneWay.
                transact(1, data);
            }
        }

        public CommonServiceStub() {
            super("com.google.android.gms.common.internal.service.ICommonService");
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1) {
                return false;
            }
            IBinder binder = data.readStrongBinder();
            CommonCallbacks callbacks;
            // A null binder in the parcel is passed on as null callbacks.
            if (binder == null) {
                callbacks = null;
            } else {
                // If the callback lives in this process, queryLocalInterface returns the object
                // itself and it is called directly. Otherwise calls go through a proxy over the
                // binder.
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonCallbacks");
                callbacks = localInterface instanceof CommonCallbacks ? (CommonCallbacks) localInterface
                        : new CommonCallbacks.CommonCallbacksStub.CommonCallbacksProxy(binder);
            }
            registerCallbacks(callbacks);
            return true;
        }
    }

    void registerCallbacks(CommonCallbacks commonCallbacks);
}
