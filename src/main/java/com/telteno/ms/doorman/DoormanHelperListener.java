/*
 * Callback for DoormanHelper refreshes, invoked on the refresh worker thread.
 */
package com.telteno.ms.doorman;

/**
 * Told each time the doorman has handed out the app's service addresses.
 */
public interface DoormanHelperListener {
  void onServicesUpdated(DoormanServicesJSON doormanServicesJSON);
}
