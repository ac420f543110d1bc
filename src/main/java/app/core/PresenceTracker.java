/*
 * Process-wide singleton with one synchronized flag: setPending after a remote-reset lock,
 * isPending to check it, clearPending once the user unlocks. It lives only in memory, so each new
 * process starts with false.
 */
package app.core;

/**
 * Remembers that a remote reset locked the anti-theft settings and waits for the user to unlock
 * the screen.
 */
public final class PresenceTracker {
	private static final PresenceTracker INSTANCE = new PresenceTracker();
	private boolean pending;

	private PresenceTracker() {
	}

	public static PresenceTracker getInstance() {
		return INSTANCE;
	}

	public synchronized boolean isPending() {
		return this.pending;
	}

	public synchronized void setPending() {
		this.pending = true;
	}

	public synchronized void clearPending() {
		this.pending = false;
	}
}
