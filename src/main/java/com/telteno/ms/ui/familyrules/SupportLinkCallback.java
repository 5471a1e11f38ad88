/*
 * Opens the URL of a link tapped in the fragment's support text, using the fragment's activity at
 * tap time.
 */
package com.telteno.ms.ui.familyrules;

import android.text.style.URLSpan;
import android.view.View;

import com.telteno.ms.ui.UiHelper;

class SupportLinkCallback implements UiHelper.ITextViewLinkCallback {
  private FamilyRulesFragment fragment;

  SupportLinkCallback(FamilyRulesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onLinkClick(View clickedView, URLSpan span) {
    UiHelper.openUrl(fragment.getActivity(), span.getURL());
  }
}
