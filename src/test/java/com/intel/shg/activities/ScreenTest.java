package com.intel.shg.activities;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import android.app.Application;

import com.intel.shg.SHGApplication;
import com.zenrivio.shp.ShpSdk;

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
 * against the cloud stand-in, and signs out at its end, as the app's own sign-out does, so that the app's
 * static stores hold nothing of it for the next test (a phone would start a new process).
 */
public abstract class ScreenTest {
    protected Device device;
    protected Application app;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        ShpRoutes.reset();
        device = new Device();
        device.boot();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ((SHGApplication) app).setLoggedIn(false);
        ShpSdk.clearSession();
        ShpRoutes.reset();
    }

    protected void steps(String... steps) throws Exception {
        for (String step : steps) {
            device.step(step);
        }
    }

    /** Lets the device run until the screen shows text (the activity's name, a view's text). */
    protected void until(String text) throws Exception {
        for (int i = 0; i < 200 && !device.screen().contains(text); i++) {
            device.settle(100);
        }
        assertThat(device.screen(), containsString(text));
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
