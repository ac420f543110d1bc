/*
 * Holds one cached reputation verdict as three immutable values. Nothing here checks the action
 * range or compares expiresAt with the clock.
 */
package app.core;

/**
 * A URL reputation verdict as cached: the URL hash it is stored under, the action (0 unknown,
 * 1 show, 2 block, 3 stop) and the time it expires at in milliseconds, 0 when it has no ttl.
 */
public final class NrsEntry {
    public final String key;
    public final int action;
    public final long expiresAt;

    public NrsEntry(String key, int action, long expiresAt) {
        this.key = key;
        this.action = action;
        this.expiresAt = expiresAt;
    }
}
