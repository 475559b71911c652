/*
 * Network state helpers built on ConnectivityManager and WifiManager. fetchCurrentRouter asks a
 * RouterIdFetcher for the current router ID and looks it up among the routers known to
 * RouterManager. The answer arrives through ResultCallback: the off-Wi-Fi case calls back right
 * away, and the other cases call back from the fetcher's listener.
 */
package com.zenrivio.shp.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterIdFetcher;
import com.zenrivio.shp.router.RouterManager;

public class NetworkUtils {

    public static void fetchCurrentRouter(final ResultCallback callback) {
        if (!NetworkUtils.isOnWifi(ShpSdk.getContext())) {
            callback.onResult(null);
            return;
        }

        final RouterIdFetcher fetcher = new RouterIdFetcher();
        fetcher.fetchRouterIds(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                // A null or empty ID, no matching router and a fetch failure all report null, so
                // callers cannot tell these cases apart.
                if (TextUtils.isEmpty(fetcher.routerId)) {
                    callback.onResult(null);
                    return;
                }
                // Compared with equals, so IDs must match exactly, case included, and the first
                // match wins.
                for (RouterConfig config : RouterManager.getInstance().routers) {
                    if (fetcher.routerId.equals(config.getRouterId())) {
                        callback.onResult(config);
                        return;
                    }
                }
                callback.onResult(null);
            }

            @Override
            public void onFailure(SdkException error) {
                callback.onResult(null);
            }
        });
    }

    public static boolean isDisconnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that exists but is still connecting counts as disconnected here.
        return activeNetworkInfo == null || !activeNetworkInfo.isConnected();
    }

    /**
     * Returns false with no active network. A connected mobile network gives false, and a
     * connected Wi-Fi network gives true.
     */
    public static boolean isOnWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // An active network that is not connected yet is also accepted
        return activeNetworkInfo != null
                && (!activeNetworkInfo.isConnected()
                || activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static String getGatewayAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            // DhcpInfo stores the gateway as an int with the first octet in the low byte, which
            // formatIpAddress turns into dotted IPv4 text.
            return Formatter.formatIpAddress(dhcpInfo.gateway);
        }
        // Returns an empty string, not null, when no DHCP info is available.
        return "";
    }

    public interface ResultCallback {
        void onResult(RouterConfig routerConfig);
    }
}
