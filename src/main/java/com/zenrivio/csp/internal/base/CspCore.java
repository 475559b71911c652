package com.zenrivio.csp.internal.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.csp.api.contract.Result;
import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.InstruConfig;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.enrollment.NetworkInfo2;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.collect.policy.EnrollmentManager;
import com.zenrivio.csp.internal.base.environment.EnvironmentStore;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.event2.ContextData;
import com.zenrivio.csp.internal.base.event2.EventBundle;
import com.zenrivio.csp.internal.base.event2.EventDefinition;
import com.zenrivio.csp.internal.base.event2.EventDispatcher;
import com.zenrivio.csp.internal.base.event2.EventFilter;
import com.zenrivio.csp.internal.base.event2.EventHeader;
import com.zenrivio.csp.internal.base.event2.EventListener;
import com.zenrivio.csp.internal.base.event2.EventPacket;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.event.EventSink;
import com.zenrivio.csp.internal.base.telemetry.TelemetrySink2;

import java.util.HashMap;
import java.util.UUID;

/**
 * Entry point of the CSP core: starts the core modules, registers for policy refresh
 * events and routes events to the registered CSP clients.
 */
public class CspCore implements EventFilter {

    private static final String logTag = "i";
    /**
     * Volatile, so the double-checked locking in getInstance does not expose a half-built
     * instance.
     */
    private static volatile CspCore instance;
    private static Context context;
    // dispatches event to different CSP clients
    private static EventDispatcher registry;
    // telemetry store if applicable
    private static TelemetrySink2 telemetryStore; // telemetry store
    // ref flag indicating if data (usage and telemtry) is to be collected.
    private static boolean telemetryEnabled = true;
    private static AnalyticsModel coreSession;
    private String sessionId;
    // check and remove pending refresh
    private HashMap<String, String> registeredNames = new HashMap<String, String>();

    /**
     * Context is static and shared with the static helpers, which rely on a constructed instance.
     */
    private CspCore(Context appContext) {
        context = appContext;
    }

    /**
     * This method is used to build the error result using ErrorCode and Message
     *
     * @param errorCode
     * @param message
     * @return
     */
    public static ErrorResult buildRegistration(ErrorCode errorCode, String message) {
        ErrorResult errResult = new ErrorResult();
        errResult.setStatus(errorCode);
        errResult.setMessage(message);
        return errResult;
    }

