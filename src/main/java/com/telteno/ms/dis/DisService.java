/*
 * Background job that uploads queued app-list data. onHandleWork merges PENDING_DATA and
 * SENDING_DATA under the store lock, hands the result to DisQueueHandover, then posts its JSON
 * through DisConnection. On failure it posts a delayed message 42 to its own Handler, and
 * handleMessage re-enqueues the same action. retryIndex walks retryDelays across failures and
 * resets on success or after the last delay.
 */
package com.telteno.ms.dis;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.telteno.ms.ccr.CcrManager;

import app.core.SecureConnectionFactory;
import app.core.UserAgentFilters;

public class DisService extends JobIntentService implements Handler.Callback {
    static final String ACTION_CHECKPENDING = "check_pending_requests";
    static void enqueue(Context context, Intent work) {
        // JobIntentService needs one fixed job id for all work of this class; 1003 is that id.
        enqueueWork(context, DisService.class, 1003, work);
    }

    /**
     * Delays in milliseconds: 10 min, 30 min twice, 1 h twice, 3 h twice, 6 h twice, 12 h twice,
     * 24 h twice; 13 entries.
     */
    private final int[] retryDelays = new int[]{600000,1800000,1800000,60 * 60000,60 * 60000,3 * 60 * 60000,3 * 60 * 60000,
            6 * 60 * 60000,6 * 60 * 60000,12 * 60 * 60000,12 * 60 * 60000,24 * 60 * 60000,24 * 60 * 60000};
    private int retryIndex = 0;
    private Handler handler = new Handler(this);

    @Override
    public final void onHandleWork(final Intent intent) {
        if (intent != null && ACTION_CHECKPENDING.equals(intent.getAction())){
            boolean anyItemsToSend = false;
            DisSettings st = DisSettings.getInstance();
            DisSettingItem pendingData;
            synchronized (st.getLock()) {
                // Items from an earlier unconfirmed send come first, with new pending items
                // appended, so a failed batch is resent together with newer changes.
                pendingData =
                        new DisSettingItem(st.getObject(DisSettings.Key.PENDING_DATA, DisSettingItem.class),
                                st.getObject(DisSettings.Key.SENDING_DATA, DisSettingItem.class));
                if (pendingData.isAnyItemsToSend()) {
                    anyItemsToSend = true;
                    st.putAll(new DisQueueHandover(this, pendingData));
                }
            }
            int responseCode = 0;
            if(anyItemsToSend){
                String disUrl = "https://upload.api.example/";
                if (TextUtils.isEmpty(disUrl)) {
                    anyItemsToSend = false;
                }
                else {
                    DisConnection connection = new DisConnection(
                            disUrl,
                            new CcrManager().getClient(),
                            SecureConnectionFactory.getInstance(),
                            UserAgentFilters.buildUserAgent(this));
                    responseCode = connection.postWithRetry("/dis/v1/topic/app-list-update/contentformat/client-v1",
                            pendingData.getDisJson(DisService.this));
                }
            }
            // Example: the first failure schedules 600000 ms and moves retryIndex to 1; once all
            // 13 delays are used, the next failure resets the index and schedules nothing.
            if (anyItemsToSend && 200 != responseCode) {
                if(retryIndex < retryDelays.length){
                    // Skips scheduling if a retry is already waiting, so failures never stack
                    // several timers.
                    if(!handler.hasMessages(42)){
                        handler.sendEmptyMessageDelayed(42, retryDelays[retryIndex++]);
                    }
                }
                else{
                    this.retryIndex = 0;
                    handler.removeMessages(42);
                }
            }
            else {
                if (anyItemsToSend) {
                    // After a 200 the sent batch is replaced by an empty item.
                    DisSettings.getInstance().putObject(DisSettings.Key.SENDING_DATA, new DisSettingItem(),
                            DisSettingItem.class);
                }
                this.retryIndex = 0;
                handler.removeMessages(42);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 42:
                result = true;
                Intent intent = new Intent(DisService.this, DisService.class);
                intent.setAction(DisService.ACTION_CHECKPENDING);
                // Goes through enqueue so the work is scheduled as a job.
                enqueue(getApplicationContext(), intent);
                break;
        }
        return result;
    }
}
