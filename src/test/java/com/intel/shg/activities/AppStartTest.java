/*
 * Drives the app on a simulated device from the launcher through splash, tour, permissions, e-mail
 * entry, sign-up and sign-in. Each test scripts user steps as strings and checks the rendered
 * screen text, the activity stack and the intents sent outside the app. Accounts are seeded first
 * by posting to the cloud account endpoint through account(), so a later sign-in finds them. The
 * later tests isolate single branches: routing on a second start, a permanent permission denial
 * that leads to app settings, the password rules called directly on CreateAccountActivity, and two
 * sign-in error replies.
 */
package com.intel.shg.activities;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.intel.shg.SHGApplication;
import com.intel.shg.notification.AppPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import device.Device;

/**
 * Jobs A1-A10: the app from its launcher activity on the device of the start (device.Device), against
 * the cloud stand-in, each on a fresh install; then the branches they rest on: routeOnStart's three ways,
 * the permanent denial, the password rules, the sign-in error codes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = Device.PhoneActivityManager.class)
public class AppStartTest extends ScreenTest {
    /**
     * The seeded address and password; PASSWORD has upper case, lower case, a digit and nine
     * characters, so it meets the rules that passwordRules checks.
     */
    private static final String EMAIL = "known@example.com";
    private static final String PASSWORD = "Secret123";

    /** An account made on another phone with a router of the home network; the reply (its tokens). */
    private JSONObject account(String email, String password, String routerId) throws Exception {
        // The token argument is null because the account is being created, not signed in. The
        // reply is returned so a caller can read its router_info tokens, as signInErrorCodes does.
        return post("/shp/v1/account", null, new JSONObject().put("email", email).put("password", password).put("router_id", routerId));
    }

    private boolean loggedIn() {
        // Reads the login state from the application object rather than from the screen.
        return ((SHGApplication) app).isLoggedIn();
    }

    @Test
    public void a1LauncherRoutesThroughSplashToTourAndALinkToo() throws Exception {
        device.launch();
        steps("back", "wait 3500"); // left during the splash: the app stays closed
        // An empty stack shows that back during the splash closed the app, and the splash did not
        // move on after the wait.
        assertEquals("[]", device.screens().toString());
        device.launch();
        assertEquals("SplashActivity", device.top().getClass().getSimpleName());
        until("activity: TourSplashActivity");
        steps("back", "open shgw://home");
        // The deep link opened over the tour leaves only the tour on the stack at this point.
        assertEquals("[TourSplashActivity]", device.screens().toString());
    }

    @Test
    public void a2TourPagesThenLoginAsTheAppRoutes() throws Exception {
        device.launch();
        until("activity: TourSplashActivity");
        assertThat(device.screen(), containsString("1 / 4"));
        // Three Next clicks move from page 1 to page 4 of 4, where the button reads Get started.
        steps("click Next", "click Next", "click Next");
        assertThat(device.screen(), containsString("btnNext (AppCompatButton): Get started"));
        steps("click Get started");
        assertEquals("[PermissionInfoActivity]", device.screens().toString());
    }

    @Test
    public void a3PermissionsDeniedAskedAgainAllowed() throws Exception {
        // With the tour hidden, the launcher goes straight to the permissions screen that the
        // until below expects.
        AppPrefs.setShowTour(app, false);
        device.launch();
        until("activity: PermissionInfoActivity");
        // One denial at the system prompt leaves the explanation text; the two-denial route to
        // settings is covered in permissionsDeniedTwiceOpenTheAppSettings.
        steps("click btnDeny", "click Ask again", "deny");
        assertThat(device.screen(), containsString("Secure Home needs the phone state and accounts permissions to work."));
        steps("click Ask again", "allow");
        assertEquals("[EmailVerificationActivity]", device.screens().toString());
    }

    @Test
    public void a4EmailDecidesSignUpOrSignIn() throws Exception {
        account(EMAIL, PASSWORD, "R-1001");
        startAtEmailEntry();
        // An address without an @ gives the validation message and keeps btn_login disabled.
        steps("type login_form_username not-an-email", "click Enter your email");
        assertThat(device.screen(), containsString("Enter a valid email address"));
        assertThat(device.screen(), containsString("btn_login (AppCompatButton) [disabled]"));
        steps("type login_form_username new@example.com", "click btn_login");
        until("activity: CreateAccountActivity");
        assertThat(device.screen(), containsString("login_form_username (AppCompatEditText): new@example.com"));
        // back to e-mail entry with the address (a String extra)
        steps("click Use another email");
        assertThat(device.screen(), containsString("login_form_username (AppCompatEditText): new@example.com"));
        steps("type login_form_username " + EMAIL, "click btn_login");
        until("activity: LoginActivity");
        assertThat(device.screen(), containsString("login_form_username (AppCompatEditText): " + EMAIL));
    }

    @Test
    public void a5LogIn() throws Exception {
        account(EMAIL, PASSWORD, "R-1001");
        // A wrong password comes first, to check the error dialog and that a retry on the same
        // screen still signs in.
        logIn(EMAIL, "Wrong1234");
        until("Wrong email or password.");
        steps("click OK", "type login_field_password " + PASSWORD, "click btn_login");
        until("activity: MainActivity");
        assertTrue(loggedIn());
        // A successful sign-in stores the signed-in address as the last user.
        assertEquals(EMAIL, AppPrefs.getLastUser(app));
    }

    @Test
    public void a6CreateAccountAndAssociateThisRouter() throws Exception {
        startAtEmailEntry();
        steps("type login_form_username new@example.com", "click btn_login");
        until("activity: CreateAccountActivity");
        // The mismatched confirmation, Secret124, must be caught on screen before the account is
        // created.
        steps("type login_field_password Secret123", "type login_confirm_password Secret124", "click Create an account");
        assertThat(device.screen(), containsString("The passwords do not match."));
        steps("type login_confirm_password Secret123", "click btn_create_account");
        // Creating the account associates this phone's router, so the connected screen comes
        // before MainActivity.
        until("Your router is connected.");
        steps("click btnGetStarted");
        until("activity: MainActivity");
        assertTrue(loggedIn());
    }

    @Test
    public void a7RecoverPassword() throws Exception {
        account(EMAIL, PASSWORD, "R-1001");
        toSignIn(EMAIL);
        steps("click Forgot password?");
        // The recovery screen is prefilled with the address carried over from sign-in.
        assertThat(device.screen(), containsString("login_form_username (AppCompatEditText): " + EMAIL));
        steps("click btn_email_me");
        until("activity: PasswordRecoverySuccessActivity");
        assertThat(device.screen(), containsString("tv_email (AppCompatTextView): " + EMAIL));
        steps("click OK");
        assertEquals("[EmailVerificationActivity]", device.screens().toString());
    }

    @Test
    public void a8LicenceAndPrivacyLinksOpenTheTerms() throws Exception {
        account(EMAIL, PASSWORD, "R-1001");
        startAtEmailEntry();
        // License Agreement is clicked on the e-mail screen and Privacy Notice on the sign-in
        // screen, which gives the two outside intents checked below.
        steps("click License Agreement", "type login_form_username " + EMAIL, "click btn_login");
        until("activity: LoginActivity");
        steps("click Privacy Notice");
        assertEquals(2, device.outside.size());
        for (Intent link : device.outside) {
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            // Both links open the same tos_url string.
            assertEquals(app.getString(com.arris.securehomeplatform.R.string.tos_url), link.getDataString());
        }
    }

    @Test
    public void a9LogOutByResettingTheLastRouter() throws Exception {
        account(EMAIL, PASSWORD, "R-1001");
        logIn(EMAIL, PASSWORD);
        until("activity: MainActivity");
        // Resetting the account's one router ends the session, so the stack returns to e-mail
        // entry and loggedIn turns false.
        steps("click burgerIcn", "click Help", "click factoryResetRl", "click Proceed");
        until("activity: RouterResetActivity");
        steps("click btnDone");
        assertEquals("[EmailVerificationActivity]", device.screens().toString());
        assertFalse(loggedIn());
    }

    @Test
    public void a10MainScreenPanes() throws Exception {
        account(EMAIL, PASSWORD, "R-1001");
        logIn(EMAIL, PASSWORD);
        until("gauge (Gauges)");
        steps("click upArrowLayout");
        assertThat(device.screen(), containsString("notificationPane"));
        steps("back", "click downArrowLayout");
        until("Mia's tablet");
        steps("back", "click burgerIcn", "click Parental control");
        until("profile_name (AppCompatTextView): Mia");
        steps("wait 600", "back", "click topRightIv", "click Settings");
        assertThat(device.screen(), containsString("Time zone"));
        steps("click burgerIcn", "click Help");
        assertThat(device.screen(), containsString("Contact us"));
        steps("click burgerIcn", "click About");
        assertThat(device.screen(), containsString("Quick tour"));
        steps("back");
        assertThat(device.screen(), containsString("homePane"));
    }

    @Test
    public void routeOnStartLogInWhenLoggedOutLandingWhenLoggedIn() throws Exception {
        // logged out, tour hidden, permissions not granted: the permissions screen
        AppPrefs.setShowTour(app, false);
        device.launch();
        until("activity: PermissionInfoActivity");
        // logged in: the main screen (the app is left, then started again)
        account(EMAIL, PASSWORD, "R-1001");
        // The account is seeded before permissions are allowed, so the sign-in that follows finds
        // it.
        steps("click btnAllow", "allow");
        quiet();
        steps("type login_form_username " + EMAIL, "click btn_login");
        until("activity: LoginActivity");
        steps("type login_field_password " + PASSWORD, "click btn_login");
        until("coachMarkRl");
        // Each back dismisses one coach-mark dialog, and the loop repeats until none is shown.
        while (device.dialog() != null) { // the first landing's coach marks
            steps("back");
        }
        // Back from the main screen closes the app; the relaunch then routes straight to
        // MainActivity because the session is kept.
        steps("back");
        assertEquals("[]", device.screens().toString());
        device.launch();
        until("activity: MainActivity");
    }

    @Test
    public void permissionsDeniedTwiceOpenTheAppSettings() throws Exception {
        AppPrefs.setShowTour(app, false);
        device.launch();
        until("activity: PermissionInfoActivity");
        // The second denial after Ask again leads to a Settings button, which sends the
        // application details intent for this package.
        steps("click btnAllow", "deny", "click Ask again", "deny", "click Settings");
        Intent settings = device.outside.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void passwordRules() throws Exception {
        startAtEmailEntry();
        steps("type login_form_username new@example.com", "click btn_login");
        until("activity: CreateAccountActivity");
        CreateAccountActivity screen = (CreateAccountActivity) device.top();
        // Passw0rd, at 8 characters with upper case, lower case and a digit, is accepted. Adding
        // 24 letters (32 characters) still passes; adding 25 (33) fails, and so does the
        // 7-character Passw0r.
        assertTrue(screen.isValidPassword("Passw0rd"));
        assertTrue(screen.isValidPassword("Passw0rd" + "abcdefghijklmnopqrstuvwx"));
        assertFalse(screen.isValidPassword("Passw0r"));
        assertFalse(screen.isValidPassword("Passw0rd" + "abcdefghijklmnopqrstuvwxy"));
        // Each of the remaining three cases lacks one character class: upper case, lower case or
        // digit.
        assertFalse(screen.isValidPassword("passw0rd"));
        assertFalse(screen.isValidPassword("PASSW0RD"));
        assertFalse(screen.isValidPassword("Password"));
        // a weak password shows the rule
        steps("type login_field_password secret", "type login_confirm_password secret", "click Create an account");
        assertThat(device.screen(), containsString(app.getString(com.arris.securehomeplatform.R.string.chk_pwd)));
        assertThat(device.screen(), containsString("btn_create_account (AppCompatButton) [disabled]"));
    }

    @Test
    public void signInErrorCodes() throws Exception {
        // 40101: an account locked by failed sign-ins elsewhere
        account(EMAIL, PASSWORD, "R-1001");
        // Five posts with a wrong password are expected to lock the account, as the "Too many
        // failed attempts." message checked next shows.
        for (int i = 0; i < 5; i++) {
            post("/shp/v1/account", null, new JSONObject().put("email", EMAIL).put("password", "Wrong1234"));
        }
        logIn(EMAIL, PASSWORD);
        until("Too many failed attempts.");
        steps("click OK");
        // After the lock dialog the app goes back to e-mail entry and keeps the address.
        assertEquals("[EmailVerificationActivity]", device.screens().toString());
        assertThat(device.screen(), containsString("login_form_username (AppCompatEditText): " + EMAIL));
        // 40404: an account left without a router; signing in associates this phone's router
        JSONObject other = account("other@example.com", PASSWORD, "R-4004").getJSONArray("router_info").getJSONObject(0);
        post("/shp/v1/router/reset", other.getString("access_token"), new JSONObject());
        steps("type login_form_username other@example.com", "click btn_login");
        until("activity: LoginActivity");
        steps("type login_field_password " + PASSWORD, "click btn_login");
        until("connectIntroView");
        // Signing in lands on the router connect intro, and no sign-in button is left on screen.
        assertThat(device.screen(), not(containsString("btn_login (")));
    }
}
