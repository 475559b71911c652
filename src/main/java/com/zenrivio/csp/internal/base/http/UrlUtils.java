package com.zenrivio.csp.internal.base.http;

import android.content.Context;

import com.zenrivio.csp.internal.base.environment.EnvironmentStore;

public class UrlUtils {

    private static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * url is a format template with two %s. The first receives the environment wrapped in dots,
     * the second the suffix. Example: "qa.net" gives ".qa." and "net", and "qa" gives ".qa." and
     * "com". "." is used as is, with "com".
     */
    public static String formatUrlTemplate(Context context, String url) {

        EnvironmentStore envStore = new EnvironmentStore(context);
        String env = envStore.getEnvironment();
        String osvStr = null;
        if (env.compareTo(".") != 0) {
            String[] osv = env.split("\\.");
            if (osv.length > 1) {
                env = "." + osv[0] + ".";
                osvStr = osv[1];
            } else {
                env = "." + env + ".";
                osvStr = "com";
            }
        }
        if (osvStr == null || osvStr.isEmpty()) {
            osvStr = "com";
        }

        return applyServerSetting(String.format(url, env, osvStr));
    }

    /**
     * The setting "shg.server" (a system property such as http://127.0.0.1:8080) points the code's
     * fixed addresses at another server, keeping their paths; unset, each keeps the code's own
     * address.
     */
    public static String applyServerSetting(String url) {
        String server = System.getProperty("shg.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        int path = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        return server + (path < 0 ? "/" : url.substring(path));
    }

    /** The host of the "shg.server" setting in place of a fixed host; unset, the fixed host. */
    public static String applyServerHost(String host) {
        String server = System.getProperty("shg.server");
        return server == null || server.isEmpty() ? host : android.net.Uri.parse(server).getHost();
    }

    public static String normalizeUrl(String urlString) {

        String url = urlString;

        if (url == null) {
            return "";
        }

        if (url.compareToIgnoreCase("null") == 0) {
            return urlString;
        }

        if (url.isEmpty()) {
            return url;
        }

        // If given url contains "(", truncate the url at that index.
        StringBuffer sb = new StringBuffer();
        int index = url.indexOf("(");
        if ( index != -1 ) {
            url = url.substring(0, index);
        }
        url = sb.append(url).toString();

        if (!url.isEmpty() && url.charAt(url.length() - 1) != '/') {
            url = url + '/';
        }

        return url;
    }
}
