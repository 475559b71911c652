/*
 * Runs the SDK's public calls for routers, devices, fingerprinting, parental profiles, access
 * rules, home-away, score and cards, voice settings, notifications and vulnerability scans against
 * a local CloudServer under Robolectric. setUp starts the server, resets its routes, drains old
 * pushes and initializes the SDK for R-1001, whose RouterConfig is kept in router. Asynchronous
 * calls go through call, which passes an Outcome as listener and pumps the main looper in await
 * until an answer arrives; tests compare it with "ok" or an error code. deliverPush hands the
 * server's pushes to CSPMessageReceiver, and listen catches the broadcasts that follow.
 */
package com.zenrivio.shp.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.csp.CSPMessageReceiver;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.fingerprinting.FingerprintingService;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.vulnscan.VulnerabilityScanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cloud.CloudServer;
import cloud.ShpHomeRoutes;
import cloud.ShpRoutes;

/**
 * Jobs S10-S19 of the SDK through its public calls against the cloud stand-in, each from the seed's home
 * network (ShpRoutes.reset) with the LAN router R-1001 set up by its partner, then the branches they rest
 * on: subscription off, the limits (40053), an expired cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouterFeaturesTest {
    /**
     * Static and reassigned in each setUp; tests read received requests and pushes from it.
     */
    private static CloudServer cloud;
    private Context context;
    /**
     * Set by initialize, so after a test initializes another router it works on that one.
     */
    private RouterConfig router;

    /** What a call answered: "ok" or the SdkException's code. */
    private static final class Outcome implements ApiRequest.ResultListener, ShpSdk.InitCallback {
        /**
         * Keeps the first answer only: compareAndSet from null stops later callbacks from
         * overwriting it, and await ends once it is non-null. Success stores "ok", failure the
         * exception's error code, so tests compare with "ok" or a number.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        public void onSuccess() {
            result.compareAndSet(null, "ok");
        }

        public void onFailure(SdkException e) {
            result.compareAndSet(null, e.errorCode);
        }

        /**
         * Init failures arrive here; routing them to onFailure lets initialize read the same slot
         * as every other call.
         */
        public void onError(SdkException e) {
            onFailure(e);
        }
    }

    /**
     * Polls at most 2000 times, about 20 seconds of sleeping, then fails with "timed out". met
     * keeps the result of the last check made, so the assertion reflects the final poll.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met = false;
        // counted, not timed: the sandbox's clock is the looper's
        for (int i = 0; i < 2000 && !(met = done.getAsBoolean()); i++) {
            // Idling runs what is queued on the main looper so results posted there reach their
            // listeners; the sleep gives other threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", met);
    }

    /**
     * Starts one asynchronous call with a fresh Outcome and blocks until it answers, returning
     * "ok" or the error code.
     */
    private static Object call(Consumer<Outcome> call) throws InterruptedException {
        Outcome outcome = new Outcome();
        call.accept(outcome);
        await(() -> outcome.result.get() != null);
        return outcome.result.get();
    }

    /**
     * The router id goes in as the "router_id" parameter; the router is looked up only after the
     * call has answered, whatever the answer was.
     */
    private Object initialize(String routerId) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("router_id", routerId);
        Object result = call(o -> ShpSdk.initialize(context, "1388", null, params, o));
        router = RouterManager.getInstance().getRouterById(routerId);
        return result;
    }

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        ShpRoutes.reset();
        // Drains the queue so deliverPush takes only pushes caused by the running test.
        while (cloud.takePush() != null) {
            // pushes left by earlier tests
        }
        context = RuntimeEnvironment.getApplication();
        // The memory class is set on the shadowed ActivityManager before initializing, so it is in
        // place during initialization.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        assertEquals("ok", initialize("R-1001"));
    }

    @After
    public void tearDown() {
        // Clearing the session lets the next setUp initialize from scratch; the second reset keeps
        // server state changed here from reaching the next test.
        ShpSdk.clearSession();
        ShpRoutes.reset();
    }

    private DeviceList devices() throws InterruptedException {
        DeviceList devices = router.getDeviceList();
        // Invalidating first makes refresh fetch from the server instead of answering from the
        // cache, which anExpiredDeviceCache... shows is kept for under a minute.
        devices.invalidate();
        assertEquals("ok", call(devices::refresh));
        return devices;
    }

    private static List<String> ids(List<Device> devices) {
        List<String> ids = new ArrayList<>();
        for (Device device : devices) {
            ids.add(device.getId());
        }
        return ids;
    }

    private List<Intent> listen(String action) {
        // Intents are collected in arrival order; the list is synchronized so await can read it
        // while broadcasts arrive.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** The stand-in's next push, handed to the SDK as the cloud client does at the end of its way. */
    private void deliverPush() throws InterruptedException {
        final AtomicReference<Map<String, String>> push = new AtomicReference<>();
        // compareAndSet keeps the first non-null push; while takePush returns null the slot stays
        // empty, the check is false and await polls again.
        await(() -> push.compareAndSet(null, cloud.takePush()) && push.get() != null);
        // Only the push's "Message" entry is passed on, as the "message" extra of the SDK's
        // message intent, straight to a new receiver.
        new CSPMessageReceiver().onReceive(context, new Intent("com.zenrivio.shp.message").putExtra("message", push.get().get("Message")));
    }

    @Test
    public void routersAddRenameTimeZoneAndReset() throws Exception {
        RouterManager routers = RouterManager.getInstance();
        assertEquals("ok", call(o -> routers.addRouter("R-5005", "Workshop", o)));
        RouterConfig workshop = routers.getRouterById("R-5005");
        assertEquals("Workshop", workshop.getRouterName());
        // A second add with the same router id is refused with 10011.
        assertEquals(10011, call(o -> routers.addRouter("R-5005", "Again", o)));

        assertEquals("ok", call(o -> workshop.setRouterName("Garage", o)));
        assertEquals("ok", call(o -> workshop.setTimezone("Asia/Tokyo", o)));
        // fetchProfiles reloads the routers from the server, so the two asserts after it check
        // what the server stored, not just local fields.
        assertEquals("ok", call(routers::fetchProfiles));
        assertEquals("Garage", routers.getRouterById("R-5005").getRouterName());
        assertEquals("Asia/Tokyo", routers.getRouterById("R-5005").getTimezone());

        // the soft reset takes the router out of the account (and kicks it through cmd.js)
        assertEquals("ok", call(o -> routers.resetRouter(router, o)));
        // R-1001 from setUp is gone, leaving R-5005 as the single entry.
        assertEquals(1, routers.routers.size());
        assertEquals("R-5005", routers.routers.get(0).getRouterId());
        // received gives the request matching method and path, non-null here once the reset
        // reached /cmd.js.
        assertNotNull(cloud.received("GET", "/cmd.js"));
        assertEquals(10003, call(o -> router.setRouterName("Gone", o))); // its token is no more
    }

    @Test
    public void devicesListBlockExcludeForgetRenameAndAvInvite() throws Exception {
        DeviceList devices = devices();
        // The seeded list comes back with these five devices in this order.
        assertEquals(Arrays.asList("D-phone", "D-laptop", "D-tv", "D-cam", "D-tablet"), ids(devices.getDevices()));
        Device laptop = devices.findById("D-laptop");
        Device tv = devices.findById("D-tv");
        Device camera = devices.findById("D-cam");

        assertEquals("ok", call(o -> devices.setBlocked(laptop, true, o)));
        assertEquals("ok", call(o -> devices.sendAvMessage(tv, "Please install the antivirus", o)));
        // The AV status changes on the local device as soon as the call answers.
        assertEquals(Device.AntivirusStatus.AV_INSTALL_PENDING, tv.getAvStatus());
        assertEquals("ok", call(o -> devices.editDevice(tv, "Living room TV", Device.DeviceType.TV, o)));
        assertEquals("ok", call(o -> devices.forgetDevice(devices.findById("D-tablet"), o)));
        Map<Device, Boolean> exclusions = new HashMap<>();
        exclusions.put(devices.findById("D-phone"), true);
        exclusions.put(laptop, false);
        assertEquals("ok", call(o -> devices.setExclusions(exclusions, o)));
        // Mapping a device to false clears its exclusion.
        assertEquals(Device.ExclusionStatus.NOT_EXCLUDED, laptop.getExclusionStatus());
        // the system-excluded camera is refused before any request
        assertEquals(10012, call(o -> devices.forgetDevice(camera, o)));
        exclusions.put(camera, false);
        // With the camera added, the same map is refused with 10013, a different code from
        // forgetDevice's 10012.
        assertEquals(10013, call(o -> devices.setExclusions(exclusions, o)));

        // A fresh fetch shows each change reached the server: blocked, AV status, name and type,
        // the forgotten tablet gone and the phone excluded.
        DeviceList reloaded = devices();
        assertEquals(1, reloaded.findById("D-laptop").getBlocked());
        assertEquals(Device.AntivirusStatus.AV_INSTALL_PENDING, reloaded.findById("D-tv").getAvStatus());
        assertEquals("Living room TV", reloaded.findById("D-tv").getDisplayName());
        assertEquals(Device.DeviceType.TV, reloaded.findById("D-tv").getDeviceType());
        assertNull(reloaded.findById("D-tablet"));
        assertEquals(Device.ExclusionStatus.USER_EXCLUDED, reloaded.findById("D-phone").getExclusionStatus());
        // stopAvInstall undoes the pending install; a fresh list shows AV_NOT_INSTALLED.
        assertEquals("ok", call(o -> reloaded.stopAvInstall(reloaded.findById("D-tv"), o)));
        assertEquals(Device.AntivirusStatus.AV_NOT_INSTALLED, devices().findById("D-tv").getAvStatus());
    }

    @Test
    public void fingerprintingFindsTheUpnpDeviceOnLoopbackAndPostsWhatItFound() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // a short scan (the class is the package's own)
        java.lang.reflect.Field scanSeconds = Class.forName("com.zenrivio.shp.fingerprinting.Fingerprinter").getField("timeoutSeconds");
        scanSeconds.setAccessible(true);
        scanSeconds.setInt(null, 3);

        // handleIntent runs the service's work on the test thread; await then waits for all three
        // posts the scan makes.
        Robolectric.buildIntentService(FingerprintingService.class,
                new Intent("com.intel.shg.fingerprinting.action.START_SERVICE")).create().handleIntent();
        await(() -> cloud.received("POST", "/shp/v1/devices/info/D-tv") != null && cloud.received("POST", "/shp/v1/devices/upload/D-tv") != null
                && cloud.received("POST", "/shp/v1/devices/info/D-phone") != null);

        // the TV answered the SSDP search from 127.0.0.5; the phone (the Wi-Fi address) describes itself
        JSONObject tv = cloud.received("POST", "/shp/v1/devices/info/D-tv").json();
        assertEquals("Living room TV", tv.getString("device_name"));
        assertEquals("Linux/4.9", tv.getString("os"));
        // The upload body carries the TV's description XML, checked through its modelName element.
        assertTrue(cloud.received("POST", "/shp/v1/devices/upload/D-tv").body.contains("<modelName>EV-55</modelName>"));
        assertEquals("smartphone", cloud.received("POST", "/shp/v1/devices/info/D-phone").json().getString("device_type"));
        // The device list read afterwards carries the name posted for the TV.
        assertEquals("Living room TV", devices().findById("D-tv").getDisplayName());
    }

    @Test
    public void profilesAddEditPauseAssignTimeBlockCategoryAndDomain() throws Exception {
        DeviceList devices = devices();
        ParentalControlManager profiles = router.getParentalControlManager();
        Device tablet = devices.findById("D-tablet");
        assertEquals(10009, call(o -> profiles.setDeviceParentalControl(tablet, true, o))); // before the profiles are loaded
        assertEquals("ok", call(profiles::loadProfiles));
        assertEquals(1, profiles.getProfiles().size()); // the parent is left out
        ParentalControl mia = profiles.findProfileById("K-mia");
        assertEquals("Mia", mia.getProfileName());

        assertEquals("ok", call(o -> profiles.addProfile("Leo", 7, o)));
        // The new profile is appended after Mia, at index 1.
        ParentalControl leo = profiles.getProfiles().get(1);
        assertEquals("ok", call(o -> profiles.editProfile(leo, "Leon", 8, o)));
        // pausing twice keeps the profile paused: the flag asked for is sent
        assertEquals("ok", call(o -> profiles.pauseProfile(leo, true, o)));
        assertEquals("ok", call(o -> profiles.pauseProfile(leo, true, o)));
        Device laptop = devices.findById("D-laptop");
        assertEquals("ok", call(o -> profiles.setDevicesForProfile(Collections.singletonList(laptop), leo, o)));
        assertEquals("ok", call(o -> profiles.unassignDevice(mia, tablet, o)));
        assertEquals("ok", call(o -> leo.addWebTime(1200, 1400, TimeRule.WEEKEND_DAYS, o)));
        assertEquals("ok", call(leo::initCategories));
        assertEquals("ok", call(mia::initCategories)); // Mia's categories open too: Leo's save still goes to Leo
        List<AppPermission> categories = leo.getCategories();
        // The category at index 1 is denied in place, and the whole list is passed to
        // setCategories.
        categories.get(1).setStatus(AppPermission.Status.DENIED);
        assertEquals("ok", call(o -> leo.setCategories(categories, o)));
        assertEquals("ok", call(o -> leo.addDomain("School", "school.example.com", true, o)));

        // all of it as the cloud now holds it
        profiles.invalidate();
        assertEquals("ok", call(profiles::loadProfiles));
        ParentalControl reloaded = profiles.findProfileById(leo.getId());
        assertEquals("Leon", reloaded.getProfileName());
        assertEquals(8, reloaded.getAge());
        assertTrue(reloaded.isNetworkPaused());
        // The laptop is the reloaded profile's only device, and the tablet has no profile once
        // Mia's assignment was dropped.
        assertEquals(Collections.singletonList(laptop), profiles.getDevicesOf(reloaded));
        assertNull(profiles.getProfileForDevice(tablet));
        assertEquals("ok", call(reloaded::refreshWebTimes));
        assertEquals(1200, reloaded.getWebTimes().get(0).getStartTime());
        assertEquals(TimeRule.WEEKEND_DAYS, reloaded.getWebTimes().get(0).getDays());
        assertEquals("ok", call(reloaded::initCategories));
        assertEquals(AppPermission.Status.DENIED, ((AppPermission) reloaded.getCategories().get(1)).getStatus());
        assertEquals("ok", call(reloaded::initDomains));
        assertEquals("school.example.com", reloaded.getDomains().get(0).getUrl());
    }

    @Test
    public void accessRulesSyncUpdateDevicesAndStatus() throws Exception {
        DeviceList devices = devices();
        RouterAccessManager access = router.getRouterAccessManager();
        // The seeded remote rule is on with only the laptop.
        assertEquals("ok", call(access::sync));
        assertTrue(access.getRemoteRule().isEnabled());
        assertEquals(Collections.singletonList("D-laptop"), access.getRemoteRule().getDevices());

        assertEquals("ok", call(o -> access.getRouterLanRule().updateDevices(Collections.singletonList(devices.findById("D-phone")), o)));
        assertEquals("ok", call(o -> access.getRouterWanRule().updateStatus(true, o)));
        // The WAN rule refuses the unexcluded devices with 10009; the remote rule gives 10012 for
        // the full list, the code forgetDevice gave for the system-excluded camera.
        assertEquals(10009, call(o -> access.getRouterWanRule().updateDevices(devices.getUnexcludedDevices(), o)));
        assertEquals(10012, call(o -> access.getRemoteRule().updateDevices(devices.getDevices(), o)));

        // A second sync shows the LAN devices and WAN status as the server stored them.
        assertEquals("ok", call(access::sync));
        assertEquals(Collections.singletonList("D-phone"), access.getRouterLanRule().getDevices());
        assertTrue(access.getRouterWanRule().isEnabled());
    }

    @Test
    public void homeAwayDevicesAndOnOff() throws Exception {
        // Called only for its fetch; the list is not kept.
        devices();
        HomeAwayController homeAway = router.getHomeAwayController();
        assertEquals("ok", call(o -> homeAway.updateDevices(Arrays.asList("D-phone", "D-laptop"), o)));
        assertEquals("ok", call(o -> homeAway.setHomeAway(true, o)));
        // An unknown device id is refused with 10002.
        assertEquals(10002, call(o -> homeAway.updateDevices(Collections.singletonList("D-none"), o)));

        DeviceList reloaded = devices();
        assertTrue(reloaded.findById("D-phone").isHomeAway());
        assertFalse(reloaded.findById("D-tv").isHomeAway());
        // The local flag is cleared before fetchProfiles, so isActive being true afterwards comes
        // from the server's copy, not from setHomeAway's earlier effect.
        router.homeAway = false;
        assertEquals("ok", call(RouterManager.getInstance()::fetchProfiles));
        assertTrue(homeAway.isActive());
    }

    @Test
    public void scoreCardsAndACardAction() throws Exception {
        SecurityScore score = router.getSecurityScore();
        assertEquals("ok", call(score::load));
        assertEquals(85, score.getScore()); // 100 less the open cards' 10 and 5
        assertEquals(100, score.getMaxScore());
        assertEquals(40, score.getLowCount());
        assertEquals(70, score.getMediumCount());
        CardList cards = router.getCardList();
        assertEquals("ok", call(cards::load));
        assertEquals(Card.CardType.PARENTAL_CONTROL, cards.getCards().get(0).getType());

        // the primary action of "who is who" resolves on the phone, the secondary of the first is a cloud call
        assertEquals("true DEVICE_STORE EDIT [D-tv]", act(cards.getCards().get(1).getPrimaryAction()));
        // The secondary action answers with no target or ids; its effect shows on the next loads:
        // the score rises from 85 to 95, the first card's 10 points no longer taken off, and
        // IDENTIFY_DEVICES heads the list.
        assertEquals("false NONE NONE null", act(cards.getCards().get(0).getSecondaryAction()));
        assertEquals("ok", call(score::load));
        assertEquals(95, score.getScore());
        assertEquals("ok", call(cards::load));
        assertEquals(Card.CardType.IDENTIFY_DEVICES, cards.getCards().get(0).getType());
    }

    /**
     * Runs an action and joins its answer into one string: "error" and the code, or external flag,
     * target, type and ids separated by spaces; only the first callback counts.
     */
    private static String act(NotificationAction action) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        action.execute(new NotificationAction.ActionCallback() {
            public void onError(SdkException e) {
                result.compareAndSet(null, "error " + e.errorCode);
            }

            public void onResult(boolean external, NotificationAction.TargetType target, NotificationAction.ActionType type,
                                 ArrayList<String> ids) {
                result.compareAndSet(null, external + " " + target + " " + type + " " + ids);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void voiceTasksAndCommands() throws Exception {
        VoiceControlSettings alexa = router.getAlexaFeature();
        assertEquals("ok", call(alexa::fetchTasks));
        assertEquals(3, alexa.getTasks().size());
        // The third task is cloned, set to ALLOWED and sent alone; the next fetchTasks shows the
        // state the server stored.
        AccessRule block = (AccessRule) alexa.getTasks().get(2).clone();
        assertEquals(AccessRule.AccessState.DENIED, block.getState());
        block.setState(AccessRule.AccessState.ALLOWED);
        assertEquals("ok", call(o -> alexa.updateTasks(Collections.singletonList(block), o)));
        assertEquals("ok", call(alexa::fetchTasks));
        assertEquals(AccessRule.AccessState.ALLOWED, alexa.getTasks().get(2).getState());
        assertEquals("ok", call(alexa::fetchVoiceCommands));
        assertEquals("Alexa, ask Secure Home to scan my network", alexa.getVoiceCommands().get(1).getCommand());

        VoiceControlSettings google = router.getGoogleFeature();
        // The second voice settings object fetches its own commands: one here.
        assertEquals("ok", call(google::fetchVoiceCommands));
        assertEquals(1, google.getVoiceCommands().size());
    }

    @Test
    public void notificationsPushedListedMarkedAndDeleted() throws Exception {
        assertEquals("ok", call(ShpSdk::registerMessaging));
        // listen is registered before the push is delivered so the broadcast it leads to is not
        // missed.
        List<Intent> delivered = listen("com.zenrivio.shp.ACTION_NOTIFICATION_RECEIVED");

        // the stand-in's event: a device joins the LAN; its notification is pushed to the phone
        ShpHomeRoutes.deviceJoins("R-1001", new JSONObject().put("id", "D-new").put("status", 1)
                .put("ip_address", "127.0.0.9").put("display_name", "Unknown device").put("last_seen", 1700001000));
        // The push is taken from the server and handed to the receiver; the broadcast is awaited
        // next.
        deliverPush();
        await(() -> !delivered.isEmpty());
        Notification2 pushed = delivered.get(0).getParcelableExtra("com.zenrivio.shp.EXTRA_NEW_NOTIFICATION");
        assertEquals(Notification2.NotificationType.NEW_DEVICE, pushed.getType());
        assertEquals("D-new", pushed.getParams().get("device_id"));
        assertNotNull(router.getDeviceList().findById("D-new")); // the device list was reloaded for it

        NotificationManager2 manager = NotificationManager2.getInstance();
        // Invalidating before each fetch makes the manager read the server's list again, so status
        // changes and removal are checked as stored.
        manager.invalidate();
        assertEquals("ok", call(manager::fetchDefaultNotifications));
        Notification2 listed = manager.getNotifications().get(0);
        assertEquals(pushed.getId(), listed.getId());
        assertEquals(Notification2.NotificationStatus.UNSEEN, listed.getStatus());
        assertEquals("ok", call(o -> manager.updateStatuses(Collections.singletonList(listed), Notification2.NotificationStatus.READ, o)));
        manager.invalidate();
        assertEquals("ok", call(manager::fetchDefaultNotifications));
        assertEquals(Notification2.NotificationStatus.READ, manager.getNotifications().get(0).getStatus());
        assertEquals("ok", call(o -> manager.removeNotification(manager.getNotifications().get(0), o)));
        manager.invalidate();
        assertEquals("ok", call(manager::fetchDefaultNotifications));
        assertTrue(manager.getNotifications().isEmpty());
    }

    @Test
    public void vulnerabilityScanStopAndCompletedResult() throws Exception {
        assertEquals("ok", call(ShpSdk::registerMessaging));
        DeviceList devices = devices();
        VulnerabilityScanner scanner = router.getVulnerabilityScanner();
        // Registered before the first scan, so both status broadcasts are caught in order.
        List<Intent> statuses = listen("com.zenrivio.shp.SCAN_STATUS");

        scanner.startScan();
        await(scanner::isScanActive);
        scanner.stopScan("STOPPED");
        await(() -> !statuses.isEmpty());
        // The state given to stopScan comes back as the scan_state extra of the first broadcast.
        assertEquals("STOPPED", statuses.get(0).getStringExtra("scan_state"));
        assertFalse(scanner.isScanActive());

        // a scan left to run: its completion is pushed, and the phone reads what it found
        scanner.startScan();
        await(scanner::isScanActive);
        // Delivering the completion push produces the second broadcast, with COMPLETED and the
        // router id.
        deliverPush();
        await(() -> statuses.size() == 2);
        assertEquals("COMPLETED", statuses.get(1).getStringExtra("scan_state"));
        assertEquals("R-1001", statuses.get(1).getStringExtra("router_id_extra"));
        assertFalse(scanner.isScanActive());
        assertEquals("ok", call(o -> router.getVulnScanManager().refreshResults(o)));
        // Checked on the DeviceList fetched before the scan began.
        assertTrue(devices.findById("D-tv").isVulnerable());
        assertFalse(devices.findById("D-laptop").isVulnerable());
        assertEquals(70, router.getSecurityScore().getScore()); // 85 less 15 for the vulnerable TV
    }

    @Test
    public void withoutTheSubscriptionTheFeaturesRefuseWith10004() throws Exception {
        // The R-1001 session from setUp is cleared first; initialize then replaces router with
        // R-2002.
        ShpSdk.clearSession();
        assertEquals("ok", initialize("R-2002")); // no parental control, voice, vulnerability scan or network controls
        List<Intent> statuses = listen("com.zenrivio.shp.SCAN_STATUS");

        assertEquals(10004, call(o -> router.getParentalControlManager().loadProfiles(o)));
        assertEquals(10004, call(o -> router.getRouterAccessManager().sync(o)));
        assertEquals(10004, call(o -> router.getAlexaFeature().fetchTasks(o)));
        assertEquals(10004, call(o -> router.getHomeAwayController().setHomeAway(true, o)));
        // The scanner reports the refusal by broadcast, with error_code 10004, not through a
        // callback.
        router.getVulnerabilityScanner().startScan();
        await(() -> !statuses.isEmpty());
        assertEquals(10004, statuses.get(0).getIntExtra("error_code", -1));
    }

    @Test
    public void profilesAndTimeBlocksStopAtTheLimit40053() throws Exception {
        ParentalControlManager profiles = router.getParentalControlManager();
        assertEquals("ok", call(profiles::loadProfiles));
        // Three adds next to Mia make four profiles; a fifth gets 40053 and an age of 0 gets
        // 10002, neither changing the count.
        for (int i = 0; i < 3; i++) {
            assertEquals("ok", call(o -> profiles.addProfile("Kid", 6, o)));
        }
        assertEquals(40053, call(o -> profiles.addProfile("One too many", 6, o)));
        assertEquals(10002, call(o -> profiles.addProfile("Unborn", 0, o)));
        assertEquals(4, profiles.getProfiles().size());

        ParentalControl mia = profiles.findProfileById("K-mia");
        for (int i = 0; i < 3; i++) {
            // Start times 0, 100 and 200, each with an end 50 later; after these three a fourth
            // gets 40053.
            final int hour = 100 * i;
            assertEquals("ok", call(o -> mia.addWebTime(hour, hour + 50, TimeRule.ALL_DAYS, o)));
        }
        assertEquals(40053, call(o -> mia.addWebTime(2000, 2100, TimeRule.ALL_DAYS, o)));
        assertEquals("ok", call(mia::refreshWebTimes));
        assertEquals(Arrays.asList(TimeRule.Weekday.values()), mia.getWebTimes().get(0).getDays()); // each day once
        // An end before its start is refused with its own code, 40031.
        assertEquals(40031, call(o -> mia.addWebTime(2100, 2000, TimeRule.ALL_DAYS, o)));
    }

    @Test
    public void anExpiredDeviceCacheReloadsFromTheCloudOrElseFromTheStoredCopy() throws Exception {
        DeviceList devices = devices();
        ShpHomeRoutes.deviceJoins("R-1001", new JSONObject().put("id", "D-new").put("last_seen", 1));
        assertEquals("ok", call(devices::refresh)); // under a minute old: kept
        assertNull(devices.findById("D-new"));

        // Moving lastUpdateTime back 60000 ms makes the cache count as expired, so refresh goes to
        // the server and finds D-new.
        devices.lastUpdateTime -= 60000;
        assertEquals("ok", call(devices::refresh));
        assertNotNull(devices.findById("D-new"));

        // The list is emptied and aged again, and the router API points at port 9 on loopback so
        // the fetch fails; refresh answers 10006 yet fills the list from the stored copy, the five
        // seeded devices plus D-new making 6. The finally restores the URL for later tests.
        devices.getDevices().clear();
        devices.lastUpdateTime -= 60000;
        ShpUrls.setServiceUrl("CSP_SHP_RouterApi", "http://127.0.0.1:9/");
        try {
            assertEquals(10006, call(devices::refresh));
        } finally {
            ShpUrls.setServiceUrl("CSP_SHP_RouterApi", cloud.url());
        }
        assertEquals(6, devices.getDevices().size());
    }
}
