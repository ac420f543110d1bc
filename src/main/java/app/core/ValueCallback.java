/*
 * A single-method callback whose value type T is chosen by the declaring listener.
 */
package app.core;

/**
 * Listener that a store calls with the key of each changed value.
 */
public interface ValueCallback<T>
{
    void onValue(T value);
}
