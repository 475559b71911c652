package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.analytics.AnalyticsReporter;

/**
 * The quick tour: one page at a time, Next and Skip. Started at launch (logged out, tour flag set)
 * it ends in login or landing as the application routes; started from the app it just closes.
 */
public class TourSplashActivity extends BaseActivity {
    private String[] titles;
    private String[] texts;
    private int page;
    private TextView titleView;
    private TextView textView;
    private TextView pageView;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_splash);
        titles = getResources().getStringArray(R.array.tour_titles);
        texts = getResources().getStringArray(R.array.tour_texts);
        titleView = findViewById(R.id.tourTitle);
        textView = findViewById(R.id.tourText);
        pageView = findViewById(R.id.tourPage);
        nextButton = findViewById(R.id.btnNext);
        showPage(0);
        AnalyticsReporter.trackScreen("Tour", null, getIntent().getStringExtra("tour_trigger"), null, routerId);
    }

    private void showPage(int page) {
        this.page = page;
        titleView.setText(titles[page]);
        textView.setText(texts[page]);
        pageView.setText((page + 1) + " / " + titles.length);
        nextButton.setText(page == titles.length - 1 ? R.string.get_started : R.string.str_next);
    }

    public void nextPage(View view) {
        if (page < titles.length - 1) {
            showPage(page + 1);
        } else {
            endTour();
        }
    }

    public void skipTour(View view) {
        endTour();
    }

    private void endTour() {
        SHGApplication app = (SHGApplication) getApplication();
        // Logged in (tour from home or about), the screen below is still there.
        if (!app.isLoggedIn()) {
            app.routeAfterLogin(this);
        }
        finish();
    }
}
