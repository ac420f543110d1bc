/*
 * Declares the one call that fetches a Status asynchronously through an ApiClient.
 */
package app.core;

import com.google.android.gms.common.api.Status;

public interface AccountStatusApi {
    PendingResult<Status> fetchStatus(ApiClient apiClient);
}
