/*
 * Holds the process-wide analytics state: one instance, created by the first getContext call, is
 * filled by initialize from an IConfigurationManager and then read by trackers through the
 * getters. initialize reads the "common" flags first and builds the hashing manager only when
 * hashing is on. It then builds the telemetry sink manager with its two broadcasters, followed by
 * enrichers and schedulers when those sections are present. updateConfiguration stores the raw
 * configuration text in shared preferences before re-running initialize, and getConfiguration
 * reads that text back.
 */
package com.elmetor.analytics.framework;

import android.content.Context;

import com.elmetor.analytics.framework.beatbox.BeatBoxManager;
import com.elmetor.analytics.framework.broadcast.Broadcaster;
import com.elmetor.analytics.framework.broadcast.IBroadcaster;
import com.elmetor.analytics.framework.broadcast.IUserAttributeBroadcaster;
import com.elmetor.analytics.framework.broadcast.UserAttributeBroadcaster;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.enrich.EnrichmentManager;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.hashing.HashingManager;
import com.elmetor.analytics.framework.sink.TelemetrySinkManager;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.List;

public class AnalyticsContext {
    private static final String TAG = "AnalyticsContext";
    private static AnalyticsContext mAnalyticsContext = null;
    
    private IConfigurationManager mConfigurationManager;
    private HashingManager hashingManager;
    private TelemetrySinkManager telemetrySinkManager;
    private EnrichmentManager enrichmentManager;
    private IBroadcaster mBroadcaster;
    private IUserAttributeBroadcaster mUserAttributeBroadcaster;
    private BeatBoxManager beatBoxManager;
    
    /**
     * The constructor defaults hold only until a "common" section supplies the matching key; a key
     * missing on a later initialize keeps the earlier value.
     */
    private boolean isEnable;
    private boolean isDebug;
    private boolean isHashed;
    
    /**
     * Shared preferences file name and key under which updateConfiguration stores the raw
     * configuration text.
     */
    private static final String SharedPackageName = "com.elmetor.analytics";
    private static final String CONFIG_KEY = "config";
    
    private AnalyticsContext(){
        isEnable = true;
        isDebug = false;
        isHashed = false;
        enrichmentManager = null;
    }

    /**
     * Without a "schedulers" list the method returns before assigning, so a manager built by an
     * earlier initialize stays in place.
     */
    private void initializeBeatBox(Context aContext) throws InitializationException {
        List<IConfiguration> beatBoxConfigurations = mConfigurationManager.getConfiguration().getConfigurations("schedulers");
        if (beatBoxConfigurations == null || beatBoxConfigurations.size() == 0) {
            return;
        }
        this.beatBoxManager = new BeatBoxManager(aContext,beatBoxConfigurations);
    }
    
    /**
     * Each flag changes only when its key exists. Boolean.parseBoolean gives true only for "true"
     * in any letter case, so "TRUE" turns a flag on while "yes" or "1" turns it off.
     */
    private void initializeCommon() {
        if (mConfigurationManager.getConfiguration().getConfiguration("common") != null) {
            if (mConfigurationManager.getConfiguration()
                    .getConfiguration("common").getValue("enabled") != null) {
                isEnable = Boolean.parseBoolean(mConfigurationManager
                        .getConfiguration().getConfiguration("common")
                        .getValue("enabled"));
            }

            if (mConfigurationManager.getConfiguration()
                    .getConfiguration("common").getValue("debug") != null) {
                isDebug = Boolean.parseBoolean(mConfigurationManager
                        .getConfiguration().getConfiguration("common")
                        .getValue("debug"));
            }

            if (mConfigurationManager.getConfiguration()
                    .getConfiguration("common").getValue("hashed") != null) {
                isHashed = Boolean.parseBoolean(mConfigurationManager
                        .getConfiguration().getConfiguration("common")
                        .getValue("hashed"));
            }
        }
    }
    
    /**
     * As with schedulers, an absent or empty "enrichers" list leaves any earlier enrichmentManager
     * in place; a tracker built before the first initialize gets null.
     */
    private void initializeEnrichers(Context aContext) throws InitializationException {
        List<IConfiguration> aEnrichmentTargetsConfigurations = mConfigurationManager.getConfiguration().getConfigurations("enrichers");
        if (aEnrichmentTargetsConfigurations == null || aEnrichmentTargetsConfigurations.size() <= 0) {
            return;
        }
        this.enrichmentManager = new EnrichmentManager(aContext, aEnrichmentTargetsConfigurations);
    }
    
