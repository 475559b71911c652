package com.zenrivio.csp;

import static com.zenrivio.csp.CspCoreTest.await;
import static com.zenrivio.csp.CspCoreTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrivio.csp.api.contract.ResponseListener;
import com.zenrivio.csp.api.core.ErrorCode;
import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.messaging.MessagingModule;
import com.zenrivio.csp.messaging.callback.RegisterMessagingResult;
import com.zenrivio.csp.messaging.callback.UnregisterMessagingResult;
import com.zenrivio.csp.messaging.callback.UpdateMessagingResult;
import com.zenrivio.csp.messaging.channel.ChannelKeyStore;
import com.zenrivio.csp.messaging.channel.PendingCommandsTask;
import com.zenrivio.csp.messaging.channel.RegistrationStore;
import com.zenrivio.csp.messaging.fcm.FcmMessagingProvider;
import com.zenrivio.csp.messaging.gcm.GcmMessagingProvider;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.service.SdkInfoImpl;
import com.zenrivio.csp.service2.FCMListenerServiceEx;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;
import cloud.CspRoutes;

/**
 * Push messaging (com.zenrivio.csp.messaging) through the calls com.zenrivio.shp.csp.CspClient makes
 * and the manifest's FCM service, against the cloud stand-in and the Google stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingTest {
    /**
     * The same application id CspCoreTest uses.
     */
    static final String APP = "YOUR_CSP_APP_ID";
    /** What CspClient.registerChannels sends for FCM. */
    static final String REGISTRATION = "{\"appid\":\"" + APP + "\",\"eventid\":\"SHGW\",\"intent_filter\":"
            + "\"com.zenrivio.shp.message\",\"callback_receiver_name\":\"com.zenrivio.shp.csp.CSPMessageReceiver\","
            + "\"channels\":\"FCM\"}";

    /**
     * This class's own connection, kept across its tests; it runs on the same process-wide core as
     * CspCoreTest's.
     */
    static ServiceClient client;

    CloudServer cloud;
    Context context;
    /** For CspCoreTest's helpers on the stand-in's requests (mark, requests). */
    final CspCoreTest core = new CspCoreTest();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        cloud = CloudServer.start();
        // CspCoreTest's own setUp never runs on this instance, so its cloud field is set here for
        // mark() and requests().
        core.cloud = cloud;
        // The core keeps the Application it started with (see CspCoreTest); the module is built on it too.
        context = TaskScheduler.getInstance(context).getContext();
        // The client with the messaging module is built once and rebuilt only if it is gone or
        // disconnected.
        if (client == null || !client.isConnected()) {
            // As CspClient.initializeClient: the core and the messaging module with the FCM and GCM channels.
            MessagingModule messaging = new MessagingModule.Builder(context).addChannel(FcmMessagingProvider.INSTANCE)
                    .addChannel(GcmMessagingProvider.INSTANCE).build();
            // The wait only needs some answer; the connect status itself is not checked.
            final ErrorCode[] status = new ErrorCode[1];
            client = new ServiceClient.Builder(context).addApi(SdkInfoImpl.instance).addApi(messaging)
                    .setListener(new ResponseListener() {
                        public void onSuccess(ErrorCode code) {
                            status[0] = code;
                        }

                        public void onFailure(ErrorCode code) {
                            status[0] = code;
                        }
                    }).build();
            client.connect();
            await(() -> status[0] != null);
        }
        // takePush gives null once the queue is empty, which ends the loop.
        while (cloud.takePush() != null) {
            // pushes left by earlier tests
        }
    }

    /** Registers as CspClient does, and waits for the pending-commands pull that registering starts. */
    RegisterMessagingResult registerNow() throws Exception {
        // Marks the log so the wait below only looks at requests this registration caused.
        int mark = core.mark();
        RegisterMessagingResult registered = result(MessagingModule.messagingApi.register(client, REGISTRATION));
        await(() -> core.requests(mark, ")").stream().anyMatch(r -> r.replied != 0)); // Commands/Pending/Next/.../ClientId(...)
        return registered;
    }

    /** Registers for FCM unless registered; returns the client id the stand-in knows the device by. */
    String register() throws Exception {
        // A null or empty stored FCM token for the app means the device is not registered.
        String token = new RegistrationStore(context).getToken(APP, "FCM");
        if (token == null || token.isEmpty()) {
            assertTrue(registerNow().getFlag().isSet());
        }
        // The client id comes from the core's enrollment, not from the registration result.
        return new com.zenrivio.csp.internal.base.enroll.BasicEnrollment(context, APP, true).getClientId();
    }

    /** Hands a push to the manifest's messaging service as FCM would, in the device's (the core's) Application. */
    void deliver(Map<String, String> push) {
        // setupService builds the service in RuntimeEnvironment.application, so it is swapped for
        // the core's Application while the service runs.
        Application testApp = RuntimeEnvironment.application;
        RuntimeEnvironment.application = (Application) context;
        try {
            Robolectric.setupService(FCMListenerServiceEx.class).onMessageReceived(new RemoteMessage(push));
        } finally {
            // Restored in finally so the rest of the test sees Robolectric's own Application even
            // if delivery throws.
            RuntimeEnvironment.application = testApp;
        }
    }

    @Test
    public void registerFetchesTheKeysAndSendsTheFirebaseToken() throws Exception {
        new ChannelKeyStore(context).deleteChannelKeys(APP, "FCM");
        int mark = core.mark();

        RegisterMessagingResult registered = registerNow();

        assertTrue(registered.getFlag().isSet());
        JSONObject keysAsked = new JSONObject(core.requests(mark, "/V2/GetChannelKeys").get(0).body);
        assertEquals("FCM", keysAsked.getJSONArray("channels").getJSONObject(0).getString("channel_name"));
        // The first channel update after the mark carries the Firebase token under channels.FCM.
        JSONObject update = new JSONObject(core.requests(mark, "/updatechannelinfo").get(0).body);
        String token = update.getJSONObject("channels").getString("FCM");
        assertEquals(token, new RegistrationStore(context).getToken(APP, "FCM"));
        assertEquals(token, CspRoutes.channelToken(update.getJSONObject("channel_request").getString("client_id"), "FCM"));
    }

    @Test
    public void aPushIsStoredBroadcastToTheSdkAndAcknowledged() throws Exception {
        String cuid = CspRoutes.command(register(), "SHGW", "{\"id\":\"m-1\"}");
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver sdk = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        // Listens on the intent_filter action named in REGISTRATION.
        LocalBroadcastManager.getInstance(context).registerReceiver(sdk, new IntentFilter("com.zenrivio.shp.message"));
        try {
            deliver(cloud.takePush());
            await(() -> !received.isEmpty());
        } finally {
            // Unregistered in finally so the receiver does not collect broadcasts in later tests.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(sdk);
        }

        JSONObject message = new JSONObject(received.get(0).getStringExtra("message"));
        assertEquals(cuid, message.getString("command_unique_id"));
        // The payload arrives Base64-encoded in command_string.
        assertEquals("{\"id\":\"m-1\"}", new String(Base64.decode(message.getString("command_string"), Base64.DEFAULT)));
        assertEquals("FCM", received.get(0).getStringExtra("channel"));
        assertEquals(Arrays.asList("2", "3"), CspRoutes.commandStatuses(cuid));
    }

    @Test
    public void theAppReportsACommandCompleted() throws Exception {
        String cuid = CspRoutes.command(register(), "SHGW", "{\"id\":\"m-2\"}");

        // The app reports status 7 for the command through the module's update call.
        UpdateMessagingResult updated = result(MessagingModule.messagingApi.update(client,
                "{\"command_unique_id\":\"" + cuid + "\",\"command_status\":\"7\"}"));

        assertTrue(updated.getFlag().isSet());
        assertEquals(Arrays.asList("2", "7"), CspRoutes.commandStatuses(cuid));
    }

    @Test
    public void thePendingCommandsTaskPullsAndAcknowledgesWhatThePushMissed() throws Exception {
        String cuid = CspRoutes.command(register(), "SHGW", "{\"id\":\"m-3\"}");
        // The push is taken off the queue and dropped, so only the pending-commands pull can fetch
        // the command.
        cloud.takePush(); // lost on the way

        // The task runs directly on the test thread; its status is returned to the caller.
        TaskStatus status = new PendingCommandsTask(context).execute();

        assertEquals(TaskStatus.TaskSucceeded, status);
        assertEquals(Arrays.asList("2", "3"), CspRoutes.commandStatuses(cuid));
    }

    @Test
    public void unregisterDropsTheChannelAndItsKeys() throws Exception {
        register();

        UnregisterMessagingResult unregistered = result(MessagingModule.messagingApi.unregister(client, APP));

        assertTrue(unregistered.getFlag().isSet());
        // Both the channel names and the FCM keys for the app are gone after unregistering.
        assertNull(new RegistrationStore(context).getChannelNames(APP));
        assertNull(new ChannelKeyStore(context).loadChannelKeys(APP, FcmMessagingProvider.INSTANCE.getStore().getChannelIds(), "FCM"));
    }

    @Test
    public void aChannelKeyMissingFromTheCloudFailsRegister() throws Exception {
        // Unregisters first if needed, so registering goes through the key fetch again.
        if (new RegistrationStore(context).getChannelNames(APP) != null) {
            result(MessagingModule.messagingApi.unregister(client, APP));
        }
        JSONObject keys = CspRoutes.channelKeys("FCM");
        // SenderId is removed for this one registration and put back in finally, so later
        // registrations get it again.
        Object sender = keys.remove("SenderId");
        int mark = core.mark();
        RegisterMessagingResult registered;
        try {
            registered = registerNow();
        } finally {
            keys.put("SenderId", sender);
        }

        assertFalse(registered.getFlag().isSet());
        assertEquals(com.zenrivio.csp.api.types.ErrorCode.UNKNOWN, registered.getError().getErrorCode());
        assertTrue(core.requests(mark, "/updatechannelinfo").isEmpty());
    }
}
