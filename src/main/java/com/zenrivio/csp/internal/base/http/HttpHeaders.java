/*
 * Reads values from a response header map, as kept in HttpResponse, by name without regard to
 * case. Each public method first copies the map under lower-cased keys through toLowerCaseKeys,
 * then looks up its header; a null map or absent header gives "" for text values, -1 for max-age
 * and an empty map for CSP headers.
 */
package com.zenrivio.csp.internal.base.http;

import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpHeaders {

    private static final String TAG = HttpHeaders.class.getSimpleName();

    public static String getEtag(Map<String, List<String>> headers) {

        if (headers != null) {
            HashMap<String, List<String>> lcSetCookieMap = toLowerCaseKeys(headers);

            String headerName = "etag";
            if (lcSetCookieMap.containsKey(headerName)) {
                List<String> values = lcSetCookieMap.get(headerName);
                if (values != null && values.size() >= 1) {
                    // Only the first value is used, trimmed of surrounding spaces.
                    return values.get(0).trim();
                }
            }
        }
        return "";
    }

    public static String getContentType(Map<String, List<String>> headers) {

        if (headers != null) {
            HashMap<String, List<String>> lcSetCookieMap = toLowerCaseKeys(headers);

            String headerName = "content-type";
            if (lcSetCookieMap.containsKey(headerName)) {
                List<String> values = lcSetCookieMap.get(headerName);
                if (values != null && values.size() >= 1) {
                    return values.get(0).trim();
                }
            }
        }
        return "";
    }

    public static HashMap<String, String> getCspHeaders(Map<String, List<String>> headers) {

        HashMap<String, String> cspHeaders = new HashMap<String, String>();

        if (headers != null) {
            HashMap<String, List<String>> lcSetCookieMap = toLowerCaseKeys(headers);

            for (String headerName : lcSetCookieMap.keySet()) {
                // Keys come back lower-cased with the "csp-" prefix kept, and several values are
                // joined with commas; e.g. CSP-Foo: [a, b] becomes csp-foo -> "a,b".
                if (headerName != null && headerName.startsWith("csp-")) {
                    String concatedValue = StringUtils.joinStrings(lcSetCookieMap.get(headerName), ",");
                    cspHeaders.put(headerName, concatedValue);
                }
            }
        }
        return cspHeaders;
    }

    public static long getMaxAge(Map<String, List<String>> headers) {

        if (headers != null) {
            HashMap<String, List<String>> lcSetCookieMap = toLowerCaseKeys(headers);

            String headerName = "cache-control";
            if (lcSetCookieMap.containsKey(headerName)) {
                List<String> values = lcSetCookieMap.get(headerName);
                for (String value : values) {
                    if (value.toLowerCase().contains("max-age=")) {
                        // Splitting on every '=' counts a value only when it has exactly one '=';
                        // e.g. "public, max-age=3600" gives 3600, while "max-age=60, s-maxage=30"
                        // has three parts and is skipped.
                        String[] parts = value.split("=");
                        if (parts != null && parts.length == 2) {
                            long maxAge = -1;
                            try {
                                // The text after '=' must be a bare number; "max-age=60, private"
                                // throws here, is logged, and the search goes on to the next
                                // value.
                                maxAge = Long.valueOf(parts[1]);
                                return maxAge;
                            } catch (Exception e) {
                                LogHub.debug(TAG, "extractTTLFromResponseHeader - NumberFormatException occurred.");
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Null keys, such as the status-line entry HttpURLConnection reports, are dropped; when two
     * names differ only in case, the later one in iteration order wins.
     */
    private static HashMap toLowerCaseKeys(Map<String, List<String>> headers) {
        HashMap hashMap = new HashMap();
        if (headers == null || headers.size() == 0) {
            return hashMap;
        }
        for (Map.Entry<String, List<String>> eSet : headers.entrySet()) {
            if (eSet != null && eSet.getKey() != null) {
                hashMap.put(eSet.getKey().toLowerCase(), eSet.getValue());
            }
        }
        return hashMap;
    }
}
