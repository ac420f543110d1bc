/*
 * Lists thirteen message kinds. None has an explicit value, so each ordinal follows the order of
 * declaration.
 */
package app.core;

public enum MessageType
{
  mmtActivate,
  mmtLongKeyActivate,
  mmtUpdate,
  mmtUpdateGetCCRCredentials,
  mmtActivateKeyAccept,
  mmtUpdateKeyAccept,
  mmtSoftwareDownload,
  mmtPromotionMessage,
  mmtAntitheftResponseMessage,
  mmtRemoteSettingsDownload,
  mmtRemoteSettingsResponse,
  mmtSendGoogleCloudClientId,
  mmtAntitheftReset;
}
