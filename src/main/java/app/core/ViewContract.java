/*
 * Adds start, stop, page loading and a SessionEvent listener to Contract.
 */
package app.core;

interface ViewContract extends Contract {
  void start();

  void stop();

  void loadPage(StorageSettings page, String contentType);

  void setListener(SessionEvent.Listener listener);
}
