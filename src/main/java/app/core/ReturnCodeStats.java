package app.core;

/**
 * Summarized information about HTTP response codes.
 */
public final class ReturnCodeStats {
    /**
     * 100, continue.
     */
    long code100;
    /**
     * 200, OK.
     */
    long code200;
    /**
     * 202, accepted.
     */
    long code202;
    /**
     * 204, no content.
     */
    long code204;
    /**
     * 399.
     */
    long code399;
    /**
     * 400, bad request.
     */
    long code400;
    /**
     * 401, unauthorized.
     */
    long code401;
    /**
     * 408, request timeout.
     */
    long code408;
    /**
     * 413, request too large.
     */
    long code413;
    /**
     * 429, too many requests.
     */
    long code429;
    /**
     * 503, service unavailable.
     */
    long code503;
    /**
     * Other 5xx codes.
     */
    long code5xx;
    /**
     * Codes not counted by the other fields.
     */
    long codeUnknown;
}
