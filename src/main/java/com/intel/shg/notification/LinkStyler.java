package com.intel.shg.notification;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

/**
 *
 * Helps in rendering url spans without underline
 *
 */
public class LinkStyler {

  /**
   * Replace URLSpans in the text view with no underlined ones
   * @param textView To apply styling on
   */
  public static void replaceUrlSpans(TextView textView) {
    // Copies the text into a new spannable so the spans can be swapped and the result set back.
    Spannable text = new SpannableString(textView.getText());
    URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

    for (URLSpan urlSpan : spans) {
      int start = text.getSpanStart(urlSpan);
      int end = text.getSpanEnd(urlSpan);
      text.removeSpan(urlSpan);
      // Keeps the same range and URL, so clicks still open the link. Only the drawing changes.
      text.setSpan(new PlainLinkSpan(urlSpan.getURL()), start, end, 0);
    }

    textView.setText(text);
  }

  private static class PlainLinkSpan extends URLSpan {

    public PlainLinkSpan(String url) {
      super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      // The super call comes first so the link colour still applies. Only the underline is
      // switched off afterwards.
      super.updateDrawState(ds);
      ds.setUnderlineText(false);
    }
  }
}
