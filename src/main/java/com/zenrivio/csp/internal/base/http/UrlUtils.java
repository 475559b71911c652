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

        return String.format(url, env, osvStr);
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

        if (url.charAt(url.length() - 1) != '/') {
            url = url + '/';
        }

        return url;
    }
}
