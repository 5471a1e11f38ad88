/*
 * Opens the tapped link's URL from the cannot-display message, using the fragment's activity at
 * tap time.
 */
package com.telteno.ms.ui.familyrules;

import android.text.style.URLSpan;
import android.view.View;

import com.telteno.ms.ui.UiHelper;

class UrlLinkCallback implements UiHelper.ITextViewLinkCallback {
  private FamilyRulesFragment fragment;

  UrlLinkCallback(FamilyRulesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onLinkClick(View clickedView, URLSpan span) {
    UiHelper.openUrl(fragment.getActivity(), span.getURL());
  }
}
