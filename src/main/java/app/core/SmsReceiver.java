/*
 * Broadcast receiver for the SMS retriever result that does nothing until callback is set; a
 * success status passes the message text on, and any other status, including a timeout or a
 * missing one, calls onError.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS retriever's broadcast and hands the message, or the timeout as an error, to the
 * callback.
 */
public final class SmsReceiver extends BroadcastReceiver {
	public SmsCallback callback;

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Broadcasts with another action, or arriving while callback is null, are dropped without
		// a call.
		if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && callback != null) {
			Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
			if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
				callback.onSmsReceived(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
			} else {
				callback.onError();
			}
		}
	}
}
