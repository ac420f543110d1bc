/*
 * Base for calls tied to the Common API. The static API pairs CommonServiceClientFactory, which
 * builds a CommonServiceClient, with CLIENT_KEY, and every instance is constructed against that
 * API.
 */
package app.core;

abstract class CommonServiceCall<R extends Result> extends
        ApiOperations.TypedOperation<R, CommonServiceClient> {
    private static final Api.ClientFactory<CommonServiceClient, Object> CLIENT_FACTORY = new CommonServiceClientFactory();
    public static final Api.ClientKey<CommonServiceClient> CLIENT_KEY = new Api.ClientKey<>();
    public static final Api<Object> API = new Api<>("Common.API", CLIENT_FACTORY, CLIENT_KEY);
    public static final AccountStatusApi API_IMPL = new AccountStatusApiImpl();

    public CommonServiceCall(ApiClient apiClient) {
        super(API, apiClient);
    }
}
