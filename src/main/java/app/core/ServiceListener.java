/*
 * Callback for the doorman reply; null means failure, so implementers must check for it.
 */
package app.core;

/**
 * Receives the services JSON that the doorman returned, or null when the request failed.
 */
public interface ServiceListener {
    void onServicesUpdated(String json);
}
