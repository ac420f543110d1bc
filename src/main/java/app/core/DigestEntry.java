/*
 * Holds a label, a detail and a count, plus a static helper that looks up a MessageDigest by
 * algorithm name.
 */
package app.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestEntry {
  private String detail;
  public int count;
  public String label;

  public DigestEntry(String label, String detail, int count) {
    this.label = label;
    this.detail = detail;
    this.count = count;
  }

  public DigestEntry() {}

  public static MessageDigest getMessageDigest(String preferredAlgorithm) {
    // Asks for the algorithm up to twice and returns null when both lookups throw
    // NoSuchAlgorithmException, so callers must handle null.
    for (int i = 0; i < 2; ++i) {
      try {
        final MessageDigest digest = MessageDigest.getInstance(preferredAlgorithm);
        if (digest != null) {
          return digest;
        }
      } catch (NoSuchAlgorithmException ignored) {
      }
    }

    return null;
  }
}
