/*
 * Holds a static array of two certificate validators, a release one followed by a debug one.
 */
package app.core;

final class ValidatorList {
  static final ProtoLite.BytesBase[] validators = {
      new ReleaseCertificate(ProtoLite.BytesBase.encode("")),
      new DebugCertificate(ProtoLite.BytesBase.encode(""))
  };
}
