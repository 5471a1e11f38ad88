/*
 * Tracks one reputation lookup and receives its result as an OrspCallback. onReputationReceived
 * turns the reply flags into a result code through OrspRuleHelper. When that code is 0, it keeps
 * the reply mode and, under the conditions below, the names of categories scored 100. It then
 * reports the finished request to the listener. The copy constructor starts a new lookup with the
 * same listener, callback and query but fresh result state.
 */
package com.telteno.ms.reputation;

import com.telteno.ms.reputation.orsp.OrspCallback;
import com.telteno.ms.reputation.orsp.OrspConnector;

import java.util.HashSet;

/**
 * An object for storing cache ORSP lookup request.
 */

public class OrspRequest extends OrspCallback {

  /**
   * The flag is volatile so that a cancellation written on one thread is seen by the thread that
   * delivers the reply.
   */
  volatile boolean cancelled = false;

  int result;
  final String query;
  int mode;
  String message;
  final IRequestCallback callback;

  HashSet<String> selectedCategories;
  private final RequestListener listener;

  OrspRequest(RequestListener listener,
              final IRequestCallback callback,
              final String query) {
    this.listener = listener;
    this.callback = callback;
    this.query = query;
    this.result = 0;
    // The mode stays -1 unless a reply with result code 0 arrives.
    this.mode = -1;
    this.message = null;
  }

  /**
   * The copy resets result, mode, message, categories and the cancelled flag to their initial
   * values.
   */
  OrspRequest(final OrspRequest src) {
    this(src.listener, src.callback, src.query);
  }

  @Override
  public final void onReputationReceived(int flags, final int mode,
                                         final OrspConnector.OrspCategoryAdapter[] values,
                                         final String message) {
    // The result becomes 1 before the cancellation check, so a cancelled request ends with result
    // 1 and its listener is never called.
    result = 1;

    if (cancelled) {
      return;
    }

    this.message = message;

    // Retrieve result value
    result = OrspRuleHelper.getInstance().flagsToCode(flags);

    // For result 0, store given mode and categories
    if (result == 0) {
      this.mode = mode;

      // Categories are collected only when the mode is neither 1 nor 2 and a non-safe rule exists.
      // Otherwise selectedCategories is left unchanged.
      if (this.mode != 2 &&
          this.mode != 1 &&
          OrspRuleHelper.getInstance().getHasNonSafeRule()) {

        if (values != null) {
          selectedCategories =
              new HashSet<String>();

          for (int i = 0; i < values.length; ++i) {
            // Only entries whose value is exactly 100 count as selected.
            if (values[i].value == 100) {
              selectedCategories.add(values[i].name);
            }
          }
        }
      }
    }

    if (listener != null) {
      listener.onRequestComplete(this);
    }
  }

  interface RequestListener {
    void onRequestComplete(final OrspRequest request);
  }
}
