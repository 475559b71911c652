/*
 * Finds UPnP devices on the local network. run takes a Wi-Fi multicast lock, opens a socket,
 * multicasts three SSDP M-SEARCH requests and then reads replies in a loop. Each reply's LOCATION
 * and SERVER headers are parsed, and the device description XML is fetched over HTTP(S) and parsed
 * into a DeviceInfo. Callers start the thread, later call stopDiscovery and read getDevices. The
 * lock and socket are released in run's finally block.
 */
package com.zenrivio.shp.fingerprinting;

import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.shp.internal.LocaleUtils;
import com.zenrivio.shp.internal.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs one SSDP discovery on its own thread and records devices by sender IP address. Discovery
 * ends when stopDiscovery is called or when any socket exception occurs, including the receive
 * timeout. A failure to fetch or parse one device description skips only that response.
 */
class SsdpDiscoverer extends Thread {

    /**
     * A later reply from the same address replaces the earlier DeviceInfo, so a device that
     * answers for several services keeps only the last one parsed.
     */
    private final HashMap<String, DeviceInfo> devicesByHost = new HashMap<String, DeviceInfo>();
    private final WifiManager wifiManager;
    private MulticastSocket socket;
    private WifiManager.MulticastLock multicastLock;
    private boolean running = true;
    /**
     * Used for the HTTP connect and read timeouts, and, plus one second, for the socket's receive
     * timeout.
     */
    private final int timeoutSeconds;

    public SsdpDiscoverer(WifiManager wifiManager, int timeoutSeconds) {
        this.wifiManager = wifiManager;
        this.timeoutSeconds = timeoutSeconds;
    }

    private void sendSearch() throws IOException {
        // MX: 1 asks devices to answer within one second, and ST: ssdp:all asks every device and
        // service to reply.
        final String SEARCH_MESSAGE =
                "M-SEARCH * HTTP/1.1\r\n" +
                        "MX: 1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "ST: ssdp:all\r\n" +
                        "\r\n";

        // The destination goes through the same host mapping as the group address that
        // createSocket joins.
        InetAddress address = InetAddress.getByName(UrlUtils.applyServerHost("239.255.255.250"));
        DatagramPacket packet = new DatagramPacket(SEARCH_MESSAGE.getBytes(), SEARCH_MESSAGE.getBytes().length, address, 1900);
        socket.send(packet);
    }

    private void receiveResponse() throws IOException, ParserConfigurationException, SAXException {
        // A datagram longer than 1024 bytes is cut to the buffer size, and the rest is discarded.
        byte[] buffer = new byte[1024];

        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        socket.receive(datagram);

        String response = new String(datagram.getData(), 0, datagram.getLength());
        Logger.logError("Received from: " + datagram.getAddress().getHostAddress() + "packet: " + response);
        String[] lines = response.split(System.getProperty("line.separator"));

        String descriptionUrl = null;
        String os = null;
        String product = null;

        // Starts at 1 to skip the status line. For "LOCATION: <url>", tokens[0] is "LOCATION" and
        // substring(9) drops the nine characters of "LOCATION:", so the URL keeps its own colons.
        // trim also removes any carriage return left by the split.
        for (int i = 1; i < lines.length; i++) {
            String[] tokens = lines[i].split(":");
            if (tokens.length > 1) {
                if (tokens[0].equalsIgnoreCase("Location")) {
                    descriptionUrl = lines[i].substring(9).trim();
                } else if (tokens[0].equalsIgnoreCase("Server")) {
                    // Only the part between the first and second colon is examined. For "SERVER:
                    // Linux/4.9 UPnP/1.0 Agent/2.1", os becomes "Linux/4.9" and product becomes
                    // "Agent/2.1". Without "UPnP/", or without a space after it, both stay null.
                    String serverString = tokens[1];
                    int index = serverString.indexOf("UPnP/");
                    if (-1 != index) {
                        int separator = serverString.indexOf(" ", index);
                        if (-1 != separator) {
                            os = serverString.substring(0, index).trim();
                            product = serverString.substring(separator).trim();
                        }
                    }
                }
            }
        }

        // Replies without a LOCATION header are dropped, and nothing is recorded for that sender.
        if (!TextUtils.isEmpty(descriptionUrl)) {
            DeviceInfo info = new DeviceInfo();
            info.os = os;
            info.product = product;
            // A fetch or parse exception skips this response and discovery continues.
            try {
                info = parseDescription(descriptionUrl, info);
            } catch (Exception e) {
                Logger.logErrorException(e);
                return;
            }
            devicesByHost.put(datagram.getAddress().getHostAddress(), info);
        }
    }

