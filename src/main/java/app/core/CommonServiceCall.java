package app.core;

/**
 * Base for calls routed to the Common.API client.
 */
abstract class CommonServiceCall<R extends Result> extends
        ApiOperations.TypedOperation<R, CommonServiceClient> {

    public CommonServiceCall(ApiClient apiClient) {
        super(NrsRulesEvaluator.API, apiClient);
    }
}
