package com.zenrivio.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.zenrivio.csp.api.contract.Callback;
import com.zenrivio.csp.api.contract.ResponseListener;
import com.zenrivio.csp.api.core.ErrorCode;
import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.data.ClientIdData;
import com.zenrivio.csp.data.SessionIdData;
import com.zenrivio.csp.data.TokenData;
import com.zenrivio.csp.internal.base.device.EnvConfig;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.enrollment.DeviceIdentity;
import com.zenrivio.csp.internal.base.enrollment.DeviceInfoStore;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentStatus;
import com.zenrivio.csp.internal.base.policy.PolicyStore;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.scheduler.TaskStore;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.result.base.DefaultResult;
import com.zenrivio.csp.service.SdkInfoImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import cloud.CloudServer;
import cloud.CspRoutes;

/**
 * The cloud client core through the calls com.zenrivio.shp.csp.CspClient makes, against the cloud
 * stand-in. The core is a process-wide singleton (as in the app), so every test connects and
 * builds on whatever earlier tests left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CspCoreTest {
    /**
     * The application id every test here passes to the core; MessagingTest uses the same value.
     */
    static final String APP = "YOUR_CSP_APP_ID";

    /** Connected once and kept, as CspClient does: a connect waits up to 6 s once the core is up. */
    static ServiceClient client;

    CloudServer cloud;
    /**
     * Starts as Robolectric's Application for this test and is replaced by the core's own context
     * once a client is connected.
     */
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The device's memory class; Robolectric's default 0 is below any phone's (TelemetryAggregator sizes its cache by it).
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        cloud = CloudServer.start();
    }

    /**
     * Polls up to 300 times, each time idling the main looper so work posted there, such as the
     * core's callbacks, runs on the test thread, then sleeping 50 ms: about 15 s before giving up.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition that turns true during the last sleep
        // still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", done.call());
    }

    /**
     * The one-slot array lets the anonymous listener hand back the code; either callback fills it,
     * so the wait ends on success or failure and the caller reads which from status[0].
     */
    ServiceClient connect(final ErrorCode[] status) throws Exception {
        ServiceClient client = new ServiceClient.Builder(context).addApi(SdkInfoImpl.instance)
                .setListener(new ResponseListener() {
                    public void onSuccess(ErrorCode code) {
                        status[0] = code;
                    }

                    public void onFailure(ErrorCode code) {
                        status[0] = code;
                    }
                }).build();
        // Connecting is asynchronous: the answer only arrives through the listener, hence the wait
        // that follows.
        client.connect();
        await(() -> status[0] != null);
        // Switching is only possible once the core is up and holds its context.
        useCoreContext();
        return client;
    }

    /**
     * The core keeps the context it was first started with (one Application in an app); Robolectric
     * makes a new one per test, so the tests read and write the core's stores through the core's.
     */
    void useCoreContext() {
        // The scheduler singleton exposes the context the core was started with.
        context = TaskScheduler.getInstance(context).getContext();
    }

    /**
     * Only the first test of a run, or one after the connection dropped, pays for a connect; the
     * rest reuse the static client.
     */
    ServiceClient client() throws Exception {
        if (client == null || !client.isConnected()) {
            client = connect(new ErrorCode[1]);
        }
        // Done even when the client is reused, because setUp resets context to the new Application
        // on every test.
        useCoreContext();
        return client;
    }

    /** The requests the stand-in received since mark, whose path ends with the given one. */
    List<CloudServer.Request> requests(int mark, String path) {
        List<CloudServer.Request> out = new ArrayList<>();
        synchronized (cloud) {
            // Takes the log from mark to its current end: with mark 12 and 15 requests logged,
            // only entries 12, 13 and 14 are checked.
            for (CloudServer.Request r : cloud.requests.subList(mark, cloud.requests.size())) {
                // A suffix match, so "/SyncContext" matches whatever base path the core puts in
                // front of it.
                if (r.path.endsWith(path)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /**
     * The current log size, under the same lock requests() takes; passing it to requests()
     * afterwards limits the check to calls made since.
     */
    int mark() {
        synchronized (cloud) {
            return cloud.requests.size();
        }
    }

    /**
     * The cast is unchecked: T is whatever result type the caller assigns the answer to.
     */
    @SuppressWarnings("unchecked")
    static <T extends DefaultResult> T result(com.zenrivio.csp.api.contract.Result pending) throws Exception {
        final Object[] out = new Object[1];
        pending.setCallback(new Callback<T>() {
            public void onResult(T resp) {
                out[0] = resp;
            }
        });
        // A callback that delivers null looks like no answer at all and ends in await's timeout
        // assertion.
        await(() -> out[0] != null);
        return (T) out[0];
    }

    @Test
    public void envFileIsWrittenAndReadBack() {
        EnvConfig.writeEnvFile(context, "qa.net", true);
        // The assert below expects this write with false to leave "qa.net" in place.
        EnvConfig.writeEnvFile(context, "", false);
        assertEquals("qa.net", EnvConfig.getEnv(context));

        // With true the write replaces the stored value, as the next assert shows.
        EnvConfig.writeEnvFile(context, "", true);
        assertEquals("", EnvConfig.getEnv(context));
    }

    /**
     * Routing parameters go in as JSON text inside a string field, not as a nested object.
     */
    static String appInfoBody(String appId, String routing) throws Exception {
        return new JSONObject().put("application_id", appId).put("device_id_callback", "com.zenrivio.shp.deviceId")
                .put("op", "get").put("routing_params", routing).toString();
    }

    /**
     * Expects the success flag, then reads the first profile of the JSON array carried in the
     * value.
     */
    JSONObject appInfo(String appId, String routing) throws Exception {
        ClientIdData data = result(SdkInfoImpl.service.getAppInfo(client(), appInfoBody(appId, routing)));
        assertTrue(data.getFlag().isSet());
        return new JSONArray(data.getValue()).getJSONObject(0);
    }

    /**
     * Returns the primary_url of the first entry whose service_name matches, or null if none does.
     */
    static String url(JSONObject profile, String service) throws Exception {
        JSONArray urls = profile.getJSONArray("urls");
        for (int i = 0; i < urls.length(); i++) {
            if (urls.getJSONObject(i).getString("service_name").equals(service)) {
                return urls.getJSONObject(i).getString("primary_url");
            }
        }
        return null;
    }

    @Test
    public void appInfoCarriesTheServiceUrlsAndTheDeviceId() throws Exception {
        JSONObject profile = appInfo(APP, "{\"aff_id\":\"shg\",\"router_id\":\"R-1001\"}");

        assertEquals(APP, profile.getString("application_id"));
        assertEquals(cloud.url() + "/", url(profile, "CSP_SHP_RouterApi"));
        assertEquals(cloud.url() + "/policy/", url(profile, "CSP_Policy"));
        assertTrue(CspRoutes.isEnrolled(profile.getString("deviceid")));
    }

    @Test
    public void clientIdIsTheEnrolledId() throws Exception {
        SessionIdData id = result(SdkInfoImpl.service.getClientId(client(), APP));

        assertTrue(id.getFlag().isSet());
        assertTrue(CspRoutes.isEnrolled(id.getValue()));
    }

    @Test
    public void connectStartsTheCoreAndEnrollsSilently() throws Exception {
        // A fresh connect rather than client(), so this test sees the status the listener reports.
        ErrorCode[] status = new ErrorCode[1];
        ServiceClient client = connect(status);

        assertEquals("CONNECT_SUCCESSFUL", status[0].describe());
        assertTrue(client.isConnected());
        // Connecting has scheduled the policy refresh task.
        assertNotNull(TaskScheduler.getInstance(context).findTask(TaskType.POLICY_REFERSH_TASK));
        await(() -> CspRoutes.isEnrolled(new BasicEnrollment(context, APP, true).getClientId()));
    }

    @Test
    public void aDueTaskRunsOnScheduleAndSyncsTheContext() throws Exception {
        client();
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        String name = scheduler.findTask(TaskType.ENROLLMENT_DATA_UPLOAD_TASK).getName();
        // Seconds, the unit the task store works in.
        long now = System.currentTimeMillis() / 1000L;
        // Backdates the upload task's last run by four days (345600 s) so the scheduler finds it
        // due.
        new TaskStore(context).storeLastExecution(name, now - 4 * 86400);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2560, 0, 0); // 10 MB of 4 KB blocks
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 5120, 0, 0); // 20 MB
        int mark = mark();

        // Reloads the run times from the store, so the backdated value written through another
        // TaskStore is the one the scheduler uses.
        scheduler.loadLastExecutionTimes(context);
        // The log is read right after this call with no wait, so the task's SyncContext request
        // has to be sent before it returns.
        scheduler.executeNextTask(context);

        CloudServer.Request sync = requests(mark, "/SyncContext").get(0);
        JSONObject enroll = new JSONObject(sync.body).getJSONObject("enroll_request");
        assertEquals(200, sync.replied);
        // 10 MB of data storage plus 20 MB of external storage, as registered above, gives the
        // expected 30.
        assertEquals("30", enroll.getString("total_hd_space"));
        assertEquals(enroll.getString("client_id"), new BasicEnrollment(context, APP, true).getClientId());
        // A successful run records its time, so the stored last execution is no earlier than the
        // start of the test.
        assertTrue(new TaskStore(context).loadLastExecutions().get(name) >= now);
    }

    @Test
    public void policyIsFetchedAndStored() throws Exception {
        TokenData fetched = result(SdkInfoImpl.service.getPolicy(client(), APP));

        assertTrue(fetched.getFlag().isSet());
        // events_enabled comes from the stand-in's policy for the app, not from the built-in default
        assertTrue(new PolicyStore(context).get(APP).getPolicy().getSettings().isEnabled());
    }

    @Test
    public void discoveryNonceMismatchIsRetriedOnce() throws Exception {
        client();
        DeviceInfoStore store = new DeviceInfoStore(context);
        EnrollmentInfo enrolled = store.getDeviceInfo();
        String nonce = enrolled.getDeviceIdentity().getNonce();
        enrolled.getDeviceIdentity().setNonce("not-the-last-nonce");
        store.storeDeviceInfo(enrolled);
        int mark = mark();
        // The real nonce is put back in finally, so later tests on the shared core do not keep the
        // wrong one.
        try {
            // The aff_id "nonce-test" marks this test's discovery requests so the count below
            // ignores any others.
            result(SdkInfoImpl.service.getAppInfo(client(), appInfoBody(APP, "{\"aff_id\":\"nonce-test\"}")));
        } finally {
            enrolled.getDeviceIdentity().setNonce(nonce);
            store.storeDeviceInfo(enrolled);
        }
        List<CloudServer.Request> tries = new ArrayList<>();
        for (CloudServer.Request r : requests(mark, "/applicationurls")) {
            if (r.body.contains("nonce-test")) {
                tries.add(r);
            }
        }
        // Exactly two discovery calls: the first and one retry; the retry is also answered 400,
        // and no third call follows.
        assertEquals(2, tries.size());
        assertEquals(400, tries.get(1).replied);
    }

    @Test
    public void unknownClientIdIsRegisteredOffline() throws Exception {
        client();
        long now = System.currentTimeMillis() / 1000L;
        DeviceIdentity identity = new DeviceIdentity();
        identity.setClientId(UUID.randomUUID().toString());
        identity.setNonce(UUID.randomUUID().toString());
        identity.setTtl(now - 60);
        EnrollmentInfo expired = new EnrollmentInfo();
        expired.setDeviceIdentity(identity);
        expired.setEnrollStatus(EnrollmentStatus.ENROLLED.getValue());
        expired.setLastEnrollmentTime(now - 86400);
        // Replaces the core's stored device info; because the id then gets registered, later tests
        // carry on with it.
        new DeviceInfoStore(context).storeDeviceInfo(expired);
        int mark = mark();

        SessionIdData id = result(SdkInfoImpl.service.getClientId(client(), APP));

        // The core keeps the stored id instead of getting a new one.
        assertEquals(identity.getClientId(), id.getValue());
        // The id sync is refused with 400, after which offline registration succeeds with 200.
        assertEquals(400, requests(mark, "/SyncClientId").get(0).replied);
        assertEquals(200, requests(mark, "/RegisterOffline").get(0).replied);
        assertTrue(CspRoutes.isEnrolled(id.getValue()));
    }

    @Test
    public void notModifiedDiscoveryKeepsTheStoredUrls() throws Exception {
        // An app id no other test uses.
        String app = "ETAG_TEST_APP";
        String routing = "{\"aff_id\":\"shg\"}";
        // A TTL of 1 s lets the stored discovery answer go stale within the test; finally restores
        // 3600.
        CspRoutes.discoveryTtlSeconds = 1;
        try {
            JSONObject first = appInfo(app, routing);
            Thread.sleep(2100);
            int mark = mark();
            JSONObject second = appInfo(app, routing);

            List<CloudServer.Request> sd = requests(mark, "/applicationurls");
            // The last discovery request is answered 304, and the URLs the core returns stay those
            // of the first answer.
            assertEquals(304, sd.get(sd.size() - 1).replied);
            assertEquals(first.getJSONArray("urls").toString(), second.getJSONArray("urls").toString());
        } finally {
            CspRoutes.discoveryTtlSeconds = 3600;
        }
    }
}
