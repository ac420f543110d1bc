/*
 * Base for service clients that take their account and scopes from a ClientConfig and pass
 * everything else to BaseServiceClient. The main constructor adapts the ApiClient connection
 * callbacks and failure listener into BaseServiceClient listener types, then fixes the account and
 * scope set once. After that, getAccount and getScopes only return those stored values. The
 * shorter constructor supplies the shared connection supervisor and dialogs instances and rejects
 * null callbacks or a null listener through ArgChecks. Subclasses shape the scope set by
 * overriding validateScopes, which runs during construction.
 */
package app.core;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

public abstract class AbstractGmsClient<T extends IInterface> extends BaseServiceClient<T> implements ServiceApi.Client, ClientEventManager.EventState {
    private final Account account;
    private final ClientConfig clientSettings;
    private final Set<Scope> scopes;

    protected AbstractGmsClient(Context context, Looper looper, ServiceConnectionSupervisor supervisor, PlayServicesDialogs playServicesDialogs, int i, ClientConfig clientSettings, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.ConnectionFailedListener connectionFailedListener) {
        // The listener wrappers come from static helpers because no instance method can run before
        // the super call.
        super(context, looper, supervisor, playServicesDialogs, i, wrapConnectionCallbacks(connectionCallbacks), wrapConnectionFailedListener(connectionFailedListener), clientSettings.getClientName());
        this.clientSettings = clientSettings;
        this.account = clientSettings.getAccount();
        // validateScopes runs inside this constructor, so a subclass override executes before that
        // subclass's own fields have been assigned.
        this.scopes = expandScopes(clientSettings.getScopes());
    }

    protected AbstractGmsClient(Context context, Looper looper, int i, ClientConfig clientSettings, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.ConnectionFailedListener connectionFailedListener) {
        this(context, looper, ServiceConnectionSupervisor.getInstance(context), PlayServicesDialogs.getInstance(), i, clientSettings, ArgChecks.checkNotNull(connectionCallbacks), ArgChecks.checkNotNull(connectionFailedListener));
    }

    /**
     * A null listener yields null, so the base class receives no failure listener; otherwise the
     * listener is wrapped in an adapter.
     */
    private static BaseServiceClient.FailureListener wrapConnectionFailedListener(ApiClient.ConnectionFailedListener connectionFailedListener) {
        if (connectionFailedListener == null) {
            return null;
        }
        return new FailureListenerAdapter(connectionFailedListener);
    }

    private static BaseServiceClient.ConnectionListener wrapConnectionCallbacks(ApiClient.ConnectionCallbacks connectionCallbacks) {
        if (connectionCallbacks == null) {
            return null;
        }
        return new ConnectionListenerAdapter(connectionCallbacks);
    }

    // Subclasses may narrow the requested scopes but never add new ones.
    private final Set<Scope> expandScopes(Set<Scope> set) {
        Set<Scope> validateScopes = validateScopes(set);
        for (Scope contains : validateScopes) {
            // Every scope the override returns must be in the requested set: for a request of {A,
            // B}, returning {A} passes and returning {A, C} throws.
            if (!set.contains(contains)) {
                throw new IllegalStateException("Expanding scopes is not permitted, use implied scopes instead");
            }
        }
        return validateScopes;
    }

    @Override
    public int getServiceVersion() {
        return super.getServiceVersion();
    }

    @Override
    public Feature[] getRequiredFeatures() {
        // No features are required unless a subclass overrides this.
        return new Feature[0];
    }

    @Override
    public final Account getAccount() {
        return this.account;
    }

    @Override
    protected final Set<Scope> getScopes() {
        return this.scopes;
    }

    /**
     * The default keeps the requested scopes unchanged; an override must return a subset of its
     * argument or construction fails.
     */
    protected Set<Scope> validateScopes(Set<Scope> set) {
        return set;
    }
}
