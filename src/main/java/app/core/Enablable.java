/*
 * Contract for anything that reports whether it is currently enabled.
 */
package app.core;

public interface Enablable {
  boolean isEnabled();
}
