/*
 * Immutable holder of session data: session, device and user ids, an app key and secret, and a
 * token, all fixed at construction.
 */
package app.core;

public final class SessionInfo {
  public final String sessionId;
  public final String deviceId;
  public final String userId;

  public final String appKey;
  public final String appSecret;

  public final String token;

  public SessionInfo(String sessionId, String deviceId, String userId,
                     String appKey, String appSecret, String token) {
    this.sessionId = sessionId;
    this.deviceId = deviceId;
    this.userId = userId;
    this.appKey = appKey;
    this.appSecret = appSecret;
    this.token = token;
  }
}