    /**
     * Fills the passed DeviceInfo in place and returns it. Only direct children of the first
     * <device> element are read, so values inside nested devices are ignored. An element with no
     * child node throws, which makes receiveResponse skip the whole reply. description is set only
     * when a <device> element exists.
     */
    protected DeviceInfo parseDescription(String descriptionUrl, DeviceInfo info) throws IOException,
            ParserConfigurationException,
            SAXException {
        String description = fetchXml(descriptionUrl);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            // Device descriptions come from the network; do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ignored) {
            // Not every platform parser supports these features
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(description.getBytes());

        Document doc = dBuilder.parse(inputStream);

        NodeList nodeList = doc.getDocumentElement().getElementsByTagName("device");
        if (nodeList.getLength() > 0) {
            NodeList deviceData = nodeList.item(0).getChildNodes();
            for (int i = 0; i < deviceData.getLength(); i++) {
                Node node = deviceData.item(i);

                String nodeName = node.getNodeName();
                if (nodeName.equalsIgnoreCase("friendlyName")) {
                    info.displayName = node.getFirstChild().getNodeValue();
                } else if (nodeName.equalsIgnoreCase("modelName")) {
                    info.modelName = node.getFirstChild().getNodeValue();
                } else if (nodeName.equalsIgnoreCase("modelDescription")) {
                    info.modelDescription = node.getFirstChild().getNodeValue();
                } else if (nodeName.equalsIgnoreCase("modelNumber")) {
                    info.modelNumber = node.getFirstChild().getNodeValue();
                }
            }
            info.description = description;
        }
        return info;
    }

    /**
     * Both timeouts use timeoutSeconds. readStream reads the body as UTF-8 text and closes the
     * stream.
     */
    protected String fetchXml(String uri) throws IOException {
        URL url = new URL(uri);
        String protocol = url.getProtocol();
        // Only http and https are fetched. Any other scheme throws, and the response is
        // skipped.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IOException("Unsupported description URL scheme: " + protocol);
        }
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
        conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
        InputStream in = conn.getInputStream();
        return LocaleUtils.readStream(in);
    }

    /**
     * Takes effect only at the next loop check, after the pending receive returns or times out, so
     * stopping can take up to timeoutSeconds + 1 seconds.
     */
    void stopDiscovery() {
        running = false;
    }

    /**
     * Returns the live map that the discovery thread keeps filling, not a copy.
     */
    HashMap<String, DeviceInfo> getDevices() {
        return devicesByHost;
    }

    /**
     * Bound to port 1900, which is also the source port of the searches, so both unicast replies
     * and multicast traffic to that port arrive here. A timeoutSeconds of 5 gives a 6000 ms
     * receive timeout.
     */
    protected MulticastSocket createSocket() throws IOException {
        MulticastSocket socket = new MulticastSocket(1900);
        InetAddress address = InetAddress.getByName(UrlUtils.applyServerHost("239.255.255.250"));
        // The setting "shg.server" may put the group on a plain (loopback) address, which is not joined.
        if (address.isMulticastAddress()) {
            socket.joinGroup(address);
        }
        socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds + 1));
        return socket;
    }

    /**
     * Wi-Fi may drop multicast packets unless an app holds a multicast lock. run releases this
     * lock in its finally block.
     */
    protected void acquireLock() {
        multicastLock = wifiManager.createMulticastLock("SHG");
        multicastLock.acquire();
    }

    @Override
    public void run() {
        acquireLock();

        try {
            socket = createSocket();
            // Sends three searches 500 ms apart. Replies that arrive meanwhile wait in the
            // socket's receive buffer until the loop below reads them.
            for (int i = 0; i < 3; i++) {
                sendSearch();
                Thread.sleep(500);
            }
            // Usually ends through the receive-timeout exception, which the catch turns into
            // running = false.
            while (running) {
                receiveResponse();
            }

        } catch (Exception e) {
            running = false;
            Logger.logErrorException(e);
        } finally {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * The enclosing class fills this directly through its private fields. Only os, displayName and
     * description have getters, and product and the model fields appear only in toString.
     */
    public static class DeviceInfo {
        private String os;
        private String product;
        private String displayName;
        private String description;
        private String modelName;
        private String modelDescription;
        private String modelNumber;

        public String getOs() {
            return os;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return "OS: " + os + ", Product: " + product + ", Display Name: " + displayName + ", Model description: " + modelDescription + ", Model Name: " + modelName + ", Model Number: " + modelNumber;
        }
    }
}
