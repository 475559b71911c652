package com.intel.shg.activities;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.intel.shg.SHGApplication;
import com.intel.shg.notification.AppPrefs;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.router.NotificationManager2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cloud.CloudServer;
import cloud.ShpRoutes;
import device.Device;

/**
 * What the screen tests share: each test is a fresh install on the device of the start (device.Device)
 * against the cloud stand-in, and at its end lets the app's loads finish and signs out, as the app's own
 * sign-out does, so that the app's static stores hold nothing of it for the next test (a phone would start
 * a new process).
 */
public abstract class ScreenTest {
    protected Device device;
    protected Application app;
    /** The stand-in's calls before this test. */
    protected int before;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        ShpRoutes.reset();
        while (CloudServer.start().takePush() != null) {
            // an earlier test's pushes (a finished scan, a new device) are not this phone's
        }
        device = new Device();
        device.boot();
        app = RuntimeEnvironment.getApplication();
        before = device.cloud().requests.size();
    }

    @After
    public void tearDown() throws Exception {
        quiet(); // the loads under way end in this test, not in the next one's app
        ((SHGApplication) app).setLoggedIn(false);
        ShpSdk.clearSession();
        NotificationManager2.getInstance().reset(); // the next phone's SDK notifications go to its own app
        ShpRoutes.reset();
    }

    protected void steps(String... steps) throws Exception {
        for (String step : steps) {
            device.step(step);
        }
    }

    /** Lets the device run until the screen shows text (the activity's name, a view's text) and no progress. */
    protected void until(String text) throws Exception {
        for (int i = 0; i < 200 && (!device.screen().contains(text) || device.screen().contains("ivProgressBar")); i++) {
            device.settle(100);
        }
        assertThat(device.screen(), containsString(text));
    }

    /** The body of this test's last call whose method and path (after /shp/v1/) match, answered 200; null if none. */
    protected JSONObject sent(String method, String path) throws Exception {
        for (int i = device.cloud().requests.size() - 1; i >= before; i--) {
            CloudServer.Request call = device.cloud().requests.get(i);
            if (call.method.equals(method) && call.path.matches("/shp/v1/" + path)) {
                assertEquals(200, call.replied);
                return call.body.isEmpty() ? new JSONObject() : call.json();
            }
        }
        return null;
    }

    /**
     * The parent of the seed's home (an account made on another phone with R-1001; tour, tips and coach
     * marks seen, permissions granted) signs in on this phone.
     */
    protected void signInAsParent() throws Exception {
        post("/shp/v1/account", null, new JSONObject().put("email", "parent@example.com").put("password", "Secret123")
                .put("router_id", "R-1001"));
        AppPrefs.setPauseCoachShown(app, true);
        AppPrefs.setScanCoachShown(app, true);
        AppPrefs.setDeviceBlockCoach(app, true);
        AppPrefs.setDeviceEditCoach(app, true);
        AppPrefs.setDeviceProtectionCoach(app, true);
        AppPrefs.setDeviceDetailCoach(app, true);
        AppPrefs.setBlockedDeviceCoach(app, true);
        AppPrefs.setVulnerabilityCoachShown(app, true);
        AppPrefs.setListVulnerabilityCoachShown(app, true);
        AppPrefs.setSecurityScoreCoach(app, true);
        AppPrefs.setSwipeCardCoach(app, true);
        logIn("parent@example.com", "Secret123");
    }

    /** A user who has seen the tour and the home tips and granted the permissions: the start ends on e-mail entry. */
    protected void startAtEmailEntry() throws Exception {
        AppPrefs.setShowTour(app, false);
        AppPrefs.setHomeSetOne(app, true);
        AppPrefs.setHomeSetTwo(app, true);
        AppPrefs.setHomeSetThree(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        device.launch();
        until("activity: EmailVerificationActivity");
        quiet();
    }

    protected void toSignIn(String email) throws Exception {
        startAtEmailEntry();
        steps("type login_form_username " + email, "click btn_login");
        until("activity: LoginActivity");
    }

    protected void logIn(String email, String password) throws Exception {
        toSignIn(email);
        steps("type login_field_password " + password, "click btn_login");
    }

    /**
     * Lets the device run until the stand-in has had no call for a second: the app's start-up (the SDK's
     * initialisation from SHGApplication.onCreate) or its loads are over. A user quicker than that can meet
     * the SDK initialising twice at once.
     */
    protected void quiet() throws Exception {
        int calls = -1;
        for (int still = 0, i = 0; still < 5 && i < 100; i++) {
            device.settle(200);
            still = calls == device.cloud().requests.size() ? still + 1 : 0;
            calls = device.cloud().requests.size();
        }
    }

    /** A call to the stand-in from another phone (token: its bearer, or null); the reply. */
    protected JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(device.cloud().url() + path).openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            call.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = call.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String((call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8));
    }
}
