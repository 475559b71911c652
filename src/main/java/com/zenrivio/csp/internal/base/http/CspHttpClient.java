/*
 * Sends GET and POST requests over HttpURLConnection for one app id, attaching fixed CSP headers,
 * per-app headers from PpInfoClient, tokens from TokenBuilder and stored cookies. post and get
 * check their arguments, add tokens through addSecurityTokens, run doHttpCall, then turn any
 * status outside 2xx or 304 into an ErrorDetail. doHttpCall fills a fresh HttpResponse with body,
 * code and headers, feeds Set-Cookie values back into a CookieManager shared by all instances, and
 * records a telemetry hit. Headers accumulate in one map per instance, so addHeader must come
 * before the call it should affect.
 */
package com.zenrivio.csp.internal.base.http;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.crypto.TokenBuilder;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.error.ErrorDetail;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.ppinfo.PpInfoClient;
import com.zenrivio.csp.internal.common.Token;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CspHttpClient extends BaseModel {

    private static final String TAG = CspHttpClient.class.getSimpleName();
    private Context context;
    /**
     * No method here changes it, so post and get add tokens on every call that passes their
     * argument checks.
     */
    private boolean securityTokensEnabled = true;
    private String appId;
    private String hitKey;
    /**
     * Entries added by tokens, Content-Type or addHeader stay in this map for every later call on
     * the same instance.
     */
    private HashMap<String, String> headers;
    /**
     * Replaced at the start of each doHttpCall; null until the first call, and that null is what
     * post and get return on their early exits.
     */
    private HttpResponse response;
    /**
     * Only read by doHttpCall to disable its telemetry hit; the request itself still runs.
     */
    private boolean cancelled = false;
    /**
     * Static and built once, with the first instance's context, over PersistentCookieStore, so
     * cookies from any client are sent by every client and kept across restarts.
     */
    private static CookieManager cookieManager;
    /**
     * Static, so the tenant of the last successful token build by any instance decides whether the
     * next build forces an e-token fetch.
     */
    private static String lastTenantKey = null;

    public CspHttpClient(Context context, String appId, String hitKey) {
        this.context = context;
        this.appId = appId;
        this.hitKey = hitKey;
        this.name = "http = ";

        this.headers = new HashMap<String, String>();
        this.headers.put("CSP-Version", "android - " + CspSetup.getVersionName());
        // Taken once at construction, so a reused client sends the time it was created, not the
        // time of each request.
        this.headers.put("CSP-DeviceTime", String.valueOf(DeviceUtils2.getUnixTime()));
        this.headers.put("CSP-Locale", DeviceUtils2.getLocale());
        if (this.appId != null) {
            this.headers.put("CSP-TrackAppId", this.appId);

            // The app's stored pairs are copied into the headers as they are; a null or empty map
            // adds nothing.
            HashMap<String, String> ppInfoMap = PpInfoClient.getInstance(this.context).getPpInfo(this.appId);
            if (ppInfoMap != null && ppInfoMap.size() != 0) {
                this.headers.putAll(ppInfoMap);
            }
        }
        if(cookieManager == null) {
            cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
        }
    }

    private void addSecurityTokens(String httpMethod, String body, String tenantKey) {

        try {
            KeyStore keystore = KeyStore.getInstance(this.context, tenantKey);
            boolean forceETokenFetch = false;

            // True on the first build in the process and whenever the tenant differs, ignoring
            // case, from the last one; e.g. "A" then "a" does not force, "A" then "B" does.
            if (lastTenantKey == null || !lastTenantKey.equalsIgnoreCase(tenantKey)) {
                forceETokenFetch = true;
            }

            // a missing registration id is replaced by an empty string
            String regId = CspCore.getInstance(this.context).getRegistrationId();
            if (regId == null || regId.isEmpty()) {
                regId = "";
            }

            TokenBuilder builder = new TokenBuilder(keystore.getKey(), keystore.getSecret(), regId,
                                                    keystore.getExtraData(), keystore.getMetadata(), keystore.getIterationCount(), keystore.getKeySize());

            Token[] tokenList = builder.buildTokens(httpMethod,
                                                             body,
                                                             DeviceUtils2.getUtcTimestamp(),
                                                             DeviceUtils2.getHostName(),
                                                             DeviceUtils2.getLocalIpAddress(),
                                                             forceETokenFetch);

            // Each token becomes a header, overwriting a token of the same key from an earlier
            // call on this instance.
            for (Token token : tokenList) {
                this.headers.put(token.getKey(), token.getValue());
            }
            // remember the tenant key the tokens were last built for
            lastTenantKey = tenantKey;

        } catch (Exception e) {
            // Any exception leaves this call's tokens out and lastTenantKey unchanged; the request
            // is still sent.
            LogHub.error(TAG, "Exception in addSecurityTokens() : " + e.getMessage());
        }

    }

    private void doHttpCall(String url, String httpMethod, String body) {
        HttpURLConnection urlConnection = null;
        DataOutputStream wr = null;
        BufferedReader reader = null;
        InputStream is = null;

        LogHub.info(TAG, "URL is :" + url);
        LogHub.info(TAG, "body is :" + body);

        // If the request throws before the code is read, this object keeps code 0 and a null body,
        // which isSuccessResponse treats as failure.
        this.response = new HttpResponse();

        TelemetryLogger hit = new TelemetryLogger();
        if (this.cancelled) {
            hit.disable();
        }

        try {

            // Telemetry uses the instance's app id or a fixed default, and the hit key or, when
            // none is given, the full URL.
            String id = "YOUR_DEFAULT_APP_ID", key = url;

            if (this.appId != null && !this.appId.isEmpty()) {
                id = this.appId;
            }

            if (this.hitKey != null && !this.hitKey.isEmpty()) {
                key = this.hitKey;
            }

            hit.setFields(id, this.type, this.getQualifiedName(), "CspHttpClient.doHttpCall");

            URL urlObj = new URL(url);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            if (httpMethod.compareTo("POST") == 0) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
            }

            urlConnection.setRequestMethod(httpMethod);

            Set<String> keys = this.headers.keySet();
            for (String k : keys) {
                LogHub.info(TAG, "Header is :" + k);
                urlConnection.setRequestProperty(k, this.headers.get(k));
            }

            // Cookies stored for this URI are joined with ';' into one Cookie header, set after
            // the other headers so it replaces any Cookie given through addHeader.
            if (cookieManager.getCookieStore().get(urlObj.toURI()).size() > 0) {
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().get(urlObj.toURI())));
            }
            if (httpMethod.compareTo("POST") == 0) {
                wr = new DataOutputStream(urlConnection.getOutputStream());
                // A null body throws here, ending the call with code 0.
                wr.write(body.getBytes("UTF-8"));
                wr.flush();
            }

            int responseCode = urlConnection.getResponseCode();
            try {
                is = null;
                // Success is logged before the input stream is opened; if opening throws, as
                // HttpURLConnection does for error statuses, a false result is logged after it.
                hit.logBinaryResult("Hit." +key, true);
                is = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
            } catch (Exception e) {
                hit.logBinaryResult("Hit." +key, false);
                InputStream es = urlConnection.getErrorStream();
                // Error statuses are read from the error stream, or from an empty stream when
                // there is none, so the body becomes "" rather than null.
                reader = new BufferedReader(new InputStreamReader(es != null ? es : new ByteArrayInputStream(new byte[0])));
                LogHub.debug(TAG, "Exception in  doHttpCall() :" + e.getMessage());

            }
            String result;
            StringBuilder sbPlainText = new StringBuilder();
            // readLine drops line breaks, so a multi-line body is joined into one line.
            while ((result = reader.readLine()) != null) {
                sbPlainText.append(result);
            }

            String responseStr = sbPlainText.toString();
            // Removes each literal, case-sensitive "<BR>"; e.g. "a<BR>b" becomes "ab".
            responseStr = responseStr.replaceAll("\\<BR>", "");

            this.response.setBody(responseStr);
            this.response.setResponseCode(responseCode);

            LogHub.info(TAG, "Response code  is :" + this.response.getResponseCode());
            LogHub.info(TAG, "Response  is :" + this.response.getBody());

            // Header and cookie failures are caught here so the body and code already set are
            // kept.
            try {
                Map<String, List<String>> map = urlConnection.getHeaderFields();
                this.response.setHeaders(map);

                List<String> cookies = map.get("Set-Cookie");

                if (cookies != null) {
                    for (String cookie : cookies) {
                        // Only the first cookie parsed from each Set-Cookie line is stored, under
                        // the request URI; a line that fails to parse ends the loop.
                        cookieManager.getCookieStore().add(urlObj.toURI(), HttpCookie.parse(cookie).get(0));
                    }
                }
            } catch (Exception e) {
                LogHub.error(TAG, "Exception while reading response headers : " + e.getMessage());
            }

        } catch (Exception ex) {
            // Connection, write and read failures are only logged; post and get see them through
            // the code left at 0.
            LogHub.debug(TAG, "Exception in  doHttpCall() :" + ex.getMessage());
        } finally {

            try {
                if (wr != null) {
                    wr.close();
                }
            } catch (Exception ex) {
            }

            try {
                if (reader != null) {
                    reader.close();
                }

            } catch (Exception ex) {
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            hit.flush();
        }
    }

    private boolean isSuccessResponse() {
        // E.g. 200 and 204 pass, 304 passes, while 301, 404 and 0 fail.
        return ((this.response.responseCode >= 200 && this.response.responseCode < 300) || (this.response.responseCode == 304));
    }

    public HttpResponse post(String url, String body, String contentType, String tenantKey) throws ErrorDetail {

        // Without a url or tenant no request is made and the current response is returned: null on
        // a new instance, else the previous call's result.
        if (url == null || url.isEmpty()) {
            return this.response;
        }

        if (tenantKey == null || tenantKey.isEmpty()) {
            return this.response;
        }

        if (this.securityTokensEnabled) {
            addSecurityTokens("POST", body, tenantKey);
        }

        // Content-Type stays in the map for later calls; a null type keeps whatever was set
        // before.
        if (contentType != null) {
            this.headers.put("Content-Type", contentType);
        }
        doHttpCall(url, "POST", body);

        if (!isSuccessResponse()) {
            LogHub.error(TAG, "Error in doHttPost Response is :" + this.response.getBody() + ", response code :" + this.response.getResponseCode());
            // The ErrorDetail carries body and code, e.g. a 404 with the server's error text, or
            // null and 0 when the connection failed.
            throw new ErrorDetail("Network Error : Not Valid Response from Server", this.response.getBody(), this.response.getResponseCode());
        }
        return this.response;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Rejects a null key or value and an empty key; the header replaces any of the same name,
     * though tokens or a Content-Type added later overwrite it.
     */
    public boolean addHeader(String key, String value) {
        if (key == null || value == null || key.isEmpty()) {
            return false;
        }
        this.headers.put(key, value);
        return true;
    }

    public HttpResponse getResponse() {
        return this.response;
    }

    public HttpResponse get(String url, String tenantKey) throws ErrorDetail {

        // Unlike post, url is not checked here; a malformed one fails inside doHttpCall and ends
        // in ErrorDetail with code 0.
        if (tenantKey == null || tenantKey.isEmpty()) {
            return this.response;
        }

        if (this.securityTokensEnabled) {
            addSecurityTokens("GET", "", tenantKey);
        }
        doHttpCall(url, "GET", "");

        if (!isSuccessResponse()) {
            LogHub.error(TAG, "Error in doHttpGet Response is :" + this.response.getBody() + ", response code :" + this.response.getResponseCode());
            throw new ErrorDetail("Network Error : Not Valid Response from Server", this.response.getBody(), this.response.getResponseCode());
        }
        return this.response;
    }

}
