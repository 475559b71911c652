/*
 * Offers ways to reach support: a dial button, chat and email buttons, and a self-help text link.
 * onCreate hides the dial button on devices without telephony, renders the link text from an HTML
 * string resource and attaches a custom movement method. That movement method maps each touch to a
 * text offset, highlights a link on press and opens the fixed self-help page on release, whatever
 * target the link itself holds.
 */
package com.intel.shg.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.LinkStyler;

/**
 * contact us view to call/chat/email
 */
public class ContactUsActivity extends BaseActivity {

    /**
     * Reads the number from a string resource on each tap.
     */
    private View.OnClickListener callClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String phoneNumber = getString(R.string.toll_free_number);
            dialNumber(phoneNumber);
        }
    };

    private LinkMovementMethod linkMovement = new LinkMovementMethod() {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            // Only press and release are handled; other actions, such as moves, fall through and
            // are still consumed.
            if (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch from view coordinates to layout coordinates by removing
                // padding and adding scroll, so a tap on scrolled text finds the right line and
                // offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Collects the spans that cover the touched character offset; an empty array means
                // the touch was not on a link.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        // On press, the first link under the touch is selected, which highlights
                        // it.
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    } else if (action == MotionEvent.ACTION_UP) {
                        // a tap on any link opens the self help page
                        DeviceUtils2.openUrl(com.intel.shg.activities.ContactUsActivity.this,
                                "http://www.vendor.example/selfhelp" );
                    }
                } else {
                    // Touching outside a link clears any highlight left over from a press.
                    Selection.removeSelection(buffer);
                }

                // Returning true consumes every touch, so the TextView does no other handling of
                // it.
                return true;
            }
            return true;
        }

    };

    private void dialNumber( String phone){
        try {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call;
            // if no app handles it, the failure is only logged.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phone));
            startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
            AppLogger.logDebug("Call failed because " + activityException.getMessage());
        }
    }

    public void goBack(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        findViewById(R.id.callButton).setOnClickListener(callClickListener);

        // On devices without telephony the button is hidden, so dialNumber cannot be reached from
        // it there.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            findViewById(R.id.callButton).setVisibility(View.GONE);
        }

        TextView tvSupportLink= findViewById(R.id.tvSupportLink);

        // From Android N, the compact mode with list-item separators is used; older versions use
        // the single-argument fromHtml.
        CharSequence text= android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(getString(R.string.self_help_link), Html
                .FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_MODE_COMPACT)
                : Html.fromHtml(getString(R.string.self_help_link));
        tvSupportLink.setText(text);
        tvSupportLink.setMovementMethod(linkMovement);
        LinkStyler.replaceUrlSpans(tvSupportLink);
    }

    public void openChat(View view){
        DeviceUtils2.openUrl(this, "http://support.vendor.example/consumers/ConsumerProductSupport?t=Chat");
    }

    public void openEmail(View view){
        DeviceUtils2.openUrl(this, "http://support.vendor.example/consumers/ConsumerProductSupport?t=Email" );
    }
}
