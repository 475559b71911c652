/*
 * Hosts three pane fragments stacked vertically and moved by translationY, plus menu screens that
 * replace the panes. A layout listener derives the pane offsets from the container height.
 * scrollBy and snapToNearestPane drive the drag, and switchPane settles on one pane, sets the
 * visibility of each pane and tells each fragment whether it is showing. Menu screens are
 * fragments in menuContent, keyed by tag, that are added once and afterwards only hidden or shown;
 * the panes container is hidden while one is open. The first onStart selects home and starts the
 * data load, and the load's callback fills the panes and opens notifications if the launch asked
 * for that.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.cache.DataCache;
import com.intel.shg.fragments.AboutFragment;
import com.intel.shg.fragments.DeviceListFragment;
import com.intel.shg.fragments.HomeFragment;
import com.intel.shg.fragments.NetworkControlsFragment;
import com.intel.shg.fragments.NotificationsFragment;
import com.intel.shg.fragments.ProfileListFragment;
import com.intel.shg.fragments.SettingsFragment;
import com.intel.shg.fragments.SupportFragment;
import com.intel.shg.fragments.VoiceSetupFragment;
import com.intel.shg.notification.NetworkUtils;
import com.intel.shg.notification.NotificationStore;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;

/**
 * The landing screen. Three panes stacked vertically and dragged with the finger: notifications
 * above home, devices below (switchPane: 0 home, 1 notifications, 2 devices). The burger menu
 * opens the other screens (parental control, network controls, voice, settings, help, about) in
 * place of the panes, and the router switch and add-router screens. Extras: routerId, and
 * notification_intent (a tapped system notification) which opens the notifications pane.
 */
public class MainActivity extends BaseActivity {

    /** The pane or menu screen showing now. */
    public Fragment currentFragment;
    /** Scroll offsets of the panes; the notifications pane is at 0. */
    public int homeOffset;
    /**
     * Always twice homeOffset; both are set together in the layout listener.
     */
    public int deviceOffset;
    /**
     * How far the stack is scrolled, kept between 0 and deviceOffset; with a height of 1000, a
     * value of 1000 shows home fully.
     */
    public int currentOffset;

