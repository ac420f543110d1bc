/*
 * Receives an update request's outcome: text data or an error message.
 */
package app.core;

public interface UpdateCallback {

    void onDataReceived(String data);

    void onErrorReceived(String message);

}
