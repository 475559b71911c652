/*
 * Shows a full-screen splash for 3 seconds, then lets SHGApplication.routeOnStart choose the next
 * screen and closes itself. It reports a splash screen view and a launch event to analytics. A
 * launcher start into a task that already has other activities finishes at once, so that task
 * resumes where it was. onDestroy cancels the pending hand-off.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.prefs.SecureStore;

public class SplashActivity extends AppCompatActivity {

    private String routerId;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent for an activity that is not the task root means the app is
        // already running, so the splash closes before any layout or analytics.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_splash_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // After 3 s the application picks the next screen and the splash closes, unless the splash
        // has been closed before (onDestroy).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((SHGApplication) getApplication()).routeOnStart(SplashActivity.this);
                finish();
            }
        }, 3000L);
        // routerId is still null here, so the screen view is sent without it; the next lines read
        // the decrypted "selected_router_id" for the launch event.
        AnalyticsReporter.trackScreen("Splash", null, "Application launch", null, routerId);
        if (routerId == null)
            routerId = SecureStore.getInstance(SHGApplication.appContext).getDecrypted("selected_router_id", null);
        AnalyticsReporter.trackEvent(getApplicationContext(), "welcome_splash_load", "Application", "Onboarding",
                "Welcome - Splash load", new String[]{"Application launched"}, "Splash", "Application launched", routerId);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
