/*
 * Shares one service binding for a single ServiceKey among many ServiceConnections. bind starts
 * the binding and posts a delayed handler message keyed by that key. The system's connect and
 * disconnect callbacks cancel that message, cache the binder and component name, and pass the
 * event to every registered connection under the owner's lock. The owner supplies the lock,
 * handler, connector, context and delay.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class ServiceConnectionHolder implements ServiceConnection {
    private final Set<ServiceConnection> connections;
    private final ServiceKeys.ServiceKey key;
    private boolean bound;
    private final ServiceConnectionManager owner;
    private ComponentName componentName;
    /**
     * state starts at 2. It becomes 3 while bind is in progress and 1 once connected, and returns
     * to 2 on disconnect, failed bind or unbind.
     */
    private int state;
    private IBinder binder;

    public ServiceConnectionHolder(ServiceConnectionManager owner, ServiceKeys.ServiceKey key) {
        this.owner = owner;
        this.key = key;
        this.connections = new HashSet<>();
        this.state = 2;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        synchronized (this.owner.lock) {
            // Removing message 1 for this key keeps the delayed message posted by bind from
            // reaching the handler once a connection has arrived.
            this.owner.handler.removeMessages(1, this.key);
            this.binder = binder;
            this.componentName = componentName;
            Iterator<ServiceConnection> iterator = this.connections.iterator();

            while (iterator.hasNext()) {
                ServiceConnection connection = iterator.next();
                connection.onServiceConnected(componentName, binder);
            }
            this.state = 1;
            return;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (this.owner.lock) {
            this.owner.handler.removeMessages(1, this.key);
            // bound is left unchanged here, so isBound stays true after a disconnect until unbind
            // runs.
            this.binder = null;
            this.componentName = componentName;
            Iterator<ServiceConnection> iterator = this.connections.iterator();

            while (iterator.hasNext()) {
                ServiceConnection connection = iterator.next();
                connection.onServiceDisconnected(componentName);
            }
            this.state = 2;
            return;
        }
    }

    public final IBinder getBinder() {
        return this.binder;
    }

    public final void addConnection(ServiceConnection conn, String callerName) {
        // The connection is registered with the connector before it joins the set. Because
        // connections is a Set, adding the same one twice keeps a single entry. No cached binder
        // is delivered to the new connection here.
        this.owner.connector.registerConnection(this.owner.context, conn, callerName, this.key.getBindConfig(this.owner.context));

        this.connections.add(conn);
    }

    public final int getState() {
        return this.state;
    }

    public final void bind(String callerName) {
        this.state = 3;

        this.bound = this.owner.connector.bindService(this.owner.context, callerName, this.key.getBindConfig(this.owner
                .context), this, this.key.getFlags());
        if (this.bound) {
            Message message = this.owner.handler.obtainMessage(1, this.key);
            this.owner.handler.sendMessageDelayed(message, this.owner.timeoutMs);
        } else {
            this.state = 2;
            // After a failed bind the holder unbinds itself. An IllegalArgumentException from that
            // call is swallowed, so the holder simply stays at state 2.
            try {
                this.owner.connector.unbindService(this.owner.context, this);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final void unbind(String callerName) {
        this.owner.handler.removeMessages(1, this.key);
        this.owner.connector.unbindService(this.owner.context, this);
        this.bound = false;
        this.state = 2;
    }

    public final void removeConnection(ServiceConnection conn, String callerName) {
        this.owner.connector.unregisterConnection(this.owner.context, conn);
        this.connections.remove(conn);
    }

    public final boolean hasNoConnections() {
        return this.connections.isEmpty();
    }

    public final boolean isBound() {
        return this.bound;
    }

    public final boolean containsConnection(ServiceConnection conn) {
        return this.connections.contains(conn);
    }
}
