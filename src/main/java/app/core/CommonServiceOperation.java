/*
 * Status call that receives its connected CommonServiceClient and registers a StatusCallback
 * wrapping itself with the remote service. The service's onStatus reply then completes this call.
 */
package app.core;

final class CommonServiceOperation extends StatusResultCall {
    CommonServiceOperation(AccountStatusApiImpl owner, ApiClient client) {
        super(client);
    }

    @Override
    public final void doExecute(Api.ClientHolder arg) {
        CommonServiceClient commonServiceClient = (CommonServiceClient) arg;
        ((CommonService) commonServiceClient.getService())
                .registerCallbacks(new AccountStatusApiImpl.StatusCallback(this));
    }
}
