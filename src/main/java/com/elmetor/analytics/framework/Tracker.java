/*
 * Base class for one tracked event. A subclass fills a string map through add, then finish
 * enriches it, optionally logs it, hashes it in place and passes the tracker itself to the
 * broadcaster, after which the tracker is spent. Global switches and services come from the
 * AnalyticsContext singleton. The enrichment manager is fetched once in the constructor, so a
 * tracker created before initialize runs gets none.
 */
package com.elmetor.analytics.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.enrich.EnrichmentManager;
import com.elmetor.analytics.framework.enrich.IEnrichmentItem;
import com.elmetor.analytics.framework.hashing.HashingManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class Tracker implements ITrackingItem, IEnrichmentItem {
    public static final String TAG = "Broadcaster";
    protected Context mContext = null;
    /**
     * Filled by getEnrichmentData; finish asks the enrichment manager to enrich this tracker only
     * when this map is non-empty.
     */
    protected final Map<String, Set<String>> enrichmentData = new HashMap<String, Set<String>>();
    private final Map<String, String> store = new HashMap<String, String>();
    private boolean isEnabled = true;
    private final EnrichmentManager enrichmentManager;    

    protected Tracker(){
        enrichmentManager = getEnricher();    
    }
    
    @Deprecated
    protected Tracker(Context aContext){
        mContext = aContext;
        enrichmentManager = getEnricher();
    }
    
    private void enrichData(){
        if(enrichmentManager == null || enrichmentData== null || enrichmentData.size() <=0){
            return;
        }
        enrichmentManager.enrich(this);
    }
    
    protected Tracker add(String key, String value){
        // Entries with a null or empty key, or a null value, are dropped; a repeated key
        // overwrites the earlier value.
        if(!TextUtils.isEmpty(key) && value != null){
            store.put(key, value);
        }
        return this;
    }
    
    /**
     * Copies every entry without the checks made by add(String, String).
     */
    protected Tracker add(Map<String, String> value){
        store.putAll(value);
        return this;
    }
    
    /**
     * Returns false when the tracker was already finished, or when analytics is enabled and the
     * store is empty; in that second case the tracker stays usable. When analytics is disabled,
     * the tracker is marked finished and true is returned without broadcasting.
     */
    public boolean finish(){
        if(!isEnabled){
            return false;
        }
        AnalyticsContext aContext = AnalyticsContext.getContext();
        if(aContext.isEnable()){
            enrichData();
            if(store.size() <= 0){
                return false;
            }
            if(AnalyticsContext.getContext().isDebug()){
                Log.d(TAG, "before::"+new JSONObject(store).toString());
            }
            
            if(AnalyticsContext.getContext().isHashed()) {
                HashingManager aHashingManager = AnalyticsContext.getContext().getHashingManager();
                if(aHashingManager != null) {
                    // Hashing rewrites the store in place, so the broadcaster sees the hashed
                    // values through getData.
                    aHashingManager.applyHash(store,true);
                }
            }
            
            if(aContext.getBroadcaster() != null) {
                aContext.getBroadcaster().broadcast(this);
            }
        }
        isEnabled = false;
        return true;
    }
    
    @Override
    public Map<String,String>  getData(){
        // Returns the live map, not a copy.
        return this.store;
    }
    
    /**
     * Both constructors call this, so an override runs before the subclass's own fields are
     * initialized.
     */
    protected EnrichmentManager getEnricher() {
        return AnalyticsContext.getContext().getEnrichmentManager();
    }

    @Override
    public Set<String> getEnrichmentData(String key) {
        // The first request for a key creates an empty set, and the returned set is live, so
        // enrichers can add to it directly.
        if(!enrichmentData.containsKey(key)){
            enrichmentData.put(key, new HashSet<String>());
        }
        return enrichmentData.get(key);
    }   
}
