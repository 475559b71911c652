package com.intel.shg.activities;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.vulnscan.VulnerabilityScanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cloud.ShpHomeRoutes;
import cloud.ShpRoutes;
import device.Device;

/**
 * Jobs A11-A15: home, security score, devices, vulnerability scan and notifications on the device of the
 * start (device.Device) against the cloud stand-in, each from signing in on a fresh install to the seed's
 * router R-1001; pushes come from the stand-in (a device joining the LAN, a finished scan); A12 ends with
 * the score-change popup. Then the branches they rest on: subscription flags that hide sections, an
 * offline device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = Device.PhoneActivityManager.class)
public class HomeTest extends ScreenTest {
    /** A device joins R-1001's LAN; the stand-in's push about it reaches the phone. */
    private void joins(String id, String name) throws Exception {
        ShpHomeRoutes.deviceJoins("R-1001", new JSONObject().put("id", id).put("status", 1).put("display_name", name)
                .put("device_type", "generic").put("os", "linux").put("manufacturer", "Example").put("has_av", 4));
        for (int i = 0; i < 20 && !device.screen().contains(name); i++) {
            steps("push", "wait 200"); // the stand-in queues it as soon as the router tells
        }
        until(name);
    }

    /** The parent signs in and waits on the home pane for the score. */
    private void signIn() throws Exception {
        signInAsParent();
        until("notificationMessageTv (AppCompatTextView): Your security score is");
        quiet();
    }

    /** The devices pane, loaded. */
    private void devices() throws Exception {
        steps("click downArrowLayout");
        until("device_list_header (AppCompatTextView): Today");
        quiet();
    }

    @Test
    public void a11HomeCardTakesANewDeviceAndItsActions() throws Exception {
        signIn();
        assertThat(device.screen(), containsString("haIconIv (AppCompatImageView)"));
        steps("click haIconIv"); // its popup: Close closes it, Set up opens the router's Home/Away devices
        until("btnSetup (AppCompatButton): Set up");
        steps("click Close", "click haIconIv", "click btnSetup");
        until("activity: HomeAwayDeviceListActivity");
        assertEquals("R-1001", device.top().getIntent().getStringExtra("routerId"));
        steps("back");
        joins("D-plug", "Smart plug");
        until("tvNotificationCount (AppCompatTextView): 1");
        assertThat(device.screen(), containsString("notificationMessageTv (AppCompatTextView): A new device joined your network: Smart plug"));
        steps("click negativeButton"); // Block
        until("notificationMessageTv (AppCompatTextView): Your security score is");
        assertNotNull(sent("PUT", "devices/D-plug/block"));
        joins("D-watch", "Tom's watch");
        steps("click positiveButton"); // Identify: the new device's name
        until("deviceNameEditBox (AppCompatEditText): Tom's watch");
        assertEquals("DeviceListActivity", device.top().getClass().getSimpleName());
    }

    @Test
    public void a12SecurityScoreTipCardsACardsDetailAndTheScoreChangePopup() throws Exception {
        signIn();
        steps("click gauge");
        until("btn_resolve (AppCompatButton): Identify now");
        steps("click Got it", "wait 1000", "click Learn more"); // the welcome card, then the first tip's detail
        until("activity: SecurityCardDetailActivity");
        assertThat(device.screen(), containsString("headerTv (AppCompatTextView): Parental control"));
        steps("click Not now");
        until("activity: SecurityScoreActivity");
        device.settle(1000);
        assertThat(device.screen(), not(containsString("Parental control")));
        // Identify now: the unnamed device's name; the score rose while the score screen was open: its popup
        steps("click Identify now");
        until("alertTitle (DialogTitle): Your security score changed.");
        assertThat(device.screen(), containsString("message (AppCompatTextView): Security score: "));
        device.settle(5000); // it closes itself
        until("deviceNameEditBox (AppCompatEditText): Unknown device");
        steps("type deviceNameEditBox Living room TV", "click btn_done");
        quiet();
        assertEquals("Living room TV", sent("PUT", "devices/D-tv").getString("device_nickname"));
    }

    @Test
    public void a13DeviceListAndDetails() throws Exception {
        signIn();
        devices();
        steps("click android-7f3a");
        until("device_details_online_status (AppCompatTextView): Online");
        steps("click nextIv");
        until("activity: DeviceStatusInfoActivity");
        steps("back", "click Protect this device (info)");
        until("activity: DeviceExclusionInfoActivity");
        steps("back", "check device_details_block_control_switch on");
        quiet();
        assertNotNull(sent("PUT", "devices/D-phone/block"));
        steps("click device_details_av_action", "type et_av_message Please install it.", "click Send");
        until("activity: DeviceDetailsActivity");
        assertNotNull(sent("POST", "av/message/D-phone"));
        steps("click device_details_av_action", "click Cancel install");
        quiet();
        assertNotNull(sent("DELETE", "av/message/D-phone"));
        steps("check device_exclusion_switch off", "click Turn off");
        quiet();
        assertNotNull(sent("PUT", "devices/exclusions"));
        steps("check device_exclusion_switch on", "click Turn on");
        quiet();
        until("nextIv (AppCompatTextView): Info");
        steps("click Forget device", "click Forget");
        until("activity: MainActivity");
        assertNotNull(sent("DELETE", "devices/D-phone"));
        assertThat(device.screen(), not(containsString("android-7f3a")));
    }

    @Test
    public void a14VulnerabilityScanAndTheVulnerabilityList() throws Exception {
        signIn();
        devices();
        until("scanStartIv (AppCompatTextView): Scan");
        steps("click scanStartIv", "click Start scan");
        VulnerabilityScanner scanner = RouterManager.getInstance().getRouterById("R-1001").getVulnerabilityScanner();
        for (int i = 0; i < 100 && !scanner.isScanActive(); i++) {
            device.settle(100); // a stop acts once the stand-in has answered the start and the SDK saved it as started
        }
        steps("click circularProgressbarRl"); // stopped
        until("alertTitle (DialogTitle): Vulnerability scan");
        assertNotNull(sent("DELETE", "vulnscan/scans/[^/]+"));
        steps("wait 2000", "click OK"); // the score is read again once the scan stopped
        until("scanStartIv (AppCompatTextView): Scan");
        steps("click scanStartIv", "click Start scan");
        for (int i = 0; i < 50 && !device.screen().contains("Security score: 70"); i++) {
            steps("push", "wait 200"); // the stand-in's scan completed (pushed a few seconds after the start)
        }
        until("message (AppCompatTextView): Security score: 70");
        steps("wait 2000", "click OK", "click Unknown device");
        until("device_details_title (AppCompatTextView): Unknown device");
        steps("click bannerRl");
        until("Default admin password");
        assertThat(device.screen(), containsString("UPnP service open to the internet"));
    }

    @Test
    public void a15NotificationsListSystemNotificationsAndTheirButtons() throws Exception {
        signIn();
        joins("D-speaker", "Speaker");
        joins("D-printer", "Printer");
        joins("D-frame", "Photo frame");
        joins("D-watch", "Tom's watch");
        // the newest system notification's buttons (NotificationActionReceiver): Identify opens the device,
        // then the next one's Block blocks it
        assertThat(device.screen(), containsString("notification: A new device joined your network: Tom's watch [Block] [Identify]"));
        steps("notification Identify");
        until("deviceNameEditBox (AppCompatEditText): Tom's watch");
        steps("click iv_close", "click Close", "notification Block");
        quiet();
        assertNotNull(sent("PUT", "devices/D-frame/block"));
        // the list: a row's Identify opens its device; a row swiped away is deleted
        steps("click upArrowLayout");
        until("tv_Title (AppCompatTextView): A new device joined your network: Printer");
        assertThat(device.screen(), not(containsString("Photo frame")));
        steps("click Identify");
        until("deviceNameEditBox (AppCompatEditText): Printer");
        steps("click iv_close", "click Close");
        until("tv_Title (AppCompatTextView): A new device joined your network: Speaker");
        steps("swipe tv_Title left", "wait 1000", "click transparentViewForDeleteMenu");
        until("No notifications");
        assertNotNull(sent("DELETE", "notifications/[^/]+"));
    }

    @Test
    public void sectionsTheSubscriptionLacksAndAnOfflineDevice() throws Exception {
        ShpRoutes.feature("R-1001", "deviceBlock", false);
        ShpRoutes.feature("R-1001", "deviceExclusion", false);
        ShpRoutes.feature("R-1001", "vulScan", false);
        signIn();
        devices();
        assertThat(device.screen(), not(containsString("scanStartIv")));
        assertThat(device.screen(), not(containsString("device_list_header (AppCompatTextView): Not protected")));
        steps("click Mia's tablet");
        until("device_details_online_status (AppCompatTextView): Last seen");
        assertThat(device.screen(), not(containsString("device_details_block_control_switch")));
        assertThat(device.screen(), not(containsString("device_exclusion_switch")));
        steps("click nextIv");
        until("activity: DeviceStatusInfoActivity");
        assertThat(device.screen(), not(containsString("blockedStatusTv")));
    }
}
