// Part of the cloud stand-in (see CloudServer): the home-router (SHP) service's calls, under the base URL
// of the CSP service CSP_SHP_RouterApi (ShpUrls): accounts (sign-up, log in, partner initialise, tokens,
// log out, ebiz check, forgotten password), the routers' profiles and subscriptions, app version, CSP id,
// the routers themselves (add, reset, rename) and the router's LAN files ids.js and cmd.js; the
// calls on a router's home network are in ShpHomeRoutes. The home network (routers, their state and flags)
// comes from the editable seed file stubs/cloud/seed.json; accounts, links and tokens are made by the calls.
package cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ShpRoutes {
    /** Lifetime of the access tokens handed out, in seconds (seed: token_lifetime_secs). */
    public static volatile int tokenSeconds;

    static final String API = "/shp/v1/";
    private static final int MAX_FAILED_LOGINS = 5;
    private static final String[] FEATURES = {"internetBooster", "coppa", "parentalControl", "avFingerprinting",
            "softReset", "inboundSecurity", "vulScan", "voiceCommand", "voiceGoogle", "homeAway", "mobileFp",
            "deviceBlock", "deviceExclusion"};

    private static ShpRoutes instance;
    private static CloudServer server;

    JSONObject seed;
    /** Router id -> its state (from the seed, changed by the calls). */
    final Map<String, JSONObject> routers = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Link> linksByRouter = new HashMap<>();
    private final Map<String, Link> byAccessToken = new HashMap<>();
    private final Map<String, Link> byRefreshToken = new HashMap<>();
    private int nextId = 1;

    static final class Account {
        String userId;
        String email;
        String password;
        String affId;
        int failedLogins;
        final List<Link> links = new ArrayList<>();
    }

    /** One router of an account; its id is the "account_id" the SDK matches profiles by. */
    static final class Link {
        String accountId;
        String routerId;
        Account account;
        String accessToken;
        String refreshToken;
        long expiresAt;
        String cspId;
        String appVersion;
    }

    private ShpRoutes() throws IOException, JSONException {
        load();
    }

    private void load() throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."), "stubs/cloud/seed.json")),
                StandardCharsets.UTF_8));
        tokenSeconds = seed.optInt("token_lifetime_secs", 3600);
        JSONArray list = seed.getJSONArray("routers");
        routers.clear();
        for (int i = 0; i < list.length(); i++) {
            routers.put(list.getJSONObject(i).getString("router_id"), list.getJSONObject(i));
        }
    }

    static void register(CloudServer server) {
        final ShpRoutes shp;
        try {
            shp = new ShpRoutes();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cloud stand-in: seed.json: " + e.getMessage(), e);
        }
        instance = shp;
        ShpRoutes.server = server;
        server.on("POST", API + "account", shp::account);
        server.on("POST", API + "account/logout", shp::logout);
        server.on("POST", API + "account/password/forgot", shp::forgotPassword);
        server.on("GET", API + "ebiz/account/([^/]*)/([^/]*)/([^/]+)", shp::ebizAccount);
        server.on("POST", API + "token/refresh", shp::refreshToken);
        server.on("GET", API + "profiles", shp::profiles);
        server.on("GET", API + "subscription", shp::subscription);
        server.on("POST", API + "router/timezone", shp::timezoneLocale);
        server.on("POST", API + "app/version", shp::appVersion);
        server.on("POST", API + "cspid", shp::cspId);
        server.on("GET", "/ids.js", shp::idsJs);
        server.on("GET", "/cmd.js", shp::cmdJs);
        server.on("POST", API + "routers", shp::addRouter);
        server.on("POST", API + "router/reset", shp::resetRouter);
        server.on("POST", API + "router/name", shp::routerName);
        ShpHomeRoutes.register(server, shp);
    }

    /** Back to the seed: the home network as seed.json describes it and no accounts (a test's fresh start). */
    public static void reset() {
        synchronized (server) {
            try {
                instance.load();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cloud stand-in: seed.json: " + e.getMessage(), e);
            }
            instance.accounts.clear();
            instance.linksByRouter.clear();
            instance.byAccessToken.clear();
            instance.byRefreshToken.clear();
            ShpHomeRoutes.reset();
        }
    }

    /** A router's subscription gains or loses a feature (a flag of its "features"). */
    public static void feature(String routerId, String name, boolean on) {
        synchronized (server) {
            try {
                instance.routers.get(routerId).getJSONObject("features").put(name, on);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The phone joins the home Wi-Fi of another router of the seed: ids.js and the LAN's devices are that router's. */
    public static void lan(String routerId) {
        synchronized (server) {
            try {
                instance.seed.getJSONObject("lan").put("router_id", routerId);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static CloudServer.Reply error(int status, int code, String message) throws JSONException {
        return new CloudServer.Reply(status, new JSONObject().put("code", code).put("message", message).toString())
                .header("Content-Type", "application/json");
    }

    /** The link (account + router) of the request's access token, or null if it is unknown or expired. */
    Link authorised(CloudServer.Request req) {
        String header = req.header("Authorization");
        Link link = header == null ? null : byAccessToken.get(header.replaceFirst("^Bearer ", ""));
        return link != null && System.currentTimeMillis() < link.expiresAt ? link : null;
    }

    static CloudServer.Reply unauthorised() {
        return new CloudServer.Reply(401, "{\"message\":\"invalid or expired token\"}").header("Content-Type", "application/json");
    }

    String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    private JSONObject issueTokens(Link link) throws JSONException {
        byAccessToken.remove(link.accessToken);
        byRefreshToken.remove(link.refreshToken);
        link.accessToken = UUID.randomUUID().toString();
        link.refreshToken = UUID.randomUUID().toString();
        link.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000L;
        byAccessToken.put(link.accessToken, link);
        byRefreshToken.put(link.refreshToken, link);
        return new JSONObject().put("access_token", link.accessToken).put("refresh_token", link.refreshToken)
                .put("expires_in", tokenSeconds);
    }

    private Link link(Account account, String routerId) {
        Link link = new Link();
        link.accountId = newId("A");
        link.routerId = routerId;
        link.account = account;
        account.links.add(link);
        linksByRouter.put(routerId, link);
        return link;
    }

    private CloudServer.Reply routerInfo(Account account, String cspId) throws JSONException {
        JSONArray info = new JSONArray();
        for (Link link : account.links) {
            link.cspId = cspId != null ? cspId : link.cspId;
            info.put(issueTokens(link).put("router_id", link.routerId).put("account_id", link.accountId));
        }
        return CloudServer.Reply.json(new JSONObject().put("router_info", info));
    }

    /**
     * Log in (e-mail and password), sign up (e-mail, password and the router's id) or partner
     * initialise (no e-mail: the partner names the router).
     */
    private CloudServer.Reply account(CloudServer.Request req) throws JSONException {
        JSONObject body = req.json();
        String email = body.optString("email", "");
        String routerId = body.optString("router_id", "");
        if (email.isEmpty()) {
            if (!routers.containsKey(routerId)) {
                return error(404, 40404, "router not found");
            }
            Link link = linksByRouter.get(routerId);
            if (link == null) {
                Account partner = new Account();
                partner.userId = newId("U");
                partner.affId = body.optString("aff_id", null);
                accounts.put("partner:" + routerId, partner);
                link = link(partner, routerId);
            }
            return routerInfo(link.account, body.optString("csp_id", null));
        }
        Account account = accounts.get(email.toLowerCase());
        if (!routerId.isEmpty()) {
            // An account left without routers (all reset) takes a router again with its own password.
            boolean rejoin = account != null && account.links.isEmpty() && account.password.equals(body.optString("password"));
            if (account != null && !rejoin) {
                return error(409, 40011, "user already exists");
            } else if (!routers.containsKey(routerId)) {
                return error(404, 40404, "router not found");
            } else if (linksByRouter.containsKey(routerId)) {
                return error(409, 40010, "router already associated with an account");
            }
            if (!rejoin) {
                account = new Account();
                account.userId = newId("U");
                account.email = email;
                account.password = body.optString("password");
                account.affId = body.optString("aff_id", null);
                accounts.put(email.toLowerCase(), account);
            }
            link(account, routerId);
            return routerInfo(account, body.optString("csp_id", null));
        }
        if (account == null) {
            return error(404, 40404, "no account with a router for this e-mail");
        } else if (account.failedLogins >= MAX_FAILED_LOGINS) {
            return error(403, 40101, "account locked");
        } else if (!account.password.equals(body.optString("password"))) {
            account.failedLogins++;
            return account.failedLogins >= MAX_FAILED_LOGINS ? error(403, 40101, "account locked")
                    : error(401, 40103, "wrong e-mail or password");
        }
        account.failedLogins = 0;
        if (account.links.isEmpty()) {
            return error(404, 40404, "no account with a router for this e-mail");
        }
        return routerInfo(account, body.optString("csp_id", null));
    }

    private CloudServer.Reply logout(CloudServer.Request req) throws JSONException {
        if (authorised(req) == null) {
            return unauthorised();
        }
        JSONArray tokens = req.json().optJSONArray("tokens");
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            Link link = byAccessToken.remove(tokens.optString(i));
            if (link != null) {
                byRefreshToken.remove(link.refreshToken);
                link.accessToken = null;
                link.refreshToken = null;
            }
        }
        return CloudServer.Reply.json(new JSONObject());
    }

    private CloudServer.Reply forgotPassword(CloudServer.Request req) throws JSONException {
        String email = req.json().optString("user_id", "");
        if (!accounts.containsKey(email.toLowerCase())) {
            return error(404, 40404, "no account for this e-mail");
        }
        return CloudServer.Reply.json(new JSONObject().put("sent_to", email));
    }

    private CloudServer.Reply ebizAccount(CloudServer.Request req) throws JSONException {
        Account account = accounts.get(req.groups.get(2).toLowerCase());
        if (account == null) {
            return error(404, 40406, "no account for this e-mail");
        }
        return CloudServer.Reply.json(new JSONObject().put("email", account.email).put("user_id", account.userId)
                .put("aff_id", account.affId));
    }

    private CloudServer.Reply refreshToken(CloudServer.Request req) throws JSONException {
        Link link = byRefreshToken.get(req.json().optString("refresh_token"));
        return link == null ? unauthorised() : CloudServer.Reply.json(issueTokens(link));
    }

    private CloudServer.Reply profiles(CloudServer.Request req) throws JSONException {
        Link auth = authorised(req);
        if (auth == null) {
            return unauthorised();
        }
        JSONArray info = new JSONArray();
        for (Link link : auth.account.links) {
            JSONObject router = routers.get(link.routerId);
            info.put(new JSONObject().put("account_id", link.accountId)
                    .put("router_name", router.optString("router_name"))
                    .put("router_version", router.optString("router_version"))
                    .put("locale", router.optString("locale"))
                    .put("timezone", router.optString("timezone"))
                    .put("aff_id", link.account.affId)
                    .put("router_online_status", router.optBoolean("online") ? "online" : "offline")
                    .put("home_away", router.optBoolean("home_away"))
                    .put("shg_status", router.optString("shg_status"))
                    .put("user_id", link.account.email != null ? link.account.email : link.account.userId));
        }
        return CloudServer.Reply.json(new JSONObject().put("profile_info", info));
    }

    private CloudServer.Reply subscription(CloudServer.Request req) throws JSONException {
        Link auth = authorised(req);
        if (auth == null) {
            return unauthorised();
        }
        JSONObject flags = routers.get(auth.routerId).optJSONObject("features");
        JSONObject featureSets = new JSONObject();
        for (String feature : FEATURES) {
            featureSets.put(feature, flags != null && flags.optBoolean(feature));
        }
        return CloudServer.Reply.json(new JSONObject().put("featureSets", featureSets)
                .put("ttl_secs", seed.optInt("subscription_ttl_secs", 86400)));
    }

    private CloudServer.Reply timezoneLocale(CloudServer.Request req) throws JSONException {
        Link auth = authorised(req);
        if (auth == null) {
            return unauthorised();
        }
        JSONObject body = req.json();
        JSONObject router = routers.get(auth.routerId);
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("timezone") || key.equals("locale")) {
                router.put(key, body.getString(key));
            }
        }
        return CloudServer.Reply.json(new JSONObject());
    }

    private CloudServer.Reply appVersion(CloudServer.Request req) throws JSONException {
        Link auth = authorised(req);
        if (auth == null) {
            return unauthorised();
        }
        auth.appVersion = req.json().optString("version", null);
        return CloudServer.Reply.json(new JSONObject());
    }

    private CloudServer.Reply cspId(CloudServer.Request req) throws JSONException {
        Link auth = authorised(req);
        if (auth == null) {
            return unauthorised();
        }
        String cspId = req.json().optString("cspid", "");
        if (cspId.isEmpty()) {
            return error(400, 40002, "cspid missing");
        }
        auth.cspId = cspId;
        return CloudServer.Reply.json(new JSONObject().put("cspid", cspId));
    }

    /** Adds a router of the seed to the caller's account; the reply is the new link with its tokens. */
    private CloudServer.Reply addRouter(CloudServer.Request req) throws JSONException {
        Link auth = authorised(req);
        if (auth == null) {
            return unauthorised();
        }
        JSONObject body = req.json();
        String routerId = body.optString("router_id", "");
        if (!routers.containsKey(routerId)) {
            return error(404, 40404, "router not found");
        } else if (linksByRouter.containsKey(routerId)) {
            return error(409, 40010, "router already associated with an account");
        }
        if (body.has("router_name")) {
            routers.get(routerId).put("router_name", body.getString("router_name"));
        }
        Link link = link(auth.account, routerId);
        link.cspId = auth.cspId;
        return CloudServer.Reply.json(issueTokens(link).put("router_id", routerId).put("account_id", link.accountId));
    }

    /** A soft reset of the token's router: it leaves its account, whose tokens for it end. */
    private CloudServer.Reply resetRouter(CloudServer.Request req) throws JSONException {
        Link auth = authorised(req);
        if (auth == null) {
            return unauthorised();
        }
        auth.account.links.remove(auth);
        linksByRouter.remove(auth.routerId);
        byAccessToken.remove(auth.accessToken);
        byRefreshToken.remove(auth.refreshToken);
        JSONObject router = routers.get(auth.routerId);
        router.put("resets", router.optInt("resets") + 1);
        return CloudServer.Reply.json(new JSONObject());
    }

    private CloudServer.Reply routerName(CloudServer.Request req) throws JSONException {
        Link auth = authorised(req);
        if (auth == null) {
            return unauthorised();
        }
        routers.get(auth.routerId).put("router_name", req.json().getString("router_name"));
        return CloudServer.Reply.json(new JSONObject());
    }

    /** The CSP client id of the phone of the router's account, or null (no link, or no id sent yet). */
    String cspIdOf(String routerId) {
        Link link = linksByRouter.get(routerId);
        return link == null ? null : link.cspId;
    }

    /** The LAN router's ids: router_id, device_id and its other pairs, as the router's web server writes them. */
    private CloudServer.Reply idsJs(CloudServer.Request req) throws JSONException {
        JSONObject lan = seed.getJSONObject("lan");
        StringBuilder js = new StringBuilder();
        js.append("var router_id = \"").append(lan.getString("router_id")).append("\";");
        js.append("var device_id = \"").append(lan.getString("device_id")).append("\";");
        JSONObject params = lan.optJSONObject("params");
        for (Iterator<String> keys = params != null ? params.keys() : new JSONObject().keys(); keys.hasNext(); ) {
            String key = keys.next();
            js.append("var ").append(key).append(" = \"").append(params.getString(key)).append("\";");
        }
        return new CloudServer.Reply(200, js.append("\n").toString()).header("Content-Type", "application/javascript");
    }

    /** The router's refresh command: it counts the refreshes asked of the LAN router. */
    private CloudServer.Reply cmdJs(CloudServer.Request req) throws JSONException {
        JSONObject router = routers.get(seed.getJSONObject("lan").getString("router_id"));
        router.put("refresh_commands", router.optInt("refresh_commands") + 1);
        return new CloudServer.Reply(200, "var status = \"ok\";\n").header("Content-Type", "application/javascript");
    }
}
