/*
 * Client whose service descriptor, start action and interface object all come from the
 * ServiceApi.ServiceHandle in the public callbacks field, which must be set before any of those
 * methods run.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public final class GmsServiceClient<T extends IInterface> extends AbstractGmsClient<T> {
    public ServiceApi.ServiceHandle<T> callbacks;

    @Override
    public final int getServiceVersion() {
        return super.getServiceVersion();
    }

    public final ServiceApi.ServiceHandle<T> getCallbacks() {
        return this.callbacks;
    }

    @Override
    protected final String getServiceDescriptor() {
        return this.callbacks.getDescriptor();
    }

    @Override
    protected final String getStartServiceAction() {
        return this.callbacks.getStartAction();
    }

    @Override
    protected final T createServiceInterface(IBinder iBinder) {
        return this.callbacks.createInterface();
    }

    @Override
    protected final void onSetState(int i, T t) {
    }

    protected GmsServiceClient() {
        super(null, null, 0, null, null, null);
    }
}
