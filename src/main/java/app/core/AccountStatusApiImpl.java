/*
 * fetchStatus enqueues a CommonServiceOperation on the client. When that operation runs, it
 * registers a StatusCallback that wraps the operation itself. The remote onStatus code then
 * becomes the operation's Status result.
 */
package app.core;

import com.google.android.gms.common.api.Status;

public final class AccountStatusApiImpl implements AccountStatusApi {

    static final class StatusCallback extends EmptyCommonCallbacks {

        private final ApiOperations.ResultHolder<Status> callback;

        public StatusCallback(ApiOperations.ResultHolder<Status> callback) {
            this.callback = callback;
        }

        @Override
        public final void onStatus(int statusCode) {
            callback.setResult(new Status(statusCode));
        }
    }

    @Override
    public final PendingResult<Status> fetchStatus(ApiClient apiClient) {
        return apiClient.enqueue(new CommonServiceOperation(this, apiClient));
    }
}
