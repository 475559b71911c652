/*
 * Process-wide, thread-safe cache of string lists keyed by a pair of strings joined with a pipe.
 * Lists are stored by reference, so later changes to a list show up in the cache.
 */
package com.zenrivio.csp.internal.base.database;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class KeyedListCache {
    private static final String TAG = "a";

    private static volatile KeyedListCache instance;
    private ConcurrentHashMap<String, ArrayList<String> > entries =
        new ConcurrentHashMap<String, ArrayList<String> >();

    private KeyedListCache() {//NOSONAR

        }

    public static KeyedListCache getInstance() {
        if (instance == null) {
            synchronized (KeyedListCache.class) {
                if (instance == null) {
                    instance = new KeyedListCache();
                }
            }
        }
        return instance;
    }

    private String key(String key1, String key2) {
        // Example: ("core", "apps") becomes "core|apps"; a null part becomes the text "null".
        return key1+"|"+key2;
    }

    public ArrayList<String> get(String key1, String key2) {
        return entries.get(key(key1,key2));
    }

    public void put( String key1, String key2, ArrayList<String> list) {
        // A null list throws NullPointerException because ConcurrentHashMap allows no null values.
        entries.put(key(key1,key2), list);
    }

    public void remove(String key1, String key2) {
        entries.remove(key(key1,key2));
    }
}
