package com.telteno.ms.reputation.orsp;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.spapi.SpApiService;

import app.core.OrspService;

/***
 * This is wrapper class, which hides actual service used.
 */
class OrspCaller implements IOrspAdapter {

    private final OrspService service;

    /**
     * Wraps {@link android.os.IBinder} with {@link IOrspAdapter}.
     *
     * @param className Expected class name of the binder.
     * @param service   Actual binder.
     * @return Wrapped binder or <code>null</code> if binder is not expected.
     */
    static IOrspAdapter wrapService(ComponentName className, IBinder service) {
        final String name = className.getClassName();
        // Only a binder whose component class is the SpApiService class is wrapped; any other
        // component yields null, which the connector treats as a reason to unbind.
        if ((name != null) && name.equals(SpApiService.class.getName())) {
            return new OrspCaller(OrspService.Stub.asInterface(service));
        } else {
            return null;
        }
    }

    private OrspCaller(OrspService service) {
        this.service = service;
    }

    @Override
    public final void releaseHandle(long handle) throws RemoteException {
        // Releasing a handle maps to setDeadline on the remote service.
        service.setDeadline(handle);
    }

    @Override
    public final long lookupHandle(String token) throws RemoteException {
        // The token is sent unchanged and the remote value is returned as the handle.
        return service.queryValue(token);
    }

    @Override
    public final int queryNrs(long handle, String url, OrspCallback callback) throws RemoteException {
        // Value 5000 is passed unchanged to submitRequest as its third argument.
        final int no_rd = 5000;
        final boolean domain_match_disabled = false;
        // A new response stub is created for every request, so each request answers its own
        // callback instance.
        return service.submitRequest(handle, url, no_rd, domain_match_disabled, callback.new LightOrspResponseCallback());
    }
}