    /**
     * This method is used to create and gives instance of the CspCore class
     * @param appContext
     * @return
     */
    public static CspCore getInstance(Context appContext) {
        if (instance == null) {
            synchronized (CspCore.class) {
                if (instance == null) {
                    instance = new CspCore(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * This method is used to send the new device ID to the client
     *
     * @param action  devId broadcast to be sent to client
     * @param csp_uid new device id
     */
    public static void sendNewDeviceId(String action, String csp_uid) {
        // The local broadcast is sent only when both values are non-empty. Services are notified
        // in every case, even with a null or empty id.
        if ((action != null && !action.isEmpty()) && (csp_uid != null && !csp_uid.isEmpty())) {
            Intent intent = new Intent(action);
            intent.putExtra("deviceid", csp_uid);
            if (LocalBroadcastManager.getInstance(context).sendBroadcast(intent)) {
                LogHub.debug(logTag, "Sending new device id to Client");
            } else {
                LogHub.error(logTag, "Could not send new device id");
            }
        }
        // Send notification to all services
        ServiceConnector.getInstance(context).notifyPolicyChange(csp_uid);
    }

    /**
     * This method is used to get the instance of instrumentation object
     *
     * @return TelemetrySink2
     */
    public static TelemetrySink2 getTelemetryStore() {
        // Null until start has run with telemetry enabled.
        return telemetryStore;
    }

    /**
     * This method is used to get the event registry
     *
     * @return EventListener
     */
    public static EventListener getRegistry() {
        return registry;
    }

    /**
     * This method returns whether telemetry is enabled.
     *
     * @return true or false
     */
    public static boolean isTelemetryEnabled() {
        // True by default until start reads the configuration, so code that runs earlier sees
        // telemetry as on.
        return telemetryEnabled;
    }

    /**
     * This method is used to get the instance of base session
     *
     * @return EventSink
     */
    public static EventSink getEventRouter() {
        // Null until start has run.
        return coreSession;
    }

    /**
     * This method is used to notify the result back to the caller.
     *
     * @param result
     */
    public void deliverResult(Result result) {
        if (result != null && result.hasCallback()) {
            result.getCallback().onResult(result);
        }
    }

    /**
     * This is the method invoked from App initialize to trigger csp core start.
     *
     * @return true or false
     */
    public boolean start() {
        if (context == null) {
            return false;
        }

        // if no CSP app id then bail out
        KeyStore store = KeyStore.getInstance(context, "YOUR_CSP_APP_ID");
        if (store != null) {
            registry = EventDispatcher.getInstance(context);
        } else {
            LogHub.error(logTag, "Failed to instantiate static data for CSP App Id");
            return false;
        }

        telemetryEnabled = InstruConfig.isInstruEnabled(context);
        if (telemetryEnabled) {
            // initialize the telemetry
            telemetryStore = new TelemetryQueue(context, registry);
        }

        coreSession = new AnalyticsModel(context, true, true);
        coreSession.start();

        // now register for policy refresh events
        EventBundle bundle = new EventBundle();
        ContextData data = new ContextData();
        data.setKey("coreSdk");

        EventHeader header = new EventHeader();
        header.setPpAppId("YOUR_CSP_APP_ID");
        header.setEventAppId("YOUR_CSP_APP_ID");
        header.setCategory("internal");
        header.setEventId("policyrefresh");
        bundle.setData(data);
        bundle.setIdentity(header);
        // Routes the policy refresh events to accepts on this instance.
        bundle.setCallback(this);
        // generate the sessionId
        sessionId = UUID.randomUUID().toString();
        registry.register(bundle, sessionId);

        // start the module tasks
        return ModuleManager.getInstance(context).startModules();
    }

    /**
     * Enrolls the network details once a device id is available.
     */
    public boolean sendWhenOnline(NetworkInfo2 networkDetails) {
        BaseModel baseModel = new BaseModel();
        baseModel.setType("daemon");
        baseModel.setName("network = ");
        BasicEnrollment basicEnroll = new BasicEnrollment(context);
        basicEnroll.setParent(baseModel);
        String deviceID = basicEnroll.getClientId();
        if (deviceID != null && !deviceID.isEmpty()) {
            EnrollmentManager manager = new EnrollmentManager(context);
            return manager.enrollNetwork(networkDetails);

        } else {
            return false;
        }
    }

    /**
     * Handles policy refresh events; they are not passed on to clients.
     *
     * @param eventData
     * @param contextData
     * @return false
     */
    @Override
    public boolean accepts(EventPacket eventData, ContextData contextData) {
        if (eventData != null) {
            if (eventData.getData() != null) {
                String csp_uid = eventData.getData();
                if (CspSetup.isValidName(csp_uid)) {
                    // Clears the mark set by markPending for this id before the session handles
                    // the refresh.
                    registeredNames.remove(csp_uid);
                    if (coreSession != null) {
                        coreSession.onPolicyRefresh(csp_uid);
                    }
                }
            }
        }
        return false;
    }

    public boolean checkRegistration(String categoryName) {

        EnvironmentStore environmentStore = new EnvironmentStore(context);
        return environmentStore.setEnvironment(categoryName);
    }

    /**
     * Returns true only when the local broadcast reached a receiver. The fallback receiver comes
     * from the event definition, or else from the context value. sendBroadcast reports no delivery
     * result, so the method still returns false after the fallback.
     */
    public boolean sendToClient(EventPacket eventData, ContextData contextData) {

        if (eventData != null && contextData != null) {
            EventDefinition eventDef = new EventDefinition();
            // if the event definition fails to load then just bail out
            if (!eventDef.load(contextData.getKey())) {
                return false;
            }

            Intent intent = new Intent(eventDef.getIntentFilter());
            intent.putExtra("event_data", eventData.getData());
            intent.putExtra("registration_data", contextData.getKey());
            intent.putExtra("context_data", contextData.getValue());

            // first try local broadcast
            if (LocalBroadcastManager.getInstance(context).sendBroadcast(intent)) {
                LogHub.debug(logTag, "Sending data to Client");
                return true;
            }

            // local-broadcast was not successful - try the fall-back
            String receiver = eventDef.getReceiver();
            if (!StringUtils.isNotEmpty(receiver)) {
                receiver = contextData.getValue();
            }
            if (StringUtils.isNotEmpty(receiver)) {
                LogHub.debug(logTag, "Trying to sending data to Client via broadcast");
                // The copy keeps the action and extras; only the explicit component is added.
                Intent eventIntent = new Intent(intent);
                eventIntent.setComponent(new ComponentName(context.getPackageName(), receiver));
                context.sendBroadcast(eventIntent);
            }
            // fail now
            LogHub.error(logTag, "Could not send data via localbroadcast");
        } else {
            LogHub.error(logTag, "routerProc fails - invalid argument");
        }

        // we were not able to send to client
        return false;
    }

    public boolean isPending(String csp_uid) {
        return registeredNames.containsKey(csp_uid);
    }

    /**
     * Key and value are both the id; only the key is used, through isPending.
     */
    public void markPending(String csp_uid) {
        registeredNames.put(csp_uid, csp_uid);
    }

    public String getRegistrationId() {
        BasicEnrollment enroll = new BasicEnrollment(context, "YOUR_CSP_APP_ID", true, false);
        String csp_uid = enroll.getClientId();
        // Returns "" when no client id is available.
        return csp_uid == null ? "" : csp_uid;
    }
}