    private void initializeTelemetrySinks(Context aContext) {
        // The "common" section may be null here and is passed on as it is. A new Broadcaster is
        // always created, which replaces one set through setBroadcaster.
        telemetrySinkManager = new TelemetrySinkManager(aContext, 
                mConfigurationManager.getConfiguration().getConfiguration("common")
                ,mConfigurationManager.getConfiguration().getConfigurations("telemetrySinks"));
        mBroadcaster = new Broadcaster(telemetrySinkManager);
    }
    
    private void initializeUserAttributeBroadcaster(){
        // On the initialize path this field is always set by initializeTelemetrySinks, so the
        // user-attribute broadcaster is rebuilt on every initialize.
        if(telemetrySinkManager != null){
            mUserAttributeBroadcaster = new UserAttributeBroadcaster(telemetrySinkManager);
        }
    }
    
    private void intializeHashingManager(Context aContext,IConfiguration anAnalyticsRootConfig ) throws InitializationException {
        
        // A null root configuration leaves hashingManager as it was, and Tracker skips hashing
        // when it is null. A root without a "hash" section is an error instead.
        if ( anAnalyticsRootConfig == null ) {
            return;
        }
        IConfiguration aHashConfig = anAnalyticsRootConfig.getConfiguration("hash");
        if ( aHashConfig == null ) {
            throw new InitializationException("Initialization is failed as <hash> is not defined.");
        }
        hashingManager = new HashingManager(aContext, aHashConfig);
    }
    
    private void saveConfiguration(Context aContext,String aConfiguration){
        Utility.saveStringDataFromSharedPref(aContext, SharedPackageName, CONFIG_KEY, aConfiguration);
    }
    
    public static AnalyticsContext getContext(){
        // The instance is created on the first call, and the same one is returned afterwards.
        if(mAnalyticsContext == null){
            mAnalyticsContext = new AnalyticsContext();
        }
        return mAnalyticsContext;
    }
    
    public BeatBoxManager getBeatBoxManager(){
        return beatBoxManager;
    }
    
    public IBroadcaster getBroadcaster() {
        return mBroadcaster;
    }

    /**
     * Returns the text last saved by updateConfiguration.
     */
    public String getConfiguration(Context aContext) {
        return Utility.getStringDataFromSharedPref(aContext, SharedPackageName, CONFIG_KEY);
    }

    public EnrichmentManager getEnrichmentManager() {
        return this.enrichmentManager;
    }
    
    public HashingManager getHashingManager() {
        return hashingManager;
    }
    
    public TelemetrySinkManager getTelemetrySinkManager(){
        return telemetrySinkManager;
    }

    public IUserAttributeBroadcaster getUserAttributeBroadcaster() {
        return mUserAttributeBroadcaster;
    }

    public void initialize(Context aContext,IConfigurationManager aConfigurationManager) throws InitializationException {
        mConfigurationManager = aConfigurationManager;
        // The field is assigned before the check, so a null manager also clears the stored
        // reference before the exception is thrown.
        if (mConfigurationManager == null)
        {
            throw new InitializationException("AnalyticsContext:ConfigurationManager is null");
        }
        // Order matters: the common flags must be read before isHashed() is checked, and the
        // telemetry sink manager must exist before the user-attribute broadcaster is built from
        // it.
        initializeCommon();
        if ( isHashed() ) {
            intializeHashingManager(aContext, aConfigurationManager.getConfiguration());
        }
        initializeTelemetrySinks(aContext);
        initializeUserAttributeBroadcaster();
        initializeEnrichers(aContext);
        initializeBeatBox(aContext);
    }
    
    public boolean isDebug() {
        return isDebug;
    }

    public boolean isEnable() {
        return isEnable;
    }
    
    public boolean isHashed() {
        return isHashed;
    }

    /**
     * A broadcaster set here is replaced by the next initialize or updateConfiguration call, since
     * initializeTelemetrySinks always creates a new one.
     */
    public void setBroadcaster(IBroadcaster aBroadcaster){
        mBroadcaster = aBroadcaster;
    }
    
    public void updateConfiguration(Context aContext, String aConfiguration, IConfigurationManager aConfigurationManager) throws InitializationException{
        // The text is saved before initialize runs, so it stays stored even if initialize then
        // throws InitializationException.
        saveConfiguration(aContext, aConfiguration);
        initialize(aContext, aConfigurationManager);
    }
}
