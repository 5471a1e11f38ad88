/*
 * Starts the switch-user flow from the fragment's activity whenever the link is tapped, whatever
 * URL the span holds.
 */
package com.telteno.ms.ui.familyrules;

import android.text.style.URLSpan;
import android.view.View;

import com.telteno.ms.ui.UiHelper;

import app.scan.SafeLoginLauncher;

class SwitchUserLinkCallback implements UiHelper.ITextViewLinkCallback {
  private FamilyRulesFragment fragment;

  SwitchUserLinkCallback(FamilyRulesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onLinkClick(View clickedView, URLSpan span) {
    SafeLoginLauncher.startSwitchUser(fragment.getActivity());
  }
}
