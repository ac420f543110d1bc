/*
 * Relays update events from the UpdateManager singleton to registered ProgressListeners on the
 * main thread, and posts update requests to that manager's worker handler. The main-looper handler
 * stays registered with UpdateManager while at least one listener exists and is unregistered when
 * the last one leaves. Each incoming message code maps to one listener method. Every dispatch
 * records its position in iterationItem, so a listener may remove itself or others from inside its
 * callback. A separate owner slot lets one caller at a time claim the client through acquireOwner
 * and releaseOwner.
 */
package com.telteno.ms.updater;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Iterator;

import app.core.DialogRequest;
import app.core.ProgressListener;
import app.core.UpdateInfo;
import app.core.UpdateManager;

public final class UpdaterManagerClient implements Handler.Callback {
    /**
     * Created eagerly, while its handler is filled in by getInstance.
     */
    private static final UpdaterManagerClient instance = new UpdaterManagerClient();
    private final HashSet<ProgressListener> clients = new HashSet<ProgressListener>();
    /**
     * Shared dispatch cursor, meaningful only while handleMessage is looping and reset to null
     * after each dispatch.
     */
    private final IterationItem<ProgressListener> iterationItem = new IterationItem<ProgressListener>();
    private Object owner;
    private Handler handler;

    /**
     * The constructor is private, so every caller comes through here and handler is set before
     * addListener can register it. Locking the instance stops two first callers from creating two
     * handlers.
     */
    public static final UpdaterManagerClient getInstance() {
        synchronized (instance) {
            if (instance.handler == null) {
                // Bound to the main looper, so handleMessage and all listener callbacks run on the
                // UI thread whichever thread asked first.
                instance.handler = new Handler(Looper.getMainLooper(), instance);
            }
        }
        return instance;
    }

    private UpdaterManagerClient() {
    }

    /**
     * Registers the handler only for the first listener. HashSet ignores a duplicate add, so a
     * listener added twice needs just one removal. Returns UpdateManager's state as read at
     * registration.
     */
    public final synchronized int addListener(ProgressListener listener) {
        if (this.clients.size() == 0) {
            UpdateManager.getInstance().registerHandler(this.handler);
        }
        this.clients.add(listener);

        return UpdateManager.getInstance().state;
    }

    public final synchronized void removeListener(ProgressListener listener) {
        // A listener removing itself during dispatch is also dropped through the active iterator;
        // dispatch walks a copy of the set and skips listeners that are no longer registered.
        if (this.iterationItem.current == listener) {
            if (this.iterationItem.iterator != null) {
                this.iterationItem.iterator.remove();
                this.iterationItem.iterator = null;
            }
            this.iterationItem.current = null;
            this.clients.remove(listener);
        } else {
            this.clients.remove(listener);
        }

        // Unregisters whenever the set ends up empty, even if the given listener was never
        // present.
        if ( clients.size() == 0) {
        	UpdateManager.getInstance().unregisterHandler( handler );
        }
    }

    /**
     * Grants the slot when it is free or already held by the same claimer, and the assignment then
     * always yields true. Example: A claims and gets true, B then gets false, and after
     * releaseOwner(A) B gets true.
     */
    public final synchronized boolean acquireOwner(Object claimer) {
        if (this.owner == null || claimer == this.owner) {
            return (this.owner = claimer) == claimer;
        } else {
            return false;
        }
    }

    /**
     * Only the holder can release, and a call from anyone else leaves the owner unchanged.
     */
    public final synchronized void releaseOwner(Object claimer) {
        if (this.owner == claimer) {
            this.owner = null;
        }
    }

    /**
     * The request methods only queue a message with their code on UpdateManager's worker handler
     * and return at once.
     */
    public static void requestUpdateCheck() {
    	UpdateManager updm = UpdateManager.getInstance();

		Message msg = updm.workerHandler.obtainMessage(502);
		updm.workerHandler.sendMessage(msg);
    }

