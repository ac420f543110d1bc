/*
 * Static listener registry guarded by the class lock; reset refreshes every registered listener.
 */
package app.core;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the objects that refresh their session-bound data (e.g. the tracking endpoint) when the
 * user's session changes.
 */
public final class SessionHelper {
    private static final List<Listener> listeners = new LinkedList<>();

    public interface Listener {
        void refresh();
    }

    private SessionHelper() {
    }

    public static synchronized void addListener(Listener listener) {
        // Duplicates by equals are skipped, so each listener is refreshed once per reset.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The session was refused by a server (401/403): every listener fetches its session data
     * again.
     */
    public static void reset() {
        List<Listener> current;
        synchronized (SessionHelper.class) {
            // Iterating a copy outside the lock lets other threads register meanwhile and keeps a
            // listener that registers another during refresh from disturbing the loop; the new one
            // waits for the next reset.
            current = new LinkedList<>(listeners);
        }
        for (Listener listener : current) {
            listener.refresh();
        }
    }
}
