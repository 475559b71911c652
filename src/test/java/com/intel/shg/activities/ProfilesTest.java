package com.intel.shg.activities;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import device.Device;

/**
 * Jobs A16-A20: parental control on the device of the start (device.Device) against the cloud stand-in,
 * each from signing in on a fresh install to the seed's router R-1001 (kid Mia, 9, with her tablet, three
 * web categories, three domain exceptions); then the rules they rest on: the kid and time-block input
 * checks, the profile edit checks, the COPPA gate and the profile limit (40053).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = Device.PhoneActivityManager.class)
public class ProfilesTest extends ScreenTest {
    /** The parent signs in and opens the menu's screen of the text given (null: stays on the home pane). */
    private void signIn(String menu) throws Exception {
        signInAsParent();
        until("gauge (Gauges)");
        if (menu != null) {
            steps("click burgerIcn", "click " + menu);
            until("profile_name (AppCompatTextView): Mia");
        }
    }

    /** Mia's detail screen, its three loads done. */
    private void openMia() throws Exception {
        signIn("Parental control");
        steps("click Mia");
        until("allowedDomCount (AppCompatTextView): 1 allowed");
    }

    @Test
    public void a16AddPauseEditAndDeleteAProfile() throws Exception {
        signIn("Parental control");
        steps("click createKidButton", "type nameEditBox Leo", "type ageEditBox 14", "click createKidButton");
        until("profile_name (AppCompatTextView): Leo");
        // all paused (asked first), then resumed; then Mia alone from her row's menu
        steps("click pauseIv", "click Pause");
        until("topBannerTv (AppCompatTextView): The internet is paused for all profiles.");
        steps("click pauseIv");
        until("tvPause (AppCompatTextView): Pause");
        steps("click transparentViewForPauseMenu");
        until("device_list_header (AppCompatTextView): Paused");
        device.settle(1200); // the rows settle after the list changed
        assertThat(device.screen(), not(containsString("topBannerTv")));
        assertEquals(true, sent("PUT", "members/K-mia/pause").getBoolean("is_network_paused"));
        // Leo's detail: a new name, then an age under 13 through the COPPA notice; then deleted
        steps("click Leo");
        until("ageEditTv (AppCompatEditText): 14");
        steps("type nameEditTv Leon", "click Devices");
        until("profileNameTv (AppCompatTextView): Leon");
        steps("type ageEditTv 10", "click Devices");
        until("btn_coppa_accept (AppCompatButton): Accept");
        steps("click btn_coppa_accept");
        until("activity: ProfileDetailActivity");
        device.settle(300);
        JSONObject edit = sent("PUT", "members/K-[^/]+");
        assertEquals("Leon", edit.getString("name"));
        assertEquals(10, edit.getInt("age"));
        steps("click Delete profile", "click Delete");
        until("activity: MainActivity");
        assertThat(device.screen(), not(containsString("Leon")));
    }

    @Test
    public void a17AssignThroughTheFilteredListThenAssignAndUnassignFromTheProfile() throws Exception {
        // a device's details: its profile opens the profile list filtered for assigning it (Mia is 9: COPPA first)
        signIn(null);
        steps("click downArrowLayout");
        quiet();
        steps("click Mia's tablet");
        until("device_details_pc_profile_name (AppCompatTextView): Assigned to Mia");
        steps("click device_details_pc_profile_layout");
        until("filterListMsgBannerTv (AppCompatTextView): Pick the profile for this device.");
        steps("click Mia", "click topRightIv");
        until("btn_coppa_accept (AppCompatButton): Accept");
        steps("click btn_coppa_accept");
        until("activity: DeviceDetailsActivity");
        assertEquals("D-tablet", sent("POST", "assignments").getJSONArray("assignments").getJSONObject(0)
                .getJSONArray("devices").getJSONObject(0).getString("id"));
        // Mia's details: the devices not hers, one picked, COPPA, saved; then her tablet removed
        steps("back", "click upArrowIvDeviceFragment", "click burgerIcn", "click Parental control", "click Mia");
        until("device_name (AppCompatTextView): Mia's tablet");
        steps("click Assign a device");
        assertThat(device.screen(), not(containsString("Mia's tablet")));
        steps("click Ann's laptop", "click ok_assignmentIv");
        until("btn_coppa_accept (AppCompatButton): Accept");
        steps("click btn_coppa_accept");
        until("device_name (AppCompatTextView): Ann's laptop");
        assertEquals("D-laptop", sent("POST", "assignments").getJSONArray("assignments").getJSONObject(0)
                .getJSONArray("devices").getJSONObject(0).getString("id"));
        steps("click unassignIv", "click Remove");
        until("activity: ProfileDetailActivity");
        assertThat(device.screen(), not(containsString("Mia's tablet")));
        sent("DELETE", "assignments/K-mia/D-tablet");
    }

    @Test
    public void a18AddAndDeleteATimeBlockAndSetTheRouterTimeZone() throws Exception {
        openMia();
        steps("click Add a time block", "click startTime", "type timePicker 21:30", "click OK",
                "click endTime", "type timePicker 23:15", "click OK", "click repeat");
        for (String day : new String[] {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"}) {
            steps("click " + day);
        }
        steps("click saveButtonIv");
        assertThat(device.screen(), containsString("repeat (AppCompatTextView): Weekends"));
        steps("click Save");
        until("tvRepeat (AppCompatTextView): Weekends");
        JSONObject rule = sent("POST", "members/K-mia/webtimes").getJSONArray("rules").getJSONObject(0);
        assertEquals(21 * 60 + 30, rule.getInt("start_time"));
        assertEquals("[0,6]", rule.getJSONArray("days").toString());
        steps("click ivDeleteTimeBlock");
        device.settle(500);
        assertThat(device.screen(), not(containsString("tvRepeat")));
        // the router's time zone: shown, then another picked from the list
        steps("click Time zone");
        assertThat(device.screen(), containsString("timezone (AppCompatTextView): Router time zone -05:00"));
        steps("click timezone_layout", "type search ber", "click Berlin");
        until("timezone (AppCompatTextView): Router time zone +01:00");
        assertEquals("Europe/Berlin", sent("POST", "router/timezone").getString("timezone"));
    }

    @Test
    public void a19SaveContentFilterCategories() throws Exception {
        openMia();
        assertThat(device.screen(), containsString("blockedCatCount (AppCompatTextView): 1 blocked"));
        steps("click contentFilterRl", "click saveButton");
        assertThat(device.screen(), containsString("activity: ContentFilterActivity"));
        steps("check switchOne off", "click saveButton");
        until("blockedCatCount (AppCompatTextView): 2 blocked");
        JSONObject social = sent("PUT", "members/K-mia/categories").getJSONArray("categories").getJSONObject(0);
        assertEquals("social", social.getString("id"));
        assertEquals("DENIED", social.getString("status"));
    }

    @Test
    public void a20ListAndDeleteDomainExceptionsPerTab() throws Exception {
        openMia();
        steps("click domainRl");
        assertThat(device.screen(), containsString("tv_Domain (AppCompatTextView): videos.example.com"));
        // Blocked: one deleted, one allowed (it moves to the Allowed tab)
        steps("click Blocked", "wait 800", "click domainDelete", "click Delete", "wait 300");
        assertThat(device.screen(), not(containsString("games.example.com")));
        assertEquals("games.example.com", device.cloud().requests.get(device.cloud().requests.size() - 1).query.get("url"));
        steps("check domain_status_switch on", "wait 300");
        until("domainList_empty_message (AppCompatTextView): No blocked websites yet.");
        steps("click Allowed", "wait 800");
        assertEquals("ALLOWED", sent("POST", "members/domains").getString("status"));
        // Allowed: both deleted at once; All is then empty
        steps("click Delete all", "click Delete all", "wait 300", "click All", "wait 800");
        assertThat(device.screen(), containsString("domainList_empty_message (AppCompatTextView): No website exceptions yet."));
        assertNull(sent("DELETE", "members/K-mia/domains/all"));
        sent("DELETE", "members/K-mia/domains/allowed");
    }

    /** Kid and time-block input checks: refused on the screen before any call (no sign-in needed). */
    @Test
    public void kidAndTimeBlockInputChecks() throws Exception {
        app.startActivity(new Intent(app, AddKidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        steps("wait 100", "type ageEditBox 10");
        assertThat(device.screen(), containsString("createKidButton (AppCompatButton) [disabled]: Create"));
        steps("type nameEditBox Leo", "type ageEditBox 0", "click createKidButton");
        assertThat(device.screen(), containsString("Enter an age of 1 or more."));
        steps("click OK", "type ageEditBox 99999999999", "click createKidButton");
        assertThat(device.screen(), containsString("Enter an age of 1 or more."));
        steps("click OK");
        assertEquals("[AddKidActivity]", device.screens().toString());

        app.startActivity(new Intent(app, AddInternetTimeBlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("name", "Mia").putExtra("profileId", "K-mia"));
        steps("wait 100", "click startTime", "type timePicker 21:30", "click OK", "click endTime", "type timePicker 21:30", "click OK",
                "click Save");
        assertThat(device.screen(), containsString("The start time must be before the end time."));
        // the repeat days: with none left, Save is not taken
        steps("click OK", "click repeat");
        for (String day : app.getResources().getStringArray(com.arris.securehomeplatform.R.array.time_block_repeat_days)) {
            steps("click " + day);
        }
        steps("click saveButtonIv");
        assertThat(device.screen(), containsString("activity: TimeControlRepeatActivity"));
        assertThat(device.screen(), not(containsString("selected (AppCompatImageView)")));
    }

    /**
     * Profile edits: an empty name or age 0 puts the stored values back; lowering an age under 13 needs
     * the COPPA notice (leaving it restores the age), as does giving devices to a kid under 13 (leaving it
     * assigns nothing), while a kid of 13 gets them at once; a fifth kid is refused (40053).
     */
    @Test
    public void profileEditChecksCoppaGateAndProfileLimit() throws Exception {
        signIn("Parental control");
        for (String kid : new String[] {"Leo", "Zoe", "Max", "Ida"}) {
            steps("click createKidButton", "type nameEditBox " + kid, "type ageEditBox 13", "click createKidButton");
            until(kid.equals("Ida") ? "Profile limit reached" : "activity: MainActivity");
        }
        steps("click OK");
        assertEquals("[MainActivity]", device.screens().toString());
        assertThat(device.screen(), not(containsString("Ida")));
        steps("click Leo");
        until("ageEditTv (AppCompatEditText): 13");
        steps("type nameEditTv", "click Devices", "type ageEditTv 0", "click Devices", "type ageEditTv 12", "click Devices");
        until("activity: CoppaPrivacyActivity");
        steps("back");
        assertThat(device.screen(), containsString("nameEditTv (AppCompatEditText): Leo"));
        assertThat(device.screen(), containsString("ageEditTv (AppCompatEditText): 13"));
        assertNull(sent("PUT", "members/K-[^/]+"));
        steps("click Assign a device", "click Ann's laptop", "click ok_assignmentIv");
        until("device_name (AppCompatTextView): Ann's laptop");
        steps("back", "click Mia");
        until("device_name (AppCompatTextView): Mia's tablet");
        steps("click Assign a device", "click android-7f3a", "click ok_assignmentIv");
        until("activity: CoppaPrivacyActivity");
        steps("back");
        assertEquals("[MainActivity, ProfileDetailActivity, DeviceAssignmentActivity]", device.screens().toString());
        assertEquals("D-laptop", sent("POST", "assignments").getJSONArray("assignments").getJSONObject(0)
                .getJSONArray("devices").getJSONObject(0).getString("id"));
    }
}
