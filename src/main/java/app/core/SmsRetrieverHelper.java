/*
 * Registers an SmsReceiver for Play services SMS-retrieved broadcasts, once per helper, and only
 * for senders holding the services' send permission. It hands the receiver the callback and then
 * asks the SMS Retriever client to start. A failure to start is reported through the callback's
 * onError; success needs no action here.
 */
package app.core;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class SmsRetrieverHelper implements OnFailureListener {

	public final Context context;
	public SmsReceiver receiver;
	private SmsCallback callback;

	public SmsRetrieverHelper(Context pContext, SmsCallback pCallback) {
		context = pContext;
		callback = pCallback;
	}

	public final void startSmsRetriever() {
		// Later calls reuse the registered receiver but start the retriever again.
		if (receiver == null) {
			receiver = new SmsReceiver();
			receiver.callback = callback;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
			context.registerReceiver(receiver, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
		}
		SmsRetrieverClient cli = SmsRetriever.getClient(context);
        Task<Void> task = cli.startSmsRetriever();
		task.addOnSuccessListener(new OnSuccessListener<Void>(){
			@Override
			public void onSuccess(Void aVoid) {
			}
		});
		task.addOnFailureListener(this);
    }
	
	@Override
	public final void onFailure(Exception pE) {
		callback.onError();
	}

}
