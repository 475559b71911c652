package com.intel.shg.activities;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.zenrivio.shp.router.RouterManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import device.Device;

/**
 * Jobs A21-A25 from the main screen's menu on the device of the start (device.Device), against the cloud
 * stand-in: routers (add, rename, switch, factory reset), network controls, home/away, voice, settings,
 * about and help; then the branches they rest on: features the subscription lacks are left out, a save
 * that fails keeps its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = Device.PhoneActivityManager.class)
public class RoutersAndControlsTest extends ScreenTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "Secret123";

    /** An account made on another phone with the routers given (the first at sign-up, the others added). */
    private void account(String... routerIds) throws Exception {
        JSONObject tokens = post("/shp/v1/account", null, new JSONObject().put("email", EMAIL).put("password", PASSWORD)
                .put("router_id", routerIds[0])).getJSONArray("router_info").getJSONObject(0);
        for (int i = 1; i < routerIds.length; i++) {
            post("/shp/v1/routers", tokens.getString("access_token"), new JSONObject().put("router_id", routerIds[i]));
        }
    }

    /** The user, past the tour, the home tips and the permissions, signs in on this phone: the main screen. */
    private void signIn(String... routerIds) throws Exception {
        account(routerIds);
        logIn(EMAIL, PASSWORD);
        until("gauge (Gauges)");
    }

    private void menu(String item) throws Exception {
        steps("click burgerIcn", "click " + item);
    }

    /** The router the main screen shows (no id: the SDK's active one). */
    private String routerShown() {
        return RouterManager.getInstance().getRouterById(((BaseActivity) device.top()).getRouterId()).getRouterId();
    }

    /** The row of a list that shows the text. */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a21AddRenameSwitchResetRouters() throws Exception {
        signIn("R-2002", "R-4004"); // the phone is on the home router's Wi-Fi (R-1001)
        assertEquals("R-2002", routerShown());
        menu("Add router");
        until("btnGetStarted (AppCompatButton): Next");
        steps("click btnGetStarted", "type router_final_name");
        assertThat(device.screen(), containsString("get_started (AppCompatButton) [disabled]"));
        steps("type router_final_name My home", "click get_started");
        until("activity: MainActivity");
        assertEquals("My home", RouterManager.getInstance().getRouterById("R-1001").getRouterName());
        menu("Switch router");
        assertThat(device.screen(), containsString("Office"));
        assertThat(device.screen(), containsString("My home"));
        steps("item router_list 2");
        until("gauge (Gauges)");
        assertEquals("R-1001", routerShown());
        // factory reset of the router shown: the after-reset screen, its help, the switch dialog
        menu("Help");
        steps("click factoryResetRl", "click Proceed");
        until("title (AppCompatTextView): My home was reset");
        steps("click tvHelp");
        assertThat(device.screen(), not(containsString("factoryResetRl")));
        steps("back", "click btnDone", "item router_list 1");
        until("gauge (Gauges)");
        assertEquals("[MainActivity]", device.screens().toString());
        assertEquals("R-4004", routerShown());
    }

    @Test
    public void a22NetworkControlsDeviceListsAndInfo() throws Exception {
        signIn("R-1001");
        menu("Network controls");
        until("switch_item_rap (SwitchCompat):  [on]");
        steps("click iv_info_lan");
        assertThat(device.screen(), containsString(app.getString(R.string.rt_cnslan_info_desc)));
        // remote login: the phone may log in until its switch is saved off
        steps("back", "click rl_remote_login_protection");
        until("android-7f3a");
        steps("check switch_item_two off", "click saveButton", "back", "click rl_remote_login_protection");
        until("android-7f3a");
        assertThat(device.screen(), containsString("Google\n  switch_item_two (SwitchCompat):  [off]"));
        // router console: the phone is listed (off) until its switch is saved on
        steps("back", "click rl_router_console_access_lan");
        until("android-7f3a");
        steps("check switch_item_two on", "click saveButton", "back", "click rl_router_console_access_lan");
        until("android-7f3a");
        assertThat(device.screen(), containsString("tv_manufacturer (AppCompatTextView): Google\n  switch_item_two (SwitchCompat):  [on]"));
    }

    @Test
    public void a23HomeAwayPhonesThenTurnedOn() throws Exception {
        signIn("R-1001");
        menu("Settings");
        steps("click haSettingsRl", "item rcViewHA 0", "click okIv");
        until("Turn on Home/Away now?");
        steps("click Turn on");
        until("activity: MainActivity");
        assertTrue(RouterManager.getInstance().getRouterById("R-1001").getHomeAwayController().isActive());
        steps("click haSettingsRl");
        assertThat(device.screen(), containsString("Google\n  deviceCheckIcn"));
    }

    @Test
    public void a24VoiceSetupCommandsAndSettings() throws Exception {
        signIn("R-1001");
        menu("Voice control");
        steps("click googleCnctBtn");
        assertThat(device.screen(), containsString("How to connect Google Home"));
        steps("back", "click googleCmndBtn");
        until("Hey Google, tell Secure Home to pause the internet");
        steps("back", "click alexaCmndBtn");
        until("Alexa, ask Secure Home to scan my network");
        steps("click btn_manage");
        until("switchOne (SwitchCompat):  [on]");
        assertThat(device.screen(), not(containsString("googleContainer")));
        steps("check switchOne off", "click saveButton");
        until("activity: AlexaCommandTasksActivity");
        // the settings row shows both assistants: Alexa's first command is saved off
        steps("back");
        menu("Settings");
        steps("click alexaSettingsRl");
        until("google_command_descriptionTv");
        until("switchOne");
        assertThat(device.screen(), containsString("Pause the internet\n  switchOne (SwitchCompat):  [off]"));
    }

    @Test
    public void a25TimeZoneAboutAndHelp() throws Exception {
        signIn("R-1001");
        menu("Settings");
        steps("click timezone_layout", "type search Berlin", "item timezoneList 0");
        until("Router time zone +01:00");
        assertEquals("Europe/Berlin", RouterManager.getInstance().getRouterById("R-1001").getTimezone());
        menu("About");
        steps("click versionTv");
        assertThat(device.screen(), containsString("Router: 3.2.1 Mobile app v"));
        steps("click OK", "click rate", "click tour");
        assertEquals("market://details?id=" + app.getPackageName(), device.outside.get(0).getDataString());
        steps("click Skip");
        menu("Help");
        steps("click using_shg");
        assertThat(device.screen(), containsString("toolbar_title (AppCompatTextView): Using Secure Home"));
        steps("item faqListView 3");
        assertThat(device.screen(), containsString(app.getResources().getStringArray(R.array.using_shg_answers)[3]));
        steps("back", "click contact", "click Email us");
        assertThat(device.outside.get(1).getDataString(), containsString("t=Email"));
    }

    @Test
    public void featuresTheSubscriptionLacksAreLeftOut() throws Exception {
        signIn("R-2002"); // no network controls, voice, home/away or parental control
        steps("click burgerIcn");
        assertThat(device.screen(), not(containsString("Network controls")));
        assertThat(device.screen(), not(containsString("Voice control")));
        assertThat(device.screen(), not(containsString("Parental control")));
        steps("click Settings");
        assertThat(device.screen(), not(containsString("haSettingsRl")));
        assertThat(device.screen(), not(containsString("alexaSettingsRl")));
    }

    @Test
    public void aSaveThatFailsKeepsTheScreen() throws Exception {
        signIn("R-1001");
        menu("Network controls");
        until("rl_remote_login_protection"); // the rules' sync is over: its progress no longer covers the screen
        steps("click rl_remote_login_protection");
        until("Door camera");
        // an excluded device can't be one of a rule's devices: the SDK refuses the list (10012)
        device.tap(row((ViewGroup) device.find("li_rmt_lgn_prct"), "Door camera").findViewById(R.id.switch_item_two));
        steps("click saveButton");
        assertThat(device.screen(), containsString("dialog:"));
        steps("click OK");
        assertEquals("RemoteLoginProtectionActivity", device.top().getClass().getSimpleName());
        assertTrue(device.find("saveButton").isClickable());
    }
}
