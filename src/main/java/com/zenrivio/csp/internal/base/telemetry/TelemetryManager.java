/*
 * Decides for each reported event whether to drop it, aggregate it, send it in full, or both,
 * using a telemetry policy cached in PolicyCache. register must succeed before either report
 * method does anything; it loads the policy and registers with the dispatcher for a policy refresh
 * event, and each later accepts callback reloads the policy. reportEvent feeds the aggregator when
 * aggregation is on. reportCountEvent picks by the component's flag, and for aggregated events
 * sends full reports until the running total passes the type's threshold.
 */
package com.zenrivio.csp.internal.base.telemetry;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.event2.ContextData;
import com.zenrivio.csp.internal.base.event2.EventBundle;
import com.zenrivio.csp.internal.base.event2.EventFilter;
import com.zenrivio.csp.internal.base.event2.EventHeader;
import com.zenrivio.csp.internal.base.event2.EventListener;
import com.zenrivio.csp.internal.base.event2.EventPacket;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.policy.PolicyUtils;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.internal.common.Result;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TelemetryManager implements EventFilter{

    EventListener dispatcher;
    /**
     * Only a successful register sets this; until then both report methods return at once.
     */
    boolean  registered;
    Context context;
    private String registrationId;
    private TelemetryAggregator aggregator;
    private PolicyCache policy;
    private static final String TAG = "d";

    public TelemetryManager(Context ctx, TelemetryAggregator aggregator)
    {
        this.context = ctx;
        this.aggregator = aggregator;
        this.policy = new PolicyCache(ctx);
    }

    /**
     * PolicyCache.reload gets its PolicyClient from here on every reload, so a subclass can supply
     * another.
     */
    protected PolicyClient createLoader()
    {
        return new PolicyClient(context,false);
    }

    public void reportEvent(Origin produced, TelemetryEvent e)
    {
         if(!registered) return;
         if(produced == null) return;
         if(e == null) return;

        // The aggregation switch is global; the component name passed in takes no part in the
        // check.
        if(!policy.isFcAggregationEnabled(produced.getComponent())){
            LogHub.info(TAG,"FCAggregation is disabled.So dropping fc event.");
            return;
        }
        if(aggregator != null) {
            aggregator.recordEvent(produced, e);
        }
    }

    /**
     * records a FW count event
     * @param produced origin of the event
     * @param e event to report
     */
    public void reportCountEvent(Origin produced, RawEvent e) {
        if(!registered) return;
        if(produced == null) return;
        if(e == null) return;
        // When there is no policy, or no entry for the component and no default entry, the flag is
        // null and the event is dropped.
        Integer flag = policy.getComponentFlag(produced.getComponent());
        if(flag == null) return;
        // 0: disabled, 1: full reporting, 2: aggregation with full reporting up to the threshold
        switch(flag){
            case 0:
                LogHub.info(TAG,"Events disabled for component:"+produced.getComponent());
                return ;
            case 1:
                LogHub.info(TAG,"Full reporting for component:"+produced.getComponent());
                sendFullReport(produced,e);

                break;
            case 2:
                if(aggregator != null) {
                    LogHub.info(TAG,"doing aggregation for component:"+produced.getComponent());
                    Result<Long> eventCount = aggregator.recordCountEvent(produced,e);
                    if(eventCount.isSuccess()){
                        long count = (long)eventCount.getValue();
                        Integer threshold = policy.getEventThreshold(e.getType());
                        // count is the total for this origin, name and day after this event. With
                        // a threshold of 5, the first five events are also sent in full and the
                        // sixth onward are only aggregated; a missing threshold sends none in
                        // full.
                        if(threshold == null || count > (long)threshold) {
                            LogHub.info(TAG,"Threshold crossed"+count+".So no full reporting for event"+e.getName());
                            return;
                        }
                        else{
                            sendFullReport(produced,e);
                        }
                    } else {
                        return;
                    }
                    break;
                }
                // This is reached only when flag 2 arrives with no aggregator.
                LogHub.error(TAG,"Aggregation model is empty.So dropping");
                return;
            default:
                return;
        }




    }

    @Override
    public boolean accepts(EventPacket packet, ContextData access) {

        if(policy != null) {
            // Every dispatcher callback reloads the cached policy; the packet and context are not
            // inspected and the answer is always true.
            policy.reload();
        }
        return true;
    }

    public boolean register(EventListener dispatchObject)
    {
        // A second call returns true without registering again.
        if(registered) return true;
        this.dispatcher = dispatchObject;
        // The policy loads even when the dispatcher is null or registration fails.
        policy.reload();
        if(dispatcher != null) {
            LogHub.info(TAG, "trying to register with eventdispatcher for policy refresh");
            EventBundle bundle = new EventBundle();
            bundle.setCallback(this);
            ContextData data = new ContextData();
            data.setKey("telemetry.csppolicy");
            bundle.setData(data);
            EventHeader header = new EventHeader();
            header.setPpAppId("YOUR_CSP_APP_ID");
            header.setEventAppId("YOUR_CSP_APP_ID");
            header.setEventId("policyrefresh");
            header.setCategory("core");
            bundle.setIdentity(header);
            this.registrationId = UUID.randomUUID().toString();
            // registered mirrors the dispatcher's answer, so a refused registration keeps
            // reporting off.
            registered = dispatcher.register(bundle, registrationId);
        }else{
            LogHub.error(TAG, "Dispatch object is empty");
        }
        if(!registered) {
            LogHub.error(TAG, "load failure");
        }
        return registered;
    }

    /**
     * Sends the raw event by itself through a new sender, apart from the aggregate upload.
     */
    void sendFullReport(Origin produced, RawEvent e) {
        LogHub.info(TAG,"Doing full report for"+e.getName());
        TelemetryEventSender sender = new TelemetryEventSender(context);
        sender.sendEvent(produced, e);
    }

    /**
     * Cache for telemetry policy
     */
    class PolicyCache{
        private Context context;
        /**
         * reload replaces each of these three fields with a whole new object instead of updating
         * it in place.
         */
        AtomicBoolean fcEnabled;
        ConcurrentHashMap<String,Integer> componentFlags;
        ConcurrentHashMap<String,Integer> eventThresholds;

        public PolicyCache(Context ctx){
            this.context = ctx;
            fcEnabled = new AtomicBoolean(false);
        }

        public void reload(){
            LogHub.info(TAG,"reloading the policy");
            BaseModel parent = new BaseModel("telemetry","telpolicyengine = ");
            PolicyClient client = createLoader();
            client.setParent(parent);
            PolicyResult serializedContent = client.getSerializedPolicy("YOUR_CSP_APP_ID", CacheMode.cache);
            // If the result, policy or settings are missing, telemetry stays off: aggregation is
            // disabled and both maps are null, so every count event is dropped.
            if(serializedContent!=null && serializedContent.getPolicy()!=null && serializedContent.getPolicy().getSettings() != null){
                LogHub.info(TAG,"Got cached policy for csp appid.");
                fcEnabled = new AtomicBoolean(serializedContent.getPolicy().getSettings().isFcAggregationEnabled());
                componentFlags = PolicyUtils.parseCountMap(serializedContent.getPolicy().getSettings().getComponentToFlag());
                eventThresholds = PolicyUtils.parseCountMap(serializedContent.getPolicy().getSettings().getEventThreshold());
                LogHub.info(TAG,"isFCAggregationEnabled:"+fcEnabled.get()
                        +", componenttoflag:"+serializedContent.getPolicy().getSettings().getComponentToFlag()
                        +", eventthreshold:"+serializedContent.getPolicy().getSettings().getEventThreshold());

            }else {
                LogHub.error(TAG,"No cached policy found for CSP Appid.So telemetry sdk will be in OFF conditon");
                fcEnabled = new AtomicBoolean(false);
                componentFlags = null;
                eventThresholds = null;
            }

        }

        public boolean isFcAggregationEnabled(String componentName){

            return fcEnabled.get();
        }

        public Integer getComponentFlag(String componentName){
            Integer componentFlag = null;
            // Copying the field into a local means the null check and the lookups all see one map,
            // even if reload swaps the field in between.
            ConcurrentHashMap<String,Integer> componentFlags = this.componentFlags;
            if(componentFlags !=null){
                // The exact component is tried first, then the default entry; with only default
                // mapped to 2, any component gets 2. ConcurrentHashMap rejects a null key, so a
                // null name throws NullPointerException here.
                if (componentFlags.containsKey(componentName)) {
                    componentFlag = componentFlags.get(componentName);
                } else {
                    if(!componentFlags.containsKey("default")){
                        return null;
                    }else {
                        componentFlag = componentFlags.get("default");
                    }
                }
            }else{
                return null;
            }
             return componentFlag;
        }

        public Integer getEventThreshold(String eventType){
            Integer eventThreshold = null;
            ConcurrentHashMap<String,Integer> eventThresholds = this.eventThresholds;
            if(eventThresholds !=null){
                // Uses the same fallback as getComponentFlag, keyed by event type instead of
                // component.
                if (eventThresholds.containsKey(eventType)) {
                    eventThreshold = eventThresholds.get(eventType);
                } else {
                    if(!eventThresholds.containsKey("default")){
                        return null;
                    }else {
                        eventThreshold = eventThresholds.get("default");
                    }
                }
            }else{
                return null;
            }

            return eventThreshold;
        }


    }

}
