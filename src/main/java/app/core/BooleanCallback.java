/*
 * Receives the boolean outcome of an operation.
 */
package app.core;

public interface BooleanCallback {
    void onResult(boolean result);
}
