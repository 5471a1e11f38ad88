/*
 * Contract for tracking sinks: numbered events with positional values, plus an enable switch.
 */
package com.telteno.ms.tracking;

public interface ITrackingHelper {

  void trackEvent(int event, Object... values);

  void setTrackingEnabled(boolean enabled);

}
