// Part of the cloud stand-in (see CloudServer): the devices on the LAN of the seed's "lan" router that answer
// an SSDP search (those with "upnp" in seed.json), standing on loopback as a real LAN can't be had here. The
// phone searches the SSDP group on port 1900; the setting "shg.server" puts that group on 127.0.0.1
// (UrlUtils.applyServerHost). Each device answers from its own loopback address (its ip_address) with the
// Location of its description on the stand-in's HTTP server (/upnp/<device id>.xml, see ShpHomeRoutes).
package cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

final class LanDevices implements Runnable {
    private static final int SSDP_PORT = 1900;
    /** The searcher sends its search three times, 500 ms apart: they make one search. */
    private static final long ONE_SEARCH_MS = 2000;

    private final CloudServer server;
    private final ShpRoutes shp;

    private LanDevices(CloudServer server, ShpRoutes shp) {
        this.server = server;
        this.shp = shp;
    }

    static void start(CloudServer server, ShpRoutes shp) {
        Thread thread = new Thread(new LanDevices(server, shp), "cloud-stand-in-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                SocketAddress searcher = awaitSearch();
                answer(searcher);
                Thread.sleep(ONE_SEARCH_MS);
            }
        } catch (IOException | InterruptedException | JSONException e) {
            System.err.println("cloud stand-in: no SSDP answers: " + e);
        }
    }

    /**
     * Waits for an M-SEARCH on 127.0.0.1:1900. The socket is closed before the answer, whose
     * destination (the searcher's own port 1900) it would otherwise take itself.
     */
    private static SocketAddress awaitSearch() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("127.0.0.1", SSDP_PORT));
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                socket.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                    return packet.getSocketAddress();
                }
            }
        }
    }

    private void answer(SocketAddress searcher) throws IOException, JSONException {
        JSONArray devices;
        synchronized (server) {
            String lan = shp.seed.getJSONObject("lan").getString("router_id");
            devices = new JSONArray(shp.routers.get(lan).optJSONArray("devices").toString());
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            JSONObject upnp = device.optJSONObject("upnp");
            if (upnp == null) {
                continue;
            }
            String id = device.getString("id");
            byte[] reply = ("HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "LOCATION: " + server.url() + "/upnp/" + id + ".xml\r\n"
                    + "SERVER: " + upnp.optString("server") + "\r\n"
                    + "ST: upnp:rootdevice\r\n"
                    + "USN: uuid:" + id + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket from = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(device.getString("ip_address")), 0))) {
                from.send(new DatagramPacket(reply, reply.length, searcher));
            }
        }
    }
}
