// Part of the cloud stand-in (see CloudServer): the home-router (SHP) service's calls on one router's home
// network, the router being the one whose access token the call carries (ShpRoutes): its devices (list,
// forget, block, exclusions, name and type, headless, AV invite, fingerprints and UPnP descriptions), kid
// profiles with their device assignments, time blocks, web categories and domain exceptions, access rules,
// home/away, security score and tip cards, voice tasks and commands, service on/off, notifications and the
// pushed messages behind them, and vulnerability scans. The state starts from stubs/cloud/seed.json and
// changes with the calls. The stand-in's own events make notifications and push them to the phone of the
// router's account (CspRoutes.command): a device joining the LAN (deviceJoins), a finished vulnerability
// scan (vulnscan_secs after its start) and the router's answer to a service on/off command.
package cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ShpHomeRoutes {
    private static final String API = ShpRoutes.API;
    private static final int NEW_DEVICE = 1, SHP_ON = 8, SHP_OFF = 9, SCAN_COMPLETED = 15;
    private static ShpHomeRoutes instance;

    private final CloudServer server;
    private final ShpRoutes shp;
    /** Pushed messages by id (the payload of a notification). */
    private final Map<String, JSONObject> messages = new HashMap<>();
    /** Vulnerability scans by id: router_id, state (RUNNING, STOPPED, COMPLETED). */
    private final Map<String, JSONObject> scans = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud-stand-in-timer");
        t.setDaemon(true);
        return t;
    });

    private interface RouterHandler {
        CloudServer.Reply handle(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws Exception;
    }

    private ShpHomeRoutes(CloudServer server, ShpRoutes shp) {
        this.server = server;
        this.shp = shp;
    }

    static void register(CloudServer server, ShpRoutes shp) {
        ShpHomeRoutes home = new ShpHomeRoutes(server, shp);
        instance = home;
        // the more particular paths first: the first route that matches answers
        home.on("GET", "devices", home::devices);
        home.on("PUT", "devices/exclusions", home::exclusions);
        home.on("POST", "devices/info/([^/]+)", home::deviceInfo);
        home.on("POST", "devices/upload/([^/]+)", home::deviceUpload);
        home.on("PUT", "devices/([^/]+)/block", home::block);
        home.on("PUT", "devices/([^/]+)/headless", home::headless);
        home.on("PUT", "devices/([^/]+)", home::editDevice);
        home.on("DELETE", "devices/([^/]+)", home::forgetDevice);
        home.on("POST", "av/message/([^/]+)", home::avMessage);
        home.on("DELETE", "av/message/([^/]+)", home::avMessage);
        home.on("GET", "members", home::members);
        home.on("POST", "profiles", home::addMember);
        home.on("PUT", "members/pause", home::pauseAll);
        home.on("POST", "members/domains", home::addDomain);
        home.on("PUT", "members/([^/]+)/pause", home::pauseMember);
        home.on("GET", "members/([^/]+)/webtimes", home::webTimes);
        home.on("POST", "members/([^/]+)/webtimes", home::addWebTime);
        home.on("DELETE", "members/([^/]+)/webtimes/([^/]+)", home::deleteWebTime);
        home.on("GET", "members/([^/]+)/categories", home::categories);
        home.on("PUT", "members/([^/]+)/categories", home::saveCategories);
        home.on("GET", "members/([^/]+)/domains", home::domains);
        home.on("DELETE", "members/([^/]+)/domains", home::deleteDomain);
        home.on("DELETE", "members/([^/]+)/domains/(all|allowed|blocked)", home::deleteDomains);
        home.on("PUT", "members/([^/]+)", home::editMember);
        home.on("DELETE", "members/([^/]+)", home::deleteMember);
        home.on("GET", "assignments", home::assignments);
        home.on("POST", "assignments", home::assign);
        home.on("DELETE", "assignments/([^/]+)/([^/]+)", home::unassign);
        home.on("GET", "access", home::access);
        home.on("PUT", "access/devices", home::accessDevices);
        home.on("PUT", "access/status", home::accessStatus);
        home.on("PUT", "homeaway", home::homeAway);
        home.on("POST", "homeaway/devices", home::homeAwayDevices);
        home.on("GET", "score", home::score);
        home.on("GET", "cards", home::cards);
        home.on("POST", "cards/([^/]+)/done", home::cardDone);
        home.on("GET", "voice/(alexa|google)/tasks", home::voiceTasks);
        home.on("PUT", "voice/(alexa|google)/tasks", home::saveVoiceTasks);
        home.on("GET", "voice/(alexa|google)/commands", home::voiceCommands);
        home.on("POST", "router/command", home::command);
        home.on("GET", "notifications", home::notifications);
        home.on("PUT", "notifications/status", home::notificationStatus);
        home.on("DELETE", "notifications/([^/]+)", home::deleteNotification);
        home.on("GET", "messages/([^/]+)", home::message);
        home.on("POST", "vulnscan/scans", home::startScan);
        home.on("DELETE", "vulnscan/scans/([^/]+)", home::stopScan);
        home.on("GET", "vulnscan/result", home::scanResult);
        server.on("GET", "/upnp/([^/]+)\\.xml", home::upnpDescription);
        LanDevices.start(server, shp);
    }

    /** Forgets the messages and scans (ShpRoutes.reset). */
    static void reset() {
        instance.messages.clear();
        instance.scans.clear();
    }

    /** The stand-in's event: a device joins the LAN of a router (device: the fields of a listed device). */
    public static void deviceJoins(String routerId, JSONObject device) {
        synchronized (instance.server) {
            try {
                JSONObject router = instance.shp.routers.get(routerId);
                list(router, "devices").put(device);
                String name = device.optString("display_name", device.optString("host_name"));
                JSONObject actions = new JSONObject()
                        .put("positive", new JSONObject().put("title", "Identify")
                                .put("action", "shg://devices?context=edit&id=" + device.getString("id")))
                        .put("negative", new JSONObject().put("title", "Block").put("req", new JSONObject()
                                .put("url", "shp/v1/devices/" + device.getString("id") + "/block").put("method", "PUT")
                                .put("body", new JSONObject().put("is_blocked", "1"))));
                instance.notify(routerId, NEW_DEVICE, "A new device joined your network: " + name,
                        new JSONObject().put("device_id", device.getString("id")), actions, true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void on(String method, String path, RouterHandler handler) {
        server.on(method, API + path, req -> {
            ShpRoutes.Link link = shp.authorised(req);
            try {
                return link == null ? ShpRoutes.unauthorised() : handler.handle(req, shp.routers.get(link.routerId), link);
            } catch (Missing e) {
                return ShpRoutes.error(404, 40404, e.getMessage() + " not found");
            }
        });
    }

    /** What a call names is not there (404). */
    private static final class Missing extends RuntimeException {
        Missing(String what) {
            super(what);
        }
    }

    private static CloudServer.Reply ok() {
        return CloudServer.Reply.json(new JSONObject());
    }

    /** The entry of the array whose key has the value. */
    private static JSONObject get(JSONArray array, String key, String value, String what) {
        JSONObject found = array == null ? null : find(array, key, value);
        if (found == null) {
            throw new Missing(what);
        }
        return found;
    }

    /** Takes the entry whose key has the value out of the array. */
    private static CloudServer.Reply remove(JSONArray array, String key, String value, String what) {
        int i = array == null ? -1 : indexOf(array, key, value);
        if (i < 0) {
            throw new Missing(what);
        }
        array.remove(i);
        return ok();
    }

    private static JSONObject device(JSONObject router, String id) throws JSONException {
        return get(list(router, "devices"), "id", id, "device");
    }

    private static JSONObject member(JSONObject router, String id) throws JSONException {
        return get(list(router, "members"), "id", id, "profile");
    }

    /** The router's array under key, made empty if the seed has none. */
    private static JSONArray list(JSONObject owner, String key) throws JSONException {
        if (!owner.has(key)) {
            owner.put(key, new JSONArray());
        }
        return owner.getJSONArray(key);
    }

    private static JSONObject map(JSONObject owner, String key) throws JSONException {
        if (!owner.has(key)) {
            owner.put(key, new JSONObject());
        }
        return owner.getJSONObject(key);
    }

    private static int indexOf(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optJSONObject(i).optString(key))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        int i = indexOf(array, key, value);
        return i < 0 ? null : array.optJSONObject(i);
    }

    // ---- devices

    /** The router's devices; the router sees an online one (status 1) now. */
    private CloudServer.Reply devices(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray devices = list(router, "devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).optInt("status") == 1) {
                devices.getJSONObject(i).put("last_seen", System.currentTimeMillis() / 1000);
            }
        }
        return CloudServer.Reply.json(new JSONObject().put("device_list", devices));
    }

    private CloudServer.Reply forgetDevice(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        return remove(list(router, "devices"), "id", req.groups.get(0), "device");
    }

    /** Asks the device to install the antivirus (POST: pending) or takes the request back (DELETE). */
    private CloudServer.Reply avMessage(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject device = device(router, req.groups.get(0));
        boolean send = req.method.equals("POST");
        device.put("has_av", send ? 3 : 0);
        device.put("av_message", send ? req.json().optString("av_message") : null);
        return ok();
    }

    private CloudServer.Reply block(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject device = device(router, req.groups.get(0));
        device.put("is_blocked", Integer.parseInt(req.json().getString("is_blocked")));
        return ok();
    }

    /** excl: true excludes a device (by the user, 2), false takes it back (0); system exclusions (1) stay. */
    private CloudServer.Reply exclusions(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray changes = req.json().getJSONArray("devices");
        for (int i = 0; i < changes.length(); i++) {
            if (device(router, changes.getJSONObject(i).getString("id")).optInt("excl_status") == 1) {
                return ShpRoutes.error(409, 10013, "excluded by the system");
            }
        }
        for (int i = 0; i < changes.length(); i++) {
            device(router, changes.getJSONObject(i).getString("id"))
                    .put("excl_status", changes.getJSONObject(i).getBoolean("excl") ? 2 : 0);
        }
        return ok();
    }

    private CloudServer.Reply headless(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject device = device(router, req.groups.get(0));
        device.put("is_headless", Integer.parseInt(req.json().getString("is_headless")));
        return CloudServer.Reply.json(device);
    }

    /** A new name and type from the phone; the name is shown from then on. */
    private CloudServer.Reply editDevice(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject device = device(router, req.groups.get(0));
        JSONObject body = req.json();
        device.put("device_type", body.optString("device_type", device.optString("device_type")));
        if (body.has("device_nickname")) {
            device.put("device_nickname", body.getString("device_nickname"));
            device.put("display_name", body.getString("device_nickname"));
        }
        return CloudServer.Reply.json(device);
    }

    /** What fingerprinting found; a device without a name of its own is shown under the name found. */
    private CloudServer.Reply deviceInfo(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject device = device(router, req.groups.get(0));
        JSONObject body = req.json();
        device.put("fingerprint", body);
        if (body.has("device_name")) {
            device.put("host_name", body.getString("device_name"));
            if (device.optString("device_nickname").isEmpty()) {
                device.put("display_name", body.getString("device_name"));
            }
        }
        if (body.has("os")) {
            device.put("os", body.getString("os"));
        }
        if (body.has("device_type") && "generic".equals(device.optString("device_type"))) {
            device.put("device_type", body.getString("device_type"));
        }
        return ok();
    }

    private CloudServer.Reply deviceUpload(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject device = device(router, req.groups.get(0));
        device.put("upnp_xml", req.body);
        device.put("upnp_uploaded", "1");
        return ok();
    }

    /** The UPnP description of a device of the seed (see LanDevices). */
    private CloudServer.Reply upnpDescription(CloudServer.Request req) throws JSONException {
        for (JSONObject router : shp.routers.values()) {
            JSONObject device = find(list(router, "devices"), "id", req.groups.get(0));
            JSONObject upnp = device == null ? null : device.optJSONObject("upnp");
            if (upnp != null) {
                String xml = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<friendlyName>" + upnp.optString("friendlyName") + "</friendlyName>"
                        + "<manufacturer>" + device.optString("manufacturer") + "</manufacturer>"
                        + "<modelName>" + upnp.optString("modelName") + "</modelName>"
                        + "<modelDescription>" + upnp.optString("modelDescription") + "</modelDescription>"
                        + "<modelNumber>" + upnp.optString("modelNumber") + "</modelNumber>"
                        + "</device></root>\n";
                return new CloudServer.Reply(200, xml).header("Content-Type", "text/xml");
            }
        }
        return new CloudServer.Reply(404, "");
    }

    // ---- kid profiles

    private CloudServer.Reply members(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray members = list(router, "members");
        boolean allPaused = false;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (!"parent".equals(member.optString("role"))) {
                allPaused = member.optBoolean("is_network_paused");
                if (!allPaused) {
                    break;
                }
            }
        }
        return CloudServer.Reply.json(new JSONObject().put("meta", new JSONObject().put("is_all_profile_paused", allPaused))
                .put("members", members));
    }

    /** A kid profile, up to the seed's profile_limit of them (40053). */
    private CloudServer.Reply addMember(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject asked = req.json().getJSONArray("members").getJSONObject(0);
        JSONArray members = list(router, "members");
        int kids = 0;
        for (int i = 0; i < members.length(); i++) {
            kids += "parent".equals(members.getJSONObject(i).optString("role")) ? 0 : 1;
        }
        if (kids >= shp.seed.optInt("profile_limit", 10)) {
            return ShpRoutes.error(409, 40053, "no more profiles allowed");
        }
        JSONObject member = new JSONObject().put("id", shp.newId("K")).put("name", asked.getString("name"))
                .put("age", asked.getInt("age")).put("data", "").put("role", "child").put("is_network_paused", false);
        members.put(member);
        return CloudServer.Reply.json(member);
    }

    private CloudServer.Reply editMember(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject member = member(router, req.groups.get(0));
        JSONObject body = req.json();
        member.put("name", body.optString("name", member.optString("name"))).put("age", body.optInt("age", member.optInt("age")));
        return CloudServer.Reply.json(member);
    }

    /** The profile goes with its devices' assignments, time blocks, categories and domains. */
    private CloudServer.Reply deleteMember(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        String id = req.groups.get(0);
        remove(list(router, "members"), "id", id, "profile");
        for (String key : new String[] {"assignments", "webtimes", "categories", "domains"}) {
            map(router, key).remove(id);
        }
        return ok();
    }

    private CloudServer.Reply pauseMember(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject member = member(router, req.groups.get(0));
        member.put("is_network_paused", req.json().getBoolean("is_network_paused"));
        return CloudServer.Reply.json(member);
    }

    private CloudServer.Reply pauseAll(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        boolean paused = req.json().getBoolean("is_network_paused");
        JSONArray members = list(router, "members");
        for (int i = 0; i < members.length(); i++) {
            if (!"parent".equals(members.getJSONObject(i).optString("role"))) {
                members.getJSONObject(i).put("is_network_paused", paused);
            }
        }
        return ok();
    }

    private CloudServer.Reply assignments(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray assignments = new JSONArray();
        JSONObject byMember = map(router, "assignments");
        for (Iterator<String> it = byMember.keys(); it.hasNext(); ) {
            String member = it.next();
            assignments.put(new JSONObject().put("member_id", member).put("devices", byMember.getJSONArray(member)));
        }
        return CloudServer.Reply.json(new JSONObject().put("assignments", assignments));
    }

    /** Each device given goes to the member given, leaving any other member it had. */
    private CloudServer.Reply assign(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray asked = req.json().getJSONArray("assignments");
        JSONObject byMember = map(router, "assignments");
        for (int a = 0; a < asked.length(); a++) {
            String member = asked.getJSONObject(a).getString("member_id");
            member(router, member);
            JSONArray devices = asked.getJSONObject(a).getJSONArray("devices");
            for (int d = 0; d < devices.length(); d++) {
                String device = devices.getJSONObject(d).getString("id");
                for (Iterator<String> it = byMember.keys(); it.hasNext(); ) {
                    JSONArray held = byMember.getJSONArray(it.next());
                    int i = indexOf(held, "id", device);
                    if (i >= 0) {
                        held.remove(i);
                    }
                }
                list(byMember, member).put(devices.getJSONObject(d));
            }
        }
        return ok();
    }

    private CloudServer.Reply unassign(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        return remove(map(router, "assignments").optJSONArray(req.groups.get(0)), "id", req.groups.get(1), "assignment");
    }

    private CloudServer.Reply webTimes(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        member(router, req.groups.get(0));
        return CloudServer.Reply.json(new JSONObject().put("rules", list(map(router, "webtimes"), req.groups.get(0))));
    }

    /** Time blocks of a profile, up to the seed's webtime_limit of them (40053). */
    private CloudServer.Reply addWebTime(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        member(router, req.groups.get(0));
        JSONArray rules = list(map(router, "webtimes"), req.groups.get(0));
        JSONArray asked = req.json().getJSONArray("rules");
        if (rules.length() + asked.length() > shp.seed.optInt("webtime_limit", 10)) {
            return ShpRoutes.error(409, 40053, "no more time blocks allowed");
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String id = shp.newId("T");
            rules.put(new JSONObject(asked.getJSONObject(i).toString()).put("id", id));
            ids.put(id);
        }
        return CloudServer.Reply.json(new JSONObject().put("ids", ids));
    }

    private CloudServer.Reply deleteWebTime(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        return remove(map(router, "webtimes").optJSONArray(req.groups.get(0)), "id", req.groups.get(1), "time block");
    }

    /** The seed's web categories with this profile's choices. */
    private CloudServer.Reply categories(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        member(router, req.groups.get(0));
        JSONObject chosen = map(map(router, "categories"), req.groups.get(0));
        JSONArray categories = new JSONArray(shp.seed.optJSONArray("url_categories").toString());
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            category.put("status", chosen.optString(category.getString("id"), category.getString("status")));
        }
        return CloudServer.Reply.json(new JSONObject().put("enabled", chosen.length() > 0).put("urlCategories", categories));
    }

    private CloudServer.Reply saveCategories(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject chosen = map(map(router, "categories"), req.groups.get(0));
        JSONArray asked = req.json().getJSONArray("categories");
        for (int i = 0; i < asked.length(); i++) {
            chosen.put(asked.getJSONObject(i).getString("id"), asked.getJSONObject(i).getString("status").toLowerCase());
        }
        return ok();
    }

    private CloudServer.Reply domains(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        return CloudServer.Reply.json(new JSONObject().put("domains", list(map(router, "domains"), req.groups.get(0))));
    }

    /** A domain exception of the profiles named, or a new status for one they have. */
    private CloudServer.Reply addDomain(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject body = req.json();
        JSONArray members = body.getJSONArray("member_id");
        for (int i = 0; i < members.length(); i++) {
            JSONArray domains = list(map(router, "domains"), members.getString(i));
            int at = indexOf(domains, "url", body.getString("url"));
            if (at >= 0) {
                domains.remove(at);
            }
            domains.put(new JSONObject().put("url", body.getString("url")).put("label", body.optString("label"))
                    .put("status", body.getString("status").toLowerCase()));
        }
        return ok();
    }

    private CloudServer.Reply deleteDomain(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        return remove(list(map(router, "domains"), req.groups.get(0)), "url", req.query.getOrDefault("url", ""), "domain");
    }

    private CloudServer.Reply deleteDomains(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray domains = list(map(router, "domains"), req.groups.get(0));
        String status = req.groups.get(1);
        for (int i = domains.length() - 1; i >= 0; i--) {
            if (status.equals("all") || status.equals(domains.getJSONObject(i).optString("status"))) {
                domains.remove(i);
            }
        }
        return ok();
    }

    // ---- access rules, home/away

    private CloudServer.Reply access(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject access = map(router, "access");
        for (String rule : new String[] {"remote_access", "mgmt_console_wan", "mgmt_console_lan"}) {
            map(access, rule);
        }
        return CloudServer.Reply.json(access);
    }

    private CloudServer.Reply accessDevices(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject body = req.json();
        if (body.getString("rule").equals("mgmt_console_wan")) {
            return ShpRoutes.error(400, 10009, "the WAN console has no devices");
        }
        map(map(router, "access"), body.getString("rule")).put("devices", body.getJSONArray("devices"));
        return ok();
    }

    private CloudServer.Reply accessStatus(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject body = req.json();
        map(map(router, "access"), body.getString("rule")).put("status", body.getInt("status"));
        return ok();
    }

    private CloudServer.Reply homeAway(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        router.put("home_away", req.json().getBoolean("home_away"));
        return ok();
    }

    private CloudServer.Reply homeAwayDevices(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray changes = req.json().getJSONArray("home_away_status");
        for (int i = 0; i < changes.length(); i++) {
            device(router, changes.getJSONObject(i).getString("device_id")).put("is_home_away", changes.getJSONObject(i).getBoolean("status"));
        }
        return ok();
    }

    // ---- security score and tip cards

    /** The seed's max_score less the scores of the open tip cards and vulnerable_penalty per vulnerable device. */
    private CloudServer.Reply score(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject limits = map(router, "score");
        int score = limits.optInt("max_score", 100);
        JSONArray cards = list(router, "cards");
        for (int i = 0; i < cards.length(); i++) {
            score -= cards.getJSONObject(i).optBoolean("done") ? 0 : cards.getJSONObject(i).optInt("score");
        }
        JSONArray devices = list(router, "devices");
        for (int i = 0; i < devices.length(); i++) {
            score -= devices.getJSONObject(i).optBoolean("is_vulnerable") ? limits.optInt("vulnerable_penalty") : 0;
        }
        return CloudServer.Reply.json(new JSONObject().put("current_score", Math.max(score, 0))
                .put("max_score", limits.optInt("max_score", 100)).put("low", limits.optInt("low"))
                .put("medium", limits.optInt("medium")));
    }

    private CloudServer.Reply cards(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray open = new JSONArray();
        JSONArray cards = list(router, "cards");
        for (int i = 0; i < cards.length(); i++) {
            if (!cards.getJSONObject(i).optBoolean("done")) {
                open.put(cards.getJSONObject(i));
            }
        }
        return CloudServer.Reply.json(new JSONObject().put("cards", open));
    }

    private CloudServer.Reply cardDone(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        get(list(router, "cards"), "id", req.groups.get(0), "card").put("done", true);
        return ok();
    }

    // ---- voice assistants

    private CloudServer.Reply voiceTasks(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        return CloudServer.Reply.json(new JSONObject().put("tasks", list(map(map(router, "voice"), req.groups.get(0)), "tasks")));
    }

    private CloudServer.Reply saveVoiceTasks(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONArray tasks = list(map(map(router, "voice"), req.groups.get(0)), "tasks");
        JSONArray asked = req.json().getJSONArray("tasks");
        for (int i = 0; i < asked.length(); i++) {
            get(tasks, "id", asked.getJSONObject(i).getString("id"), "task").put("allowed", asked.getJSONObject(i).getBoolean("allowed"));
        }
        return ok();
    }

    private CloudServer.Reply voiceCommands(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        return CloudServer.Reply.json(new JSONObject().put("voice_commands",
                list(map(map(router, "voice"), req.groups.get(0)), "commands")));
    }

    // ---- service on/off, notifications

    /** Opcode 201 turns the router's security service on, 202 off; the router reports back by a notification. */
    private CloudServer.Reply command(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        int opcode = req.json().getInt("opcode");
        if (opcode != 201 && opcode != 202) {
            return ShpRoutes.error(400, 10002, "unknown opcode");
        }
        router.put("shg_status", opcode == 201 ? "ON" : "OFF");
        notify(link.routerId, opcode == 201 ? SHP_ON : SHP_OFF,
                "Security services are " + (opcode == 201 ? "on" : "off") + " on " + router.optString("router_name"),
                new JSONObject(), new JSONObject(), true);
        return ok();
    }

    /**
     * Makes a message (and, if listed, a notification of the account's list) for a router and pushes
     * its id to the phone of the router's account, when the phone has sent its CSP id.
     */
    private void notify(String routerId, int type, String message, JSONObject params, JSONObject actions, boolean listed)
            throws JSONException {
        String id = shp.newId("N");
        JSONObject notification = new JSONObject().put("notification_id", id).put("status", "UNSEEN")
                .put("notification_time", System.currentTimeMillis() / 1000)
                .put("payload", new JSONObject().put("router_id", routerId).put("type", type)
                        .put("data", new JSONObject().put("message", message)).put("actions", actions).put("params", params));
        messages.put(id, notification);
        if (listed) {
            list(shp.routers.get(routerId), "notifications").put(notification);
        }
        String cspId = shp.cspIdOf(routerId);
        if (cspId != null) {
            CspRoutes.command(cspId, "SHGW", new JSONObject().put("id", id).toString());
        }
    }

    /** The account's notifications (all its routers), newest first, from start for count. */
    private CloudServer.Reply notifications(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (ShpRoutes.Link each : link.account.links) {
            JSONArray listed = list(shp.routers.get(each.routerId), "notifications");
            for (int i = 0; i < listed.length(); i++) {
                all.add(listed.getJSONObject(i));
            }
        }
        all.sort((a, b) -> Long.compare(b.optLong("notification_time"), a.optLong("notification_time")));
        int start = Integer.parseInt(req.query.getOrDefault("start", "0"));
        int count = Integer.parseInt(req.query.getOrDefault("count", "20"));
        JSONArray page = new JSONArray();
        for (int i = start; i < all.size() && i < start + count; i++) {
            page.put(all.get(i));
        }
        return CloudServer.Reply.json(new JSONObject().put("notifications", page));
    }

    private CloudServer.Reply notificationStatus(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject body = req.json();
        JSONArray ids = body.getJSONArray("message_ids");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject notification = messages.get(ids.getString(i));
            if (notification == null) {
                throw new Missing("notification");
            }
            notification.put("status", body.getString("status"));
        }
        return ok();
    }

    private CloudServer.Reply deleteNotification(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        for (ShpRoutes.Link each : link.account.links) {
            JSONArray listed = list(shp.routers.get(each.routerId), "notifications");
            int i = indexOf(listed, "notification_id", req.groups.get(0));
            if (i >= 0) {
                listed.remove(i);
                return ok();
            }
        }
        throw new Missing("notification");
    }

    private CloudServer.Reply message(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject message = messages.get(req.groups.get(0));
        if (message == null) {
            throw new Missing("message");
        }
        return CloudServer.Reply.json(message);
    }

    // ---- vulnerability scans

    /**
     * Starts a scan of the router's devices (under the id asked for, e.g. by a voice command, or a new
     * one); it finishes vulnscan_secs later unless stopped.
     */
    private CloudServer.Reply startScan(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        String id = req.json().optString("scan_id", "");
        JSONObject scan = scans.get(id);
        if (scan == null) {
            id = id.isEmpty() ? shp.newId("S") : id;
            scan = new JSONObject().put("scan_id", id).put("router_id", link.routerId).put("state", "RUNNING");
            scans.put(id, scan);
            final String scanId = id;
            timer.schedule(() -> finishScan(scanId), shp.seed.optInt("vulnscan_secs", 2), TimeUnit.SECONDS);
        }
        return CloudServer.Reply.json(new JSONObject().put("scan_id", id).put("state", scan.getString("state")));
    }

    private CloudServer.Reply stopScan(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject scan = scans.get(req.groups.get(0));
        if (scan == null) {
            throw new Missing("scan");
        }
        if (scan.getString("state").equals("RUNNING")) {
            scan.put("state", "STOPPED");
        }
        return CloudServer.Reply.json(scan);
    }

    /** A running scan finds the devices that have vulnerabilities in the seed, and tells the phone. */
    private void finishScan(String scanId) {
        synchronized (server) {
            try {
                JSONObject scan = scans.get(scanId);
                if (scan == null || !scan.getString("state").equals("RUNNING")) {
                    return;
                }
                String routerId = scan.getString("router_id");
                JSONArray devices = list(shp.routers.get(routerId), "devices");
                JSONArray found = new JSONArray();
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);
                    JSONArray vulnerabilities = device.optJSONArray("vulnerabilities");
                    device.put("is_vulnerable", vulnerabilities != null && vulnerabilities.length() > 0);
                    found.put(new JSONObject().put("id", device.getString("id")).put("is_vulnerable", device.getBoolean("is_vulnerable"))
                            .put("vulnerabilities", vulnerabilities != null ? vulnerabilities : new JSONArray()));
                }
                scan.put("state", "COMPLETED").put("devices", found);
                shp.routers.get(routerId).put("last_scan", scanId);
                notify(routerId, SCAN_COMPLETED, "The vulnerability scan has finished",
                        new JSONObject().put("scan_id", scanId), new JSONObject(), false);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The router's last completed scan; before any, a scan that found nothing. */
    private CloudServer.Reply scanResult(CloudServer.Request req, JSONObject router, ShpRoutes.Link link) throws JSONException {
        JSONObject last = scans.get(router.optString("last_scan", ""));
        return CloudServer.Reply.json(last != null ? last : new JSONObject().put("devices", new JSONArray()));
    }
}
