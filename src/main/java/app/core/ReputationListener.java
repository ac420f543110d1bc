/*
 * Declares the Result view through which each queued request is handed back with its URL, result
 * and error codes and grouping key.
 */
package app.core;

/**
 * Owner of a queued reputation request; the request itself is handed back as a Result.
 */
public interface ReputationListener
{
  /**
   * Reputation answer for one URL: the result code (1 while none is set), the service's error
   * code (0 for none) and the key the request was grouped under.
   */
  public static interface Result
  {
    public String getUrl();

    public int getResult();

    public int getErrorCode();

    public RequestKey getKey();
  }
}
