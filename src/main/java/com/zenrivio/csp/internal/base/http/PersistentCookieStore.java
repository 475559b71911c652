/*
 * Keeps cookies across process restarts by pairing an in-memory java.net cookie store with a JSON
 * copy saved in PreferenceStore. add, remove and removeAll change the JSON object first, write all
 * of it back, then update the in-memory store; get, getCookies and getURIs read only the in-memory
 * store. On construction the saved JSON is parsed and each entry is rebuilt into the in-memory
 * store, leaving out expired cookies.
 */
package com.zenrivio.csp.internal.base.http;

import android.content.Context;
import android.os.Build;

import com.zenrivio.csp.internal.base.device.PreferenceStore;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistentCookieStore implements CookieStore {
    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    /**
     * Taken from a new CookieManager; it does the URI matching for lookups.
     */
    private CookieStore delegate;
    /**
     * Keyed by cookieKey; each value holds the cookie's attributes plus its save time in
     * milliseconds.
     */
    private JSONObject cookieStore;
    private Context context;

    public PersistentCookieStore(Context ctx) {
        this.context = ctx.getApplicationContext();
        delegate = new CookieManager().getCookieStore();
        cookieStore = new JSONObject();

        String cookieStoreString = PreferenceStore.getCookieStore(ctx);
        if (!cookieStoreString.isEmpty()) {
            try {
                // A saved string that is not valid JSON is logged and the store starts empty.
                cookieStore = new JSONObject(cookieStoreString);
                loadCookies();
            } catch (JSONException e) {
                LogHub.error(TAG, e.getMessage());
            }
        }
    }

    private static String cookieKey(URI uri, HttpCookie cookie) {
        try {
            URI rootUri = new URI("http", uri.getHost(), null, null, null);
            return rootUri.toString() + "|" + cookie.getName();
        } catch (Exception e) {
            LogHub.error(TAG, e.getMessage());
            // On failure the key is "", without the name part.
            return "";
        }
    }

    private void loadCookies() {
        Iterator<String> keysItr = cookieStore.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            try {
                // Split at the first '|' only, so names containing '|' stay whole; the first part
                // is the URI the cookie is re-added under.
                String[] keyTokens = key.split("\\|", 2);
                URI uri = new URI(keyTokens[0]);

                JSONObject obj = cookieStore.getJSONObject(key);
                HttpCookie cookie = new HttpCookie(obj.getString("name"), obj.optString("value"));
                cookie.setComment(obj.optString("comment"));
                cookie.setCommentURL(obj.optString("commentUrl"));
                cookie.setDomain(obj.optString("domain"));
                // optLong gives 0 when maxAge is missing. A positive max-age is cut by seconds
                // spent stored: saved with 3600 and reloaded 1000 s later gives 2600; after 3600 s
                // or more it is skipped. Zero and negative values such as -1 are kept as they are.
                long maxAge = obj.optLong("maxAge");
                if (maxAge > 0 && obj.has("created")) {
                    maxAge -= (System.currentTimeMillis() - obj.getLong("created")) / 1000;
                    if (maxAge <= 0) {
                        // An expired entry is only left out of memory; it stays in the JSON until
                        // replaced or removed.
                        continue;
                    }
                }
                cookie.setMaxAge(maxAge);
                cookie.setPath(obj.optString("path"));
                cookie.setPortlist(obj.optString("portList"));
                cookie.setVersion(obj.optInt("version"));
                cookie.setSecure(obj.optBoolean("secure"));
                cookie.setDiscard(obj.optBoolean("discard"));
                // On older systems without the httpOnly field this throws, and the catch below
                // skips that one cookie.
                setHttpOnly(cookie, obj.optBoolean("httpOnly"));
                delegate.add(uri, cookie);
            } catch (Exception e) {
                LogHub.error(TAG, e.getMessage());
            }
        }
    }

    private void setHttpOnly(HttpCookie cookie, boolean httpOnly) throws NoSuchFieldException {
        // API 24 and later have public methods; older versions reach HttpCookie's private httpOnly
        // field by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cookie.setHttpOnly(httpOnly);
        } else {
            Field field = cookie.getClass().getDeclaredField("httpOnly");
            field.setAccessible(true);
            try {
                field.set(cookie, httpOnly);
            } catch (IllegalAccessException e) {
                LogHub.error(TAG, e.getMessage());
            }
        }
    }

    private boolean isHttpOnly(HttpCookie cookie) throws NoSuchFieldException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return cookie.isHttpOnly();
        } else {
            Field field = cookie.getClass().getDeclaredField("httpOnly");
            field.setAccessible(true);
            try {
                return (Boolean) field.get(cookie);
            } catch (IllegalAccessException e) {
                LogHub.error(TAG, e.getMessage());
            }
        }

        // Reached only when the reflective read throws IllegalAccessException.
        return false;
    }

    private void saveCookies() {
        // persist all cookies as JSON
        PreferenceStore.setCookieStore(context, cookieStore.toString());
    }

    private void saveCookie(URI uri, HttpCookie cookie) {
        try {
            JSONObject cookieObject = new JSONObject();
            cookieObject.put("name", cookie.getName());
            cookieObject.put("value", cookie.getValue());
            cookieObject.put("comment", cookie.getComment());
            cookieObject.put("commentUrl", cookie.getCommentURL());
            cookieObject.put("domain", cookie.getDomain());
            cookieObject.put("maxAge", cookie.getMaxAge());
            // Save time lets loadCookies shorten the max-age by the time spent stored.
            cookieObject.put("created", System.currentTimeMillis());
            cookieObject.put("path", cookie.getPath());
            cookieObject.put("portList", cookie.getPortlist());
            cookieObject.put("version", cookie.getVersion());
            cookieObject.put("secure", cookie.getSecure());
            cookieObject.put("discard", cookie.getDiscard());
            cookieObject.put("httpOnly", isHttpOnly(cookie));

            String key = cookieKey(uri, cookie);
            cookieStore.put(key, cookieObject);

            saveCookies();
        } catch (JSONException e) {
            LogHub.error(TAG, e.getMessage());
        } catch (NoSuchFieldException e) {
            LogHub.error(TAG, e.getMessage());
        }
    }

    private void deleteCookie(URI uri, HttpCookie cookie) {
        String key = cookieKey(uri, cookie);
        cookieStore.remove(key);

        saveCookies();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // A cookie whose JSON write fails is still added in memory.
        saveCookie(uri, cookie);

        delegate.add(uri, cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return delegate.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return delegate.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return delegate.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // Uses the same host-and-name key, so it also drops a same-named cookie saved from another
        // path on that host.
        deleteCookie(uri, cookie);

        return delegate.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears the JSON and its saved string before the in-memory store.
        cookieStore = new JSONObject();

        saveCookies();

        return delegate.removeAll();
    }
}
