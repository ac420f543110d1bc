/*
 * A single-method callback that receives a result of type T.
 */
package app.core;

public interface Callback<T> {
  void onResult(T result);
}
