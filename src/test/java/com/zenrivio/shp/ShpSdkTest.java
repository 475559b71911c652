package com.zenrivio.shp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.shp.csp.CspClient;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.security.SecureStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;
import cloud.ShpRoutes;

/**
 * Jobs S1-S9 and S20 of the SDK through its public calls against the cloud stand-in, then the error
 * paths the callers branch on. Accounts stay in the stand-in for the whole run, so each test uses
 * its own router of the seed (or the shared account of ann).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShpSdkTest {
    private static final String ANN = "ann@example.com";
    /**
     * Static so it outlives a test instance: only the first annLoggedIn of a run signs ann up.
     */
    private static boolean annSignedUp;
    /**
     * Static so the static accountPosts can read the log; setUp assigns it on every test.
     */
    private static CloudServer cloud;
    private Context context;

    /** What a call answered: null while waiting, "ok" or the SdkException's code. */
    private static final class Outcome implements ApiRequest.ResultListener, ShpSdk.InitCallback {
        /**
         * Written from SDK callbacks and read by the polling await, hence an atomic reference.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void onSuccess() {
            // compareAndSet keeps the first answer; any later callback is ignored.
            result.compareAndSet(null, "ok");
        }

        @Override
        public void onFailure(SdkException e) {
            result.compareAndSet(null, e.errorCode);
        }

        @Override
        public void onError(SdkException e) {
            // Reported the same way as onFailure, so both callback interfaces feed one result.
            onFailure(e);
        }

        /**
         * Polls every 10 ms for up to 15 s, idling the main looper each time; it returns null on
         * timeout, so the caller's assert fails on null.
         */
        Object await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 15000; result.get() == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return result.get();
        }
    }

    @Before
    public void setUp() {
        cloud = CloudServer.start();
        context = RuntimeEnvironment.getApplication();
        // a phone's memory class (Robolectric's is 0), which the cloud client sizes its caches by
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
    }

    @After
    public void tearDown() {
        ShpSdk.clearSession();
    }

    /**
     * A null map is the app's own start; partnerInitialiseLogsInWithTheCallersParameters passes a
     * map for a start with the caller's parameters.
     */
    private Object initialize(Map<String, String> params) throws InterruptedException {
        Outcome outcome = new Outcome();
        ShpSdk.initialize(context, "1388", null, params, outcome);
        return outcome.await();
    }

    private Object logIn(String email, String password) throws InterruptedException {
        Outcome outcome = new Outcome();
        AuthClient.getInstance().logIn(email, password, "en-US", outcome);
        return outcome.await();
    }

    private Object signUp(String email, String routerId) throws InterruptedException {
        Outcome outcome = new Outcome();
        // The password is always "pw-" plus the e-mail, which later logIn calls rely on.
        AuthClient.getInstance().signUp(email, "pw-" + email, routerId, "en-US", outcome);
        return outcome.await();
    }

    /** Logs in as ann (signed up with the router R-2002 on first use). */
    private void annLoggedIn() throws InterruptedException {
        initialize(null);
        // Sign-up logs in as well, so either branch leaves ann logged in with R-2002 active.
        assertEquals("ok", annSignedUp ? logIn(ANN, "pw-" + ANN) : signUp(ANN, "R-2002"));
        annSignedUp = true;
    }

    @Test
    public void initialiseLoadsTheSavedRoutersWithProfilesAndSubscription() throws Exception {
        // A fresh device has no session: 10003, on which the app goes on to the e-mail check.
        assertEquals(10003, initialize(null));
        // A failed initialise leaves the SDK uninitialised.
        assertFalse(ShpSdk.isInitialized());
        annLoggedIn();

        // Forces a full initialise while the saved session stays, so the next call has to load the
        // saved routers.
        ShpSdk.markUninitialized();
        assertEquals("ok", initialize(null));
        assertTrue(ShpSdk.isInitialized());
        RouterConfig router = RouterManager.getInstance().activeRouter;
        assertEquals("R-2002", router.getRouterId());
        assertEquals("Office", router.getRouterName());
        assertTrue(router.getSubscription().isSoftReset());
        assertFalse(router.getSubscription().isVoiceCommand());
    }

    @Test
    public void logInLoadsTheAccountsRouters() throws Exception {
        annLoggedIn();
        // With the session cleared, only the login can bring the routers back.
        ShpSdk.clearSession();

        assertEquals("ok", logIn(ANN, "pw-" + ANN));
        assertTrue(ShpSdk.isInitialized());
        assertEquals("R-2002", RouterManager.getInstance().activeRouter.getRouterId());
        assertEquals(ANN, RouterManager.getInstance().activeRouter.getUserId());
    }

    @Test
    public void signUpWithTheRouterOfTheLan() throws Exception {
        initialize(null);
        setWifi(true);
        // On Wi-Fi the router of the LAN is read; routerIdComesFromIdsJsOnWifiOnly expects R-1001
        // here.
        String routerId = (String) fetchUserProfile();

        assertEquals("ok", signUp("cat@example.com", routerId));
        // the cloud client's id goes with it
        assertNotNull(CspClient.getInstance().getRoutingId());
        // The sign-up body's csp_id is the cloud client's routing id.
        assertEquals(CspClient.getInstance().getRoutingId(), cloud.received("POST", "/shp/v1/account").json().getString("csp_id"));
        assertEquals("R-1001", RouterManager.getInstance().activeRouter.getRouterId());
        assertTrue(ShpSdk.isInitialized());
        // the same router again: already associated
        assertEquals(40010, signUp("dan@example.com", "R-1001"));
    }

    @Test
    public void partnerInitialiseLogsInWithTheCallersParameters() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("router_id", "R-3003");
        params.put("locale", "en-us");

        assertEquals("ok", initialize(params));
        assertTrue(ShpSdk.isInitialized());
        RouterConfig router = RouterManager.getInstance().activeRouter;
        assertEquals("R-3003", router.getRouterId());
        assertEquals("Cabin", router.getRouterName());

        // two saved routers whose tokens expire and can no longer be refreshed: the same parameters log
        // in again once, not once a router
        JSONArray saved = new JSONArray();
        for (String id : new String[] {"R-3003", "R-4004"}) {
            saved.put(new JSONObject().put("router_id", id).put("refresh_token", "revoked-" + id).put("expires_in", 0));
        }
        SecureStore.getDefaultInstance().putEncrypted("router_info", new JSONObject().put("router_info", saved).toString());
        // Counted before and after, because the log holds account posts from every earlier test of
        // the run.
        int logIns = accountPosts();
        ShpSdk.markUninitialized();
        assertEquals("ok", initialize(params));
        // Exactly one more login with the parameters, not one per router.
        assertEquals(logIns + 1, accountPosts());
    }

    private static int accountPosts() {
        int posts = 0;
        synchronized (cloud) {
            for (CloudServer.Request request : cloud.requests) {
                posts += request.method.equals("POST") && request.path.equals("/shp/v1/account") ? 1 : 0;
            }
        }
        return posts;
    }

    @Test
    public void logOutRevokesTheTokensAndClearsTheSession() throws Exception {
        annLoggedIn();
        // Kept to compare with what the logout request sends.
        String token = RouterManager.getInstance().activeRouter.getAccessToken();

        Outcome outcome = new Outcome();
        AuthClient.getInstance().logOut(outcome);
        assertEquals("ok", outcome.await());
        assertFalse(ShpSdk.isInitialized());
        assertTrue(RouterManager.getInstance().routers.isEmpty());
        // The first token in the logout body is the access token the session had.
        assertEquals(token, cloud.received("POST", "/shp/v1/account/logout").json().getJSONArray("tokens").getString(0));
    }

    @Test
    public void ebizCheckTellsKnownFromUnknownAccounts() throws Exception {
        annLoggedIn();

        Outcome known = new Outcome();
        AuthClient.getInstance().checkEbizAccount(ANN, known);
        assertEquals("ok", known.await());
        // lastAccountJson holds the account the check found.
        assertEquals(ANN, new JSONObject(AuthClient.getInstance().lastAccountJson).getString("email"));

        Outcome unknown = new Outcome();
        AuthClient.getInstance().checkEbizAccount("nobody@example.com", unknown);
        // An unknown e-mail gives 40406.
        assertEquals(40406, unknown.await());
    }

    @Test
    public void forgotPasswordAsksForTheResetMail() throws Exception {
        annLoggedIn();
        // Forgot password is asked with no one logged in, after a fresh initialise.
        ShpSdk.clearSession();
        initialize(null);

        Outcome outcome = new Outcome();
        AuthClient.getInstance().forgetPassword(ANN, "en-US", outcome);
        assertEquals("ok", outcome.await());
        assertEquals(ANN, cloud.received("POST", "/shp/v1/account/password/forgot").json().getString("user_id"));
    }

    @Test
    public void anExpiredTokenIsRefreshedOnInitialise() throws Exception {
        // Tokens issued at this login live 1 s; finally puts back 86400 for the tests after.
        ShpRoutes.tokenSeconds = 1;
        try {
            annLoggedIn();
        } finally {
            ShpRoutes.tokenSeconds = 86400;
        }
        String expired = RouterManager.getInstance().activeRouter.getAccessToken();
        // 1.1 s is longer than the 1 s lifetime, so the saved token has expired.
        Thread.sleep(1100);

        ShpSdk.markUninitialized();
        assertEquals("ok", initialize(null));
        assertNotNull(cloud.received("POST", "/shp/v1/token/refresh"));
        // Initialise sent a refresh and the active router holds a new access token.
        assertFalse(expired.equals(RouterManager.getInstance().activeRouter.getAccessToken()));
    }

    @Test
    public void routerIdComesFromIdsJsOnWifiOnly() throws Exception {
        initialize(null);
        setWifi(false);
        // On mobile data the router id cannot be fetched and the call ends in 10005.
        assertEquals("error 10005", fetchUserProfile());
        setWifi(true);
        assertEquals("R-1001", fetchUserProfile());
    }

    @Test
    public void aChangedCspIdIsUploaded() throws Exception {
        annLoggedIn();
        String token = RouterManager.getInstance().activeRouter.getAccessToken();

        // as the cloud client does when enrollment hands it another id (BasicEnrollment)
        CspCore.sendNewDeviceId("com.zenrivio.shp.deviceId", "csp-new-7");
        // Polls up to 1000 times at 10 ms, about 10 s, until the upload appears in the log.
        for (int i = 0; i < 1000 && cloud.received("POST", "/shp/v1/cspid") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        CloudServer.Request upload = cloud.received("POST", "/shp/v1/cspid");
        assertEquals("csp-new-7", upload.json().getString("cspid"));
        // The upload is made with the logged-in user's token.
        assertEquals("Bearer " + token, upload.header("Authorization"));
    }

    @Test
    public void loginErrorsWrongPasswordAndLockedAccount() throws Exception {
        initialize(null);
        assertEquals("ok", signUp("eve@example.com", "R-4004"));
        ShpSdk.clearSession();

        // A wrong password gives 40103, an unknown account 40404.
        assertEquals(40103, logIn("eve@example.com", "wrong"));
        assertEquals(40404, logIn("nobody@example.com", "pw"));
        // Together with the one above, four wrong passwords in a row.
        for (int i = 0; i < 3; i++) {
            logIn("eve@example.com", "wrong");
        }
        // The account is now locked (40101), and the right password does not lift it.
        assertEquals(40101, logIn("eve@example.com", "wrong"));
        assertEquals(40101, logIn("eve@example.com", "pw-eve@example.com"));
    }

    @Test
    public void callsAfterLogOutFailWith10001() throws Exception {
        annLoggedIn();
        // Kept before logging out so its device list can be called afterwards.
        RouterConfig router = RouterManager.getInstance().activeRouter;
        Outcome logOut = new Outcome();
        AuthClient.getInstance().logOut(logOut);
        assertEquals("ok", logOut.await());

        Outcome outcome = new Outcome();
        router.getDeviceList().refresh(outcome);
        // A call made after logout fails with 10001.
        assertEquals(10001, outcome.await());
    }

    @Test
    public void noReplyFailsWith10006() throws Exception {
        initialize(null);
        ShpUrls.setServiceUrl("CSP_SHP_RouterApi", "http://127.0.0.1:9/");
        try {
            Outcome outcome = new Outcome();
            AuthClient.getInstance().checkEbizAccount(ANN, outcome);
            assertEquals(10006, outcome.await());
        } finally {
            ShpUrls.setServiceUrl("CSP_SHP_RouterApi", cloud.url());
        }
    }

    /**
     * Returns the router id, "error " plus the code, or null if nothing came back within about 15
     * s (1500 polls of 10 ms).
     */
    private Object fetchUserProfile() throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        ShpSdk.fetchUserProfile(new ShpSdk.ResultCallback() {
            @Override
            public void onSuccess(String routerId) {
                result.set(routerId);
            }

            @Override
            public void onError(SdkException e) {
                result.set("error " + e.errorCode);
            }
        });
        for (int i = 0; i < 1500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /**
     * Makes the active network a connected Wi-Fi or mobile one, the only thing fetchUserProfile's
     * outcome changes with in these tests.
     */
    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }
}
