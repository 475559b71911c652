package com.elmetor.analytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.elmetor.analytics.api.trackers.EventTracker;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.hashing.HashSHA256;
import com.zenrivio.csp.internal.base.analytics.DAUploadTask;
import com.zenrivio.csp.internal.base.policy.PolicyStore;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import cloud.CloudServer;

/** Static analytics state lives on between tests, so the test before any initialize runs first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackTest {
    static final String CONFIG = "{'common':{'enabled':'true','hashed':'true'},"
            + "'hash':{'hashedID':'salt','hashedEventType':'hashattr','hashDataIndex':['key_type_id','key_value_hash'],"
            + "'hashedColumns':[{'columnName':'Product.AccountID','columnID':'7','attributeType':'parent'},"
            + "{'columnName':'Product.DeviceID','columnID':'8','attributeType':'child','hashedEvent':['device_show']}]},"
            + "'enrichers':[{'name':'tags','attributeKey':'Product.Tags'}],"
            + "'telemetrySinks':[{'className':'com.elmetor.analytics.api.RecordingSink','name':'recorder',"
            + "'keyMap':[{'attributeKey':'Screen.Name','sinkKey':'screen'}],"
            + "'filter':{'type':'exclude','conditions':[{'attribute':'Event.UniqueId','value':'debug_.*'}]}}]}";

    @Before
    public void clearSink() {
        RecordingSink.posted.clear();
    }

    /** Leaves no sink behind for later tests. */
    @After
    public void removeSinks() throws Exception {
        Track.initialize(RuntimeEnvironment.getApplication(), new JsonConfigurationManager("{'common':{'hashed':'false'}}"));
    }

    private void initializeFromConfig() throws Exception {
        Track.initialize(RuntimeEnvironment.getApplication(), new JsonConfigurationManager(CONFIG));
    }

    @Test
    public void n0_trackerFinishedBeforeInitializeSendsNothingAndThrowsNothing() {
        assertTrue(Track.screen("Splash").trigger("Application launch").finish());
        assertTrue(Track.event("welcome_splash_load").category("Onboarding").finish());
        assertTrue(RecordingSink.posted.isEmpty());
    }

    @Test
    public void n1_initializeFromConfiguration() throws Exception {
        initializeFromConfig();
        AnalyticsContext context = AnalyticsContext.getContext();
        assertTrue(context.isEnable() && context.isHashed());
        assertEquals("recorder", context.getTelemetrySinkManager().getSinks().get(0).getName());
        assertEquals("hashattr", context.getHashingManager().getHashedAttributeEventType());
        assertNotNull(context.getEnrichmentManager());
        assertNotNull(context.getUserAttributeBroadcaster());
    }

    @Test
    public void n2_eventAndScreenReachTheSinkEnrichedAndHashed() throws Exception {
        initializeFromConfig();
        EventTracker event = Track.event("router_switching").category("Multi Router").action("switch");
        event.label("Success").screen("Routers").add("Product.AccountID", "serial-1");
        event.getEnrichmentData("tags").add("b");
        event.getEnrichmentData("tags").add("a");
        assertTrue(event.finish());
        assertTrue(Track.screen("Splash").trigger("Application launch").finish());

        assertEquals(2, RecordingSink.posted.size());
        Map<String, String> posted = RecordingSink.posted.get(0);
        assertEquals("router_switching", posted.get("Event.UniqueId"));
        assertEquals("Multi Router", posted.get("Event.Category"));
        assertEquals("Routers", posted.get("screen"));
        assertEquals("a,b", posted.get("Product.Tags"));
        assertEquals(new HashSHA256().getHashValue("salt", "serial-1"), posted.get("Product.AccountID"));
        assertEquals("Splash", RecordingSink.posted.get(1).get("screen"));
        assertEquals("Application launch", RecordingSink.posted.get(1).get("Event.Trigger"));
    }

    @Test
    public void n3_cspSinkHandsEventsToTheCloudClientWhichPostsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        CloudServer cloud = CloudServer.start();
        Track.initialize(app, new JsonConfigurationManager("{'telemetrySinks':[{'className':"
                + "'com.elmetor.analytics.plugin.csp.CSPSinkPlugin','name':'csp','options':{'applicationId':'your_analytics_app_id',"
                + "'eventType':'genappevent','trackerId':'UA-1','customPolicy':'TRUE','dataIndexes':['Event.UniqueId','Screen.Name']}},"
                + "{'className':'com.elmetor.analytics.plugin.csp.CSPRawSinkPlugin','name':'raw','options':{'applicationId':'your_analytics_app_id',"
                + "'eventType':'rawevent','storageCode':'rawevent','rawVersion':'1','trackerId':'UA-1','customPolicy':'FALSE',"
                + "'dataIndexes':['Event.UniqueId','Screen.Name']}}]}"));
        // On connect the sink fetches its app's policy; events that come before it wait in the core's staging.
        Context core = TaskScheduler.getInstance(app).getContext();
        await(() -> new PolicyStore(core).get("your_analytics_app_id") != null);

        assertTrue(Track.event("home_away_pop_up").screen("Home").finish());
        Map<String, String> posted = new HashMap<>();
        await(() -> {
            DAUploadTask upload = new DAUploadTask(core);
            if (upload.getInterval() >= 0) {
                upload.execute();
            }
            synchronized (cloud) {
                for (CloudServer.Request r : cloud.requests) {
                    if (r.path.endsWith("/PostAnalyticsData") && r.body.contains("home_away_pop_up")) {
                        posted.put(r.header("CSP-EventType"), r.body);
                    }
                }
            }
            return posted.size() == 2;
        });
        assertTrue(posted.get("genappevent").contains("\"Screen.Name\":\"Home\""));
        assertTrue(posted.get("rawevent").contains("home_away_pop_up\u0001Home"));
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    @Test
    public void r1_excludeFilterDropsMatchingEvent() throws Exception {
        initializeFromConfig();
        assertTrue(Track.event("DEBUG_tap").finish());
        assertTrue(Track.event("device_show").finish());
        assertEquals(1, RecordingSink.posted.size());
        assertEquals("device_show", RecordingSink.posted.get(0).get("Event.UniqueId"));
    }

    @Test
    public void r2_hashedAttributeKeepsItsOriginalAndOnlyListedEventsHashChildColumn() throws Exception {
        initializeFromConfig();
        Track.event("device_show").add("Product.AccountID", "s").add("Product.DeviceID", "d").finish();
        Track.event("home_away_pop_up").add("Product.AccountID", "s").add("Product.DeviceID", "d").finish();
        Map<String, String> first = RecordingSink.posted.get(0);
        Map<String, String> second = RecordingSink.posted.get(1);
        assertEquals("Yes", first.get("IsAttributeMap"));
        assertEquals(new HashSHA256().getHashValue("salt", "d"), first.get("Product.DeviceID"));
        assertEquals("d", second.get("Product.DeviceID"));
        assertFalse(second.containsKey("IsAttributeMap"));
        Map<String, String> attribute = AnalyticsContext.getContext().getHashingManager().createAttributeMap(first, "app").get(0);
        assertEquals("s", attribute.get("key_value"));
        assertEquals("d", attribute.get("attr_original_value"));
    }
}
