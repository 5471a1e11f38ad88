/*
 * Callback with one method that takes a single text message.
 */
package app.scan;

public interface Callback {
  void onMessage(String message);
}
