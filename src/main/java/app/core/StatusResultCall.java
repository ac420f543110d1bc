/*
 * Common-API call whose result is the Status itself, because createResult returns the given status
 * unchanged.
 */
package app.core;

import com.google.android.gms.common.api.Status;

abstract class StatusResultCall extends CommonServiceCall {

    public StatusResultCall(ApiClient apiClient) {
        super(apiClient);
    }

    @Override
    public Result createResult(Status status) {
        return status;
    }
}
