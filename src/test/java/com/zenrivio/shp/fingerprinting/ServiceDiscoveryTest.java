/*
 * Checks that services found by DNS-SD browsing are each resolved into a device keyed by host,
 * under a shadow that lets only one resolve be pending at a time. Finding a service type on the
 * meta-query listener leads to a browse for that type, where two services are found. The loop
 * stands in for the platform's answers: it takes the pending service, gives it a loopback host,
 * frees the slot and reports success, so the next resolve can start.
 */
package com.zenrivio.shp.fingerprinting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;

/** Job S12's DNS-SD part: the services found on the LAN are resolved into devices by host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceDiscoveryTest.OneResolveAtATime.class)
public class ServiceDiscoveryTest {
    /** The platform's rule: while one resolve is pending, another fails as already active. */
    @Implements(NsdManager.class)
    public static class OneResolveAtATime extends ShadowNsdManager {
        /**
         * The service whose resolve is in progress, null while none is; static so the test reads
         * the slot the shadow fills.
         */
        static NsdServiceInfo pending;
        static NsdManager.ResolveListener pendingListener;

        @Implementation
        protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
            // A second call while one is pending fails at once and is not stored, so the code
            // under test must wait for the first result before asking again.
            if (pending != null) {
                listener.onResolveFailed(info, NsdManager.FAILURE_ALREADY_ACTIVE);
                return;
            }
            pending = info;
            pendingListener = listener;
        }
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    @Test
    public void servicesFoundTogetherAreAllResolved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServiceDiscovery discovery = new ServiceDiscovery(new NsdManagerWrapper(context));
        ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        nsd.getDiscoveryListeners("_services._dns-sd._udp").get(0).onServiceFound(service("_http", "_tcp.local."));
        NsdManager.DiscoveryListener http = nsd.getDiscoveryListeners("_http._tcp").get(0);
        http.onServiceFound(service("Printer", "_http._tcp."));
        http.onServiceFound(service("Camera", "_http._tcp."));

        for (int host = 2; OneResolveAtATime.pending != null; host++) {
            NsdServiceInfo resolved = OneResolveAtATime.pending;
            resolved.setHost(InetAddress.getByName("127.0.0." + host));
            OneResolveAtATime.pending = null;
            OneResolveAtATime.pendingListener.onServiceResolved(resolved);
        }
        // Printer was found first, so it took the first host.
        assertEquals("Printer", discovery.getDevices().get("127.0.0.2").deviceName);
        assertEquals("Camera", discovery.getDevices().get("127.0.0.3").deviceName);
    }
}
