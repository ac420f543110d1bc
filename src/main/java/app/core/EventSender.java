/*
 * A two-method string store that the upstream pipeline reads and writes its persisted state
 * through.
 */
package app.core;

/**
 * Key/value storage of the upstream pipeline: its queued events and requests survive restarts
 * through it.
 */
interface EventSender {
    void putString(String key, String value);

    String getString(String key, String defaultValue);
}
