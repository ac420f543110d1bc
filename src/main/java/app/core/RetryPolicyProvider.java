/*
 * Supplies the retry policy; AsyncHttpTransport asks for one at the start of each post.
 */
package app.core;

public interface RetryPolicyProvider {
    HttpRetryPolicy getRetryPolicy();
}
