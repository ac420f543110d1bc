/*
 * Client that binds the common service through its start action and descriptor. It turns the bound
 * IBinder into the CommonService that CommonServiceOperation calls registerCallbacks on.
 */
package app.core;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class CommonServiceClient extends AbstractGmsClient {

    public CommonServiceClient(Context context, Looper callbackLooper, ClientSettings clientSettings, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.ConnectionFailedListener failedListener) {
        super(context, callbackLooper, 39, clientSettings, connectionCallbacks, failedListener);
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.service.START";
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.ICommonService";
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        CommonService service;
        // A null binder yields a null service.
        if (iBinder == null) {
            service = null;
        } else {
            // A binder from this process yields the local object directly. Any other binder is
            // wrapped in a proxy that marshals registerCallbacks into transaction 1.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
            service = queryLocalInterface instanceof CommonService ? (CommonService) queryLocalInterface
                    : new CommonService.CommonServiceStub.CommonServiceProxy(iBinder);
        }
        return service;
    }

    @Override
    public final int getServiceVersion() {
        return super.getServiceVersion();
    }
}