    public static void requestUpdate(String serverPath, boolean performInstallation) {
    	UpdateManager updm = UpdateManager.getInstance();

		Message msg = updm.workerHandler.obtainMessage(503);
		// The path travels as the message object and the install choice as arg1, 1 for true and 0
		// for false.
		msg.obj = serverPath;
		msg.arg1 = (performInstallation ? 1 : 0);
		updm.workerHandler.sendMessage(msg);
     }

    public static void requestPromotionDownload() {
    	UpdateManager updm = UpdateManager.getInstance();

		Message msg = updm.workerHandler.obtainMessage(505);
		updm.workerHandler.sendMessage(msg);
    }

    public static void requestUpdateDownload() {
    	UpdateManager updm = UpdateManager.getInstance();

		Message msg = updm.workerHandler.obtainMessage(506);
		updm.workerHandler.sendMessage(msg);
    }

    @Override
    public final synchronized boolean handleMessage(Message msg) {
        Iterator<ProgressListener> it;
        // Every case has the same shape and differs only in the callback: 502 goes to onStatus,
        // 505 to onProgress, 506 to onError, 507 to onDetection and 503 to onFileResult.
        switch (msg.what) {
            case 502:
                // Keeping the iterator and the current element lets removeListener see which
                // listener is being served. Listeners added during the callbacks are missing from
                // the copy and miss this message.
                it = new HashSet<ProgressListener>(this.clients).iterator();
                while (it.hasNext()) {
                    this.iterationItem.iterator = it;
                    this.iterationItem.current = it.next();
                    if (this.clients.contains(this.iterationItem.current)) {
                        this.iterationItem.current.onStatus(msg.arg1);
                    }
                }
                this.iterationItem.current = null;
                this.iterationItem.iterator = null;
                break;

            case 505:
                it = new HashSet<ProgressListener>(this.clients).iterator();
                while (it.hasNext()) {
                    this.iterationItem.iterator = it;
                    this.iterationItem.current = it.next();
                    if (this.clients.contains(this.iterationItem.current)) {
                        this.iterationItem.current.onProgress(msg.arg1);
                    }
                }
                this.iterationItem.current = null;
                this.iterationItem.iterator = null;
                break;

            case 506:
                it = new HashSet<ProgressListener>(this.clients).iterator();
                while (it.hasNext()) {
                    this.iterationItem.iterator = it;
                    this.iterationItem.current = it.next();
                    if (this.clients.contains(this.iterationItem.current)) {
                        this.iterationItem.current.onError(msg.arg1);
                    }
                }
                this.iterationItem.current = null;
                this.iterationItem.iterator = null;
                break;

            case 507:
                it = new HashSet<ProgressListener>(this.clients).iterator();
                while (it.hasNext()) {
                    this.iterationItem.iterator = it;
                    this.iterationItem.current = it.next();
                    if (this.clients.contains(this.iterationItem.current)) {
                        // msg.obj must be a DialogRequest, or the cast throws ClassCastException.
                        this.iterationItem.current.onDetection((DialogRequest) msg.obj);
                    }
                }
                this.iterationItem.current = null;
                this.iterationItem.iterator = null;
                break;

            case 503:
                it = new HashSet<ProgressListener>(this.clients).iterator();
                while (it.hasNext()) {
                    this.iterationItem.iterator = it;
                    this.iterationItem.current = it.next();
                    if (this.clients.contains(this.iterationItem.current)) {
                        // arg1 goes as the response code and msg.obj must be a FileInfo, or the
                        // cast throws.
                        this.iterationItem.current.onFileResult(msg.arg1, (UpdateInfo.FileInfo) msg.obj);
                    }
                }
                this.iterationItem.current = null;
                this.iterationItem.iterator = null;
                break;

            default:
                // Returning false for unknown codes lets the Handler fall back to its own
                // handleMessage.
                return false;
        }
        return true;
    }

    /**
     * Holds the running iterator and element for the enclosing client. Being an inner class with a
     * private constructor, it is created only by that client.
     */
    class IterationItem<E> {
        private UpdaterManagerClient owner;
        Iterator<E> iterator;
        E current;

        private IterationItem() {
            this.owner = UpdaterManagerClient.this;
        }
    }
}
