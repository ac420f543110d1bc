package app.core;

/**
 * Receives the outcome of an SMS retrieval: started, failed, or a received string.
 */
public interface SmsCallback {
	void onStarted();
	void onError();
    void onSmsReceived(String pCodeStr);
}
