/*
 * Shows the COPPA privacy notice as HTML with clickable links, and turns on the accept button only
 * once the notice has been scrolled to its end. Both the scroll listener and a delayed check run
 * enableAcceptWhenScrolledToEnd, which only ever enables the button and never disables it.
 * Accepting returns RESULT_OK and cancelling returns RESULT_CANCELED to the caller. The intent
 * extras either hide the accept button or supply the profileId, which goes into the analytics
 * parameters sent with both COPPA events.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.views.PrivacyScrollView;

import java.util.HashMap;
import java.util.Map;

public class CoppaPrivacyActivity extends BaseActivity {
    /**
     * Shared by the "show_coppa" and "accept_coppa" events, so the profileId added in onCreate
     * goes with both of them.
     */
    Map<String, String> analyticsParams = new HashMap<>();
    private View acceptButton;
    private PrivacyScrollView scrollView;
    private String profileId;

    /**
     * If scrollview is at the end of content enable the accept button.
     *
     * @param scrollView The scroll view being scrolled.
     */
    private void enableAcceptWhenScrolledToEnd(ScrollView scrollView) {
        // Gets the distance still left to scroll: the bottom of the last child minus the bottom
        // edge of the viewport. For example, a child bottom of 2000, a height of 800 and a scrollY
        // of 1200 give 0, so the end has been reached.
        int diff = (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() - (scrollView
                .getHeight() + scrollView.getScrollY()));
        // Using <= rather than == also covers overscroll and content shorter than the view, where
        // diff is negative.
        if (diff <= 0) {
            acceptButton.setEnabled(true);
        }
    }

    public void acceptPrivacyNotice(View view) {
        setResult(RESULT_OK);
        AnalyticsReporter.trackEvent(this, "accept_coppa" , "Application", "COPPA", "COPPA Accepted", null, "COPPA", null, routerId, analyticsParams);
        finish();
    }

    public void goBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coppa_privacy);
        TextView textview = findViewById(R.id.tvPrivacy);
        textview.setText(Html.fromHtml(getString(R.string.coppa_notice)));
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        scrollView = findViewById(R.id.scrollView);
        acceptButton = findViewById(R.id.btn_coppa_accept);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // When this key is present the profileId is never read, so analyticsParams stays
            // empty; the button is hidden only if the value is true.
            if (bundle.containsKey("without_accept_btn")) {
                boolean b = bundle.getBoolean("without_accept_btn");
                if (b) {
                    acceptButton.setVisibility(View.GONE);
                }
            } else {
                profileId = bundle.getString("profileId");
                analyticsParams.put("profileId",profileId);
            }
        }

        scrollView.setScrollViewListener(new PrivacyScrollView.ScrollViewListener() {
            @Override
            public void onScrolled (ScrollView scrollView, int x, int y,
                                         int oldx, int oldy) {
                enableAcceptWhenScrolledToEnd(scrollView);
            }
        });

        // No scroll event fires when the notice fits without scrolling, so this check runs after
        // 500 ms, once layout has given the views real sizes, and enables the button in that case.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enableAcceptWhenScrolledToEnd(scrollView);
            }
        }, 500);

        overridePendingTransition(R.anim.enter_from_bottom, 0);
        AnalyticsReporter.trackEvent(this,"show_coppa" , "Application", "COPPA", "Show Coppa", null, "COPPA", null, routerId, analyticsParams);
        AnalyticsReporter.trackScreen("COPPA", null,
                null, null, routerId);
    }
}
