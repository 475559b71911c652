// Stand-in for the cloud: the CSP services and the home-router (SHP) service behind com.zenrivio.shp, which
// commands the routers and can't be had here. One plain HTTP server (Java's built-in) on 127.0.0.1 with its
// state in memory, started in-process by the start and by tests. It answers each call that the code makes,
// in the shape that the code reads, from what earlier calls stored (CspRoutes, ShpRoutes).
// start() points the setting "shg.server" (see UrlUtils.applyServerSetting) at it.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudServer {
    /** The system property that points the code's fixed addresses at another server. */
    public static final String SETTING = "shg.server";

    private static CloudServer running;

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /** Every request received, oldest first (tests read it). */
    public final List<Request> requests = new ArrayList<>();
    /** Push messages (FCM data maps) waiting to be handed to the device, oldest first. */
    private final java.util.Deque<Map<String, String>> pushes = new java.util.ArrayDeque<>();

    public static synchronized CloudServer start() {
        if (running == null) {
            try {
                running = new CloudServer();
            } catch (IOException e) {
                throw new IllegalStateException("cloud stand-in: " + e.getMessage(), e);
            }
        }
        System.setProperty(SETTING, running.url());
        return running;
    }

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        CspRoutes.register(this);
        ShpRoutes.register(this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void queuePush(Map<String, String> data) {
        pushes.add(data);
    }

    /** The oldest push message not yet handed over, or null. */
    public synchronized Map<String, String> takePush() {
        return pushes.poll();
    }

    /** The last request of this method and path that the stand-in received, or null. */
    public synchronized Request received(String method, String path) {
        Request found = null;
        for (Request request : requests) {
            if (request.method.equals(method) && request.path.equals(path)) {
                found = request;
            }
        }
        return found;
    }

    /** Adds a handler for METHOD and a path pattern (a regex whose groups reach the handler). */
    public void on(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex, Pattern.CASE_INSENSITIVE), handler));
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        public final List<String> groups = new ArrayList<>();
        /** The status the stand-in answered with (0 until answered). */
        public volatile int replied;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public org.json.JSONObject json() throws org.json.JSONException {
            return new org.json.JSONObject(body.isEmpty() ? "{}" : body);
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String body) {
            this.status = status;
            this.body = body == null ? "" : body;
        }

        public static Reply json(Object body) {
            return new Reply(200, String.valueOf(body)).header("Content-Type", "application/json");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        Request request = null;
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            // Repeated slashes count as one, as on common web servers (the code joins "./" and "/Path").
            request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath().replaceAll("/{2,}", "/"),
                    read(exchange.getRequestBody()));
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(e.getKey(), String.join(",", e.getValue()));
            }
            synchronized (this) {
                requests.add(request);
                reply = new Reply(404, "{\"error\":\"no such call\"}");
                for (Route route : routes) {
                    Matcher m = route.path.matcher(request.path);
                    if (route.method.equalsIgnoreCase(request.method) && m.matches()) {
                        for (int i = 1; i <= m.groupCount(); i++) {
                            request.groups.add(m.group(i));
                        }
                        reply = route.handler.handle(request);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, "{\"error\":\"" + e + "\"}");
        }
        if (request != null) {
            request.replied = reply.status;
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.status == 304 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
