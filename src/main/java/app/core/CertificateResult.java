/*
 * Carries the outcome of a certificate check: success, or failure with a message and an optional
 * exception, which logIfFailed writes to the debug log. withPolicy builds a
 * PolicyCertificateResult from a certificate hash, a policy signature and two flags.
 */
package app.core;

import android.util.Log;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

@CheckReturnValue
class CertificateResult {
  /** A "success" CertificateResult. */
  private static final CertificateResult SUCCESS =
      new CertificateResult(true, null /* errorMessage*/, null /* cause */);

  final boolean success;
  /** Only set for failures. */
  private final String errorMessage;
  /** Only set for failures that carry an exception. */
  private final Throwable cause;

  CertificateResult(
      boolean success, @Nullable String errorMessage, @Nullable Throwable cause) {
    this.success = success;
    this.errorMessage = errorMessage;
    this.cause = cause;
  }

  static CertificateResult failureWithCause(String errorMessage, Throwable cause) {
    return new CertificateResult(false, errorMessage, cause);
  }

  static CertificateResult success() {
    // Every call returns the same shared object, so a success never carries a message or a cause.
    return SUCCESS;
  }

  static CertificateResult failure(String errorMessage) {
    return new CertificateResult(false, errorMessage, null);
  }

  static CertificateResult withPolicy(
      String certificateSha1,
      ProtoLite.BytesBase policySignature,
      boolean isProd,
      boolean isStrict) {
    return new PolicyCertificateResult(certificateSha1, policySignature, isProd, isStrict);
  }

  final void logIfFailed() {
    if (!success) {
      if (cause != null) {
        // The message comes from getErrorMessage rather than the field, so any subclass override
        // of it is what gets logged.
        Log.d("GoogleCertificatesRslt", getErrorMessage(), cause);
      } else {
        Log.d("GoogleCertificatesRslt", getErrorMessage());
      }
    }
  }

  /** Only meaningful if {@link #success} is false. */
  @Nullable
  String getErrorMessage() {
    return errorMessage;
  }
}
