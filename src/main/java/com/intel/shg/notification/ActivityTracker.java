/*
 * Logs each activity lifecycle event with the activity's simple class name, and in
 * onActivityStarted also sets the landingStarted flag of the SHGApplication passed to the
 * constructor. The flag goes from false to true at most once per tracker, because the constructor
 * installs a new false AtomicBoolean and nothing here sets it back.
 */
package com.intel.shg.notification;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.intel.shg.SHGApplication;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.TurnOnSHPServicesActivity;
import com.intel.shg.activities.TurnOnSHPWaitingActivity;

import java.util.concurrent.atomic.AtomicBoolean;

//Logs activity lifecycle events and sets the application's pending launch flag
//once the main or a setup activity is started
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * The names are computed once; onActivityStarted compares simple names only, so a class with
     * the same simple name in another package also counts.
     */
    private final String mainActivityName = MainActivity.class.getSimpleName();
    private final String setupActivityName = TurnOnSHPServicesActivity.class.getSimpleName();
    private final String waitingActivityName = TurnOnSHPWaitingActivity.class.getSimpleName();

    private SHGApplication app;

    public ActivityTracker(SHGApplication app) {
        this.app = app;
        // Each new tracker replaces the application's landingStarted flag with a fresh false one.
        this.app.landingStarted = new AtomicBoolean(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppLogger.logWarning("Created"+activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppLogger.logWarning("Destroyed"+activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLogger.logWarning("Paused"+activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppLogger.logWarning("resumed"+activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppLogger.logWarning("saveInstance"+activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppLogger.logWarning("Started"+activity.getClass().getSimpleName());
        final String name = activity.getClass().getSimpleName();
        // The get() check skips the set once the flag is true, and any activity other than these
        // three leaves it unchanged. Example: starting MainActivity first sets it to true, and
        // later starts keep it true.
        if (!this.app.landingStarted.get() && (name.equals(mainActivityName)|| name.equals(setupActivityName) || name.equals(waitingActivityName))) {
            this.app.landingStarted.set(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppLogger.logWarning("stopped"+activity.getClass().getSimpleName());
    }
}
