/*
 * Asks a host for its NetBIOS name by sending a fixed UDP query to port 137 and reading a 16-byte
 * name at a fixed offset in the reply. Fingerprinter uses a lazily created shared instance, and
 * createSocket is protected so a subclass can supply the socket.
 */
package com.zenrivio.shp.fingerprinting;

import com.zenrivio.shp.internal.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class NetbiosResolver {
    private static NetbiosResolver instance;

    private final byte[] nameQuery;

    public NetbiosResolver() {
        // NetBIOS node status request for the wildcard name "*"
        this.nameQuery = new byte[]{-126, 40, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 32, 67, 75, 65, 65, 65, 65, 65, 65, 65, 65, 65,
                65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 0, 0, 33, 0, 1};
    }

    static synchronized NetbiosResolver getInstance() {
        NetbiosResolver netbiosResolver;
        synchronized (NetbiosResolver.class) {
            if (instance == null) {
                instance = new NetbiosResolver();
            }
            netbiosResolver = instance;
        }
        return netbiosResolver;
    }

    protected DatagramSocket createSocket() throws SocketException {
        return new DatagramSocket();
    }

    /**
     * Returns the trimmed name, or null for a null address, an unresolvable host or no usable
     * reply. Up to 30 attempts each wait 200 ms for a reply, so a silent host costs about 6
     * seconds. Per-attempt exceptions, including receive timeouts, are logged and the loop
     * continues.
     */
    public String queryNetbios(String hostaddr) {
        DatagramSocket socketForUDP = null;

        String name = null;
        int tries = 0;
        if (hostaddr != null) {
            try {
                InetAddress inetAddress = InetAddress.getByName(hostaddr);
                socketForUDP = createSocket();
                socketForUDP.setSoTimeout(200);
                byte[] inBuffer = new byte[128];
                DatagramPacket in = new DatagramPacket(inBuffer, inBuffer.length, inetAddress, 137);
                DatagramPacket out = new DatagramPacket(this.nameQuery, this.nameQuery.length, inetAddress, 137);
                while (tries < 30) {
                    try {
                        socketForUDP.send(out);
                        // Restores the packet length each round, since receive shrinks it to the
                        // size of the last datagram.
                        in.setLength(inBuffer.length);
                        socketForUDP.receive(in);
                        byte[] finalbuf = in.getData();
                        // getData returns the whole 128-byte buffer, so the reply length is
                        // checked instead.
                        if (finalbuf != null && in.getLength() >= 73) {
                            name = new String(finalbuf, "ASCII");
                            // In a node status reply, the first name entry starts at offset 57 and
                            // is 16 bytes long, so a 73-byte reply is enough to read it.
                            name = name.substring(57, 73).trim();
                            break;
                        }
                    } catch (Exception e1) {
                        Logger.logInfoException(e1);
                    } finally {
                        try {
                            socketForUDP.send(out);
                        } catch (Exception e2) {
                            Logger.logInfoException(e2);
                        }
                    }
                    tries++;
                }
            } catch (Exception e) {
                Logger.logInfoException(e);
            }
        }
        // Null when the host lookup or socket creation failed; otherwise the socket is closed
        // after the loop or after an outer exception.
        if (socketForUDP != null) {
            socketForUDP.close();
        }
        return name;
    }
}