    private HomeFragment homeFragment;
    private NotificationsFragment notificationsFragment;
    private DeviceListFragment deviceListFragment;
    private View panes;
    private View[] paneViews;
    private View menuContent;
    private View menu;
    /**
     * Index last chosen by switchPane; the layout listener and onBackPressed read it, and
     * showMenuScreen leaves it unchanged.
     */
    private int currentPane;
    /**
     * Keeps onStart's first-run work to one run, so coming back from another activity neither
     * resets the pane nor reloads.
     */
    private boolean started;
    /**
     * Set from the launch intent and cleared once the data callback has switched to the
     * notifications pane.
     */
    private boolean openNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        panes = findViewById(R.id.panes);
        paneViews = new View[]{findViewById(R.id.homePane), findViewById(R.id.notificationPane), findViewById(R.id.devicePane)};
        menuContent = findViewById(R.id.menuContent);
        menu = findViewById(R.id.menu);

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the manager restores the fragments by tag, so they are looked up first;
        // all three are created only when home is missing, which assumes the three were always
        // added together.
        homeFragment = (HomeFragment) manager.findFragmentByTag("home");
        notificationsFragment = (NotificationsFragment) manager.findFragmentByTag("notifications");
        deviceListFragment = (DeviceListFragment) manager.findFragmentByTag("devices");
        if (homeFragment == null) {
            homeFragment = HomeFragment.newInstance();
            notificationsFragment = NotificationsFragment.newInstance();
            deviceListFragment = DeviceListFragment.newInstance();
            manager.beginTransaction()
                    .add(R.id.homePane, homeFragment, "home")
                    .add(R.id.notificationPane, notificationsFragment, "notifications")
                    .add(R.id.devicePane, deviceListFragment, "devices")
                    .commit();
        }
        panes.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Offsets change only when the height changes; with a height of 1000, homeOffset
                // becomes 1000 and deviceOffset 2000.
                if (bottom - top != oldBottom - oldTop) {
                    homeOffset = bottom - top;
                    deviceOffset = 2 * homeOffset;
                    // Recomputed from currentPane, so the same pane stays in view after a resize.
                    currentOffset = paneOffset(currentPane);
                    placePanes();
                }
            }
        });
        // Only the flag is recorded here; the switch waits for loadData's callback, after the
        // lists are filled.
        openNotifications = getIntent().getStringExtra("notification_intent") != null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        // The router id changes only when the extra is present; no reload starts here.
        if (intent.getStringExtra("routerId") != null) {
            routerId = intent.getStringExtra("routerId");
        }
        if (intent.getStringExtra("notification_intent") != null) {
            // A notification arriving while the activity runs closes the menu or any menu screen
            // and shows notifications at once.
            showPanes(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragments' views exist from here on.
        if (!started) {
            started = true;
            // The offsets may still be 0 at this point; the layout listener places the panes again
            // from currentPane once the height is known.
            switchPane(0);
            loadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A notification click kept while the app was starting runs now.
        ((SHGApplication) getApplication()).handlePendingNotificationClick(this);
    }

    /**
     * Loads the router's devices, profiles and notifications, then fills the panes. Offline, home
     * shows the offline state instead.
     */
    private void loadData() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Offline, nothing is fetched and openNotifications stays set.
            homeFragment.showOffline();
            return;
        }
        loadRouterData(new DataCache.FetchCallback() {
            @Override
            public void onResult(DataCache.Result result) {
                // The fetch may finish after the activity is destroyed; the fragments are then
                // left alone.
                if (wasDestroyed()) {
                    return;
                }
                homeFragment.initRouter();
                homeFragment.refreshIfOnline();
                notificationsFragment.updateNotifications(NotificationStore.getInstance());
                deviceListFragment.refreshList();
                // A non-null result carries an error, which is shown after the panes have been
                // filled anyway.
                if (result != null) {
                    showErrorMessage(result.error, null, getString(R.string.error_information_download), false, true);
                }
                if (openNotifications) {
                    openNotifications = false;
                    switchPane(1);
                }
            }
        });
    }

    private int paneOffset(int pane) {
        // Pane 1 maps to 0, pane 2 to deviceOffset, and 0 or any other value to homeOffset.
        return pane == 1 ? 0 : pane == 2 ? deviceOffset : homeOffset;
    }

    private void placePanes() {
        // Each pane is translated by its own offset minus currentOffset; at currentOffset 1000
        // with a height of 1000, notifications sit at -1000, home at 0 and devices at 1000.
        paneViews[1].setTranslationY(-currentOffset);
        paneViews[0].setTranslationY(homeOffset - currentOffset);
        paneViews[2].setTranslationY(deviceOffset - currentOffset);
    }

    /**
     * Shows pane 0 (home), 1 (notifications) or 2 (devices) and hides the others.
     */
    public void switchPane(int position) {
        currentPane = position;
        currentOffset = paneOffset(position);
        placePanes();
        for (int i = 0; i < paneViews.length; i++) {
            // The panes not shown become INVISIBLE rather than GONE, so they keep their layout
            // size; this also undoes scrollBy making all three visible.
            paneViews[i].setVisibility(i == position ? View.VISIBLE : View.INVISIBLE);
        }
        currentFragment = position == 1 ? notificationsFragment : position == 2 ? deviceListFragment : homeFragment;
        homeFragment.setControlsVisible(position == 0);
        notificationsFragment.setArrowVisibility(position == 1);
        deviceListFragment.setHeaderVisible(position == 2);
        if (position == 1) {
            // Opening the notifications pane marks them seen on home.
            homeFragment.markNotificationsSeen();
        }
        if (position == 2) {
            deviceListFragment.showCoachMarkDelayed();
        } else {
            deviceListFragment.dismissCoachMark();
        }
        if (position == 0) {
            homeFragment.maybeShowTip();
        } else {
            homeFragment.dismissTip();
        }
    }

    /**
     * Drags the panes with the finger: a positive dy (finger moving down) brings the pane above
     * into view.
     */
    public void scrollBy(int dy) {
        // The new offset is clamped to 0..deviceOffset; with a height of 1000, an offset of 1000
        // and dy 300 give 700 (toward notifications), while dy -1500 gives 2500, clamped to 2000.
        currentOffset = Math.max(0, Math.min(deviceOffset, currentOffset - dy));
        for (View pane : paneViews) {
            // All panes are made visible during a drag so the neighbours show as they slide in.
            pane.setVisibility(View.VISIBLE);
        }
        placePanes();
    }

    public void snapToNearestPane() {
        // The pane whose offset is closest to currentOffset wins, and ties keep the lower index
        // because the test is strict: with a height of 1000, an offset of 400 snaps to
        // notifications (distance 400 against 600), and 1500 stays on home, tied at 500 with
        // devices.
        int nearest = 0;
        for (int pane = 1; pane < paneViews.length; pane++) {
            if (Math.abs(paneOffset(pane) - currentOffset) < Math.abs(paneOffset(nearest) - currentOffset)) {
                nearest = pane;
            }
        }
        switchPane(nearest);
    }

    /**
     * The burger icon: opens or closes the menu. Parental control, network controls and voice
     * show only with their subscription.
     */
    public void toggleMenu() {
        // A second tap on the burger only closes the menu.
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
            return;
        }
        // With no router or no subscription, all three subscription items are hidden.
        RouterConfig router = RouterManager.getInstance().getRouterById(routerId);
        Subscription subscription = router != null ? router.getSubscription() : null;
        boolean parental = subscription != null && subscription.isParentalControlSubscribed();
        boolean network = subscription != null && subscription.isInboundSecurity();
        boolean voice = subscription != null && (subscription.isVoiceCommand() || subscription.isVoiceGoogle());
        findViewById(R.id.menuProfiles).setVisibility(parental ? View.VISIBLE : View.GONE);
        findViewById(R.id.menuNetworkControls).setVisibility(network ? View.VISIBLE : View.GONE);
        findViewById(R.id.menuVoice).setVisibility(voice ? View.VISIBLE : View.GONE);
        menu.setVisibility(View.VISIBLE);
        // Brought to front so the menu draws over both the panes and menuContent.
        menu.bringToFront();
    }

    public void openMenuItem(View view) {
        // Any item closes the menu first, including the two that start another activity.
        menu.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.menuNotifications:
                showPanes(1);
                break;
            case R.id.menuDevices:
                showPanes(2);
                break;
            case R.id.menuProfiles:
                showMenuScreen("profiles");
                break;
            case R.id.menuNetworkControls:
                showMenuScreen("network");
                break;
            case R.id.menuVoice:
                showMenuScreen("voice");
                break;
            case R.id.menuSwitchRouter:
                startActivity(new Intent(this, RouterSwitchActivity.class).putExtra("routerId", routerId));
                break;
            case R.id.menuAddRouter:
                startActivity(new Intent(this, RouterAddActivity.class));
                break;
            case R.id.menuSettings:
                showMenuScreen("settings");
                break;
            case R.id.menuSupport:
                showMenuScreen("support");
                break;
            case R.id.menuAbout:
                showMenuScreen("about");
                break;
            // An unknown view id falls back to the home pane.
            default:
                showPanes(0);
                break;
        }
    }

    private void showPanes(int position) {
        menu.setVisibility(View.GONE);
        menuContent.setVisibility(View.GONE);
        panes.setVisibility(View.VISIBLE);
        // commitNow applies the hides before switchPane runs, so no menu screen stays visible over
        // the panes.
        hideMenuScreens(getSupportFragmentManager().beginTransaction()).commitNow();
        switchPane(position);
    }

    /**
     * Each menu screen is made once, then hidden and shown again.
     */
    private void showMenuScreen(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment screen = manager.findFragmentByTag(tag);
        FragmentTransaction transaction = hideMenuScreens(manager.beginTransaction());
        // A screen that is missing is created and added under its tag; later calls only show it
        // again.
        if (screen == null) {
            // Any tag not matched above builds the About screen.
            screen = tag.equals("profiles") ? new ProfileListFragment()
                    : tag.equals("network") ? NetworkControlsFragment.newInstance()
                    : tag.equals("voice") ? VoiceSetupFragment.newInstance()
                    : tag.equals("settings") ? SettingsFragment.newInstance()
                    : tag.equals("support") ? SupportFragment.newInstance()
                    : AboutFragment.newInstance();
            transaction.add(R.id.menuContent, screen, tag);
        } else {
            transaction.show(screen);
        }
        transaction.commitNow();
        homeFragment.dismissTip();
        // The panes are about to be hidden, so the home tip and the device coach mark are
        // dismissed first.
        deviceListFragment.dismissCoachMark();
        panes.setVisibility(View.GONE);
        menuContent.setVisibility(View.VISIBLE);
        // currentFragment now points at the menu screen while currentPane still holds the last
        // pane, which is why onBackPressed also checks menuContent's visibility.
        currentFragment = screen;
    }

    private FragmentTransaction hideMenuScreens(FragmentTransaction transaction) {
        for (String tag : new String[]{"profiles", "network", "voice", "settings", "support", "about"}) {
            Fragment screen = getSupportFragmentManager().findFragmentByTag(tag);
            // Only screens that are showing are hidden; the same transaction is returned so the
            // caller can add or show a screen and commit once.
            if (screen != null && !screen.isHidden()) {
                transaction.hide(screen);
            }
        }
        return transaction;
    }

    /**
     * Back closes the menu, then leaves a menu screen for home, then returns from the other panes
     * to home; only on home does it leave the app.
     */
    @Override
    public void onBackPressed() {
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
        } else if (menuContent.getVisibility() == View.VISIBLE || currentPane != 0) {
            showPanes(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A View-taking wrapper so a back button can be bound as a click handler.
     */
    public void onBackKeyPressed(View view) {
        onBackPressed();
    }
}
