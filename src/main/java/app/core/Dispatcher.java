/*
 * Contract for passing a CrashReport on, returning a boolean result.
 */
package app.core;

public interface Dispatcher {
  boolean dispatch(CrashReport event);
}
