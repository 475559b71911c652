package com.zenrivio.csp.internal.base;

import android.content.Context;

import com.zenrivio.csp.api.types.AdIdType;
import com.zenrivio.csp.api.contract.ResponseListener;
import com.zenrivio.csp.api.contract.SdkInfo;
import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.api.core.ErrorCode;
import com.zenrivio.csp.internal.base.executor.WorkerExecutor;
import com.zenrivio.csp.internal.base.collect.policy.CdcPropertyStore;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helps the SDK initialize and make the SC client connect to the SDK.
 *
 */
public class ServiceConnector {

    private Context appContext;

    private static volatile ServiceConnector instance = null;

    private Map<ServiceClient, String> connectedClients = Collections.synchronizedMap(new WeakHashMap<ServiceClient, String>());

    private AtomicBoolean connecting = new AtomicBoolean(false);

    private ReentrantLock connectLock = new ReentrantLock(true);

    private final static String TAG = "b";

    private static CoreInitializer connectionHelper = null;


    // Initializes the core and wakes up a waiting connect call
    Runnable notifyRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on a worker thread. notify wakes one thread waiting in connect.
            connectionHelper.initialize();
            synchronized (ServiceConnector.class) {
                ServiceConnector.class.notify(); // notify the connect call after
                // initialization
            }
        }
    };

    private ServiceConnector(Context context) {
        // Holds the application context rather than the caller's context.
        this.appContext = context.getApplicationContext();
        connectionHelper = CoreInitializer.getInstance(this.appContext);
    }

    public static ServiceConnector getInstance(Context context) {

        if (instance == null) {
            synchronized (ServiceConnector.class) {
                if (instance == null) {
                    instance = new ServiceConnector(context);
                }
            }
        }
        return instance;
    }

    /**
     * Waits for the core to initialize and registers the given client.
     *
     * @param context                 The Android Context which is calling this method.
     * @param client
     * @param connectionTimeoutMillis The maximum time to wait to connect
     */
    public ErrorCode connect(final Context context, final ServiceClient client, final long connectionTimeoutMillis) {
        // A fair lock, so concurrent connect calls run one at a time in arrival order.
        this.connectLock.lock();
        ErrorCode result = null;
        try {
            LogHub.info(TAG, "inside connect sync");
            // Stays ErrorCode(4) when context or client is null or the core is not initialized;
            // it becomes 0 only on success.
            result = new ErrorCode(4);
            if (context != null && client != null) {

                WorkerExecutor.execute(this.notifyRunnable);

                // wait for the core to initialize
                synchronized (ServiceConnector.class) {
                    try {
                        // Timeout is in milliseconds; 0 makes Object.wait block until notified. An
                        // interrupt is logged and falls through to the check below.
                        if (!connectionHelper.isInitialized())
                            ServiceConnector.class.wait(connectionTimeoutMillis);
                    } catch (InterruptedException e1) {
                        LogHub.error(TAG, "Interrupted Exception in Connect :" + e1.getMessage());

                    }

                }
                // Checked whether the wait ended by notify, by timeout or by interrupt.
                boolean status = connectionHelper.isInitialized();
                if (status) {
                    result = new ErrorCode(0);
                    // WeakHashMap: an entry disappears once the client is no longer strongly
                    // referenced elsewhere.
                    this.connectedClients.put(client, client.toString());

                    // push the permissions to the store
                    if (client.getPermissions() != null && !client.getPermissions().isEmpty()) {
                        CdcPropertyStore permStore = new CdcPropertyStore(context);

                        // Each permission is stored as text under its type's value.
                        for (AdIdType adidType : client.getPermissions().keySet()) {
                            permStore.setProperty(adidType.getValue(),
                                    String.valueOf(client.getPermissions().get(adidType)));
                        }
                    }

                    // initializing clients with available status
                    HashMap<String, SdkInfo> apis = client.getApis();
                    for (String api : apis.keySet()) {
                        SdkInfo sdk = apis.get(api);

                        // invoking onConnected, so each module sets itself up on the connection
                        sdk.onConnected(context);
                    }
                    // The scheduler restarts only after a successful connect.
                    ModuleManager.getInstance(context).restartScheduler();
                }
                // The listener runs while connectLock is held, so other connect calls wait until
                // it returns.
                ResponseListener callback = client.getListener();
                if (callback != null) {
                    if (status)
                        callback.onSuccess(result);
                    else
                        callback.onFailure(result);
                }

            }
        } finally {
            this.connectLock.unlock();
        }
        return result;
    }

    /**
     * Connects the given client in the background.
     *
     * @param context    The Android Context which is calling this method.
     * @param client
     */
    public void connectAsync(final Context context, final ServiceClient client) {

        WorkerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Waits at most 6000 ms for initialization.
                connect(context, client, 6000);
            }
        });

    }

    public void notifyPolicyChange(final String policyId) {
        if (connectedClients.size() > 0) {
            // Clients without settings are skipped.
            ServiceClient[] clients;
            synchronized (this.connectedClients) {
                clients = this.connectedClients.keySet().toArray(new ServiceClient[0]);
            }
            for (ServiceClient client : clients) {
                if (client == null || client.getSettings() == null)
                    continue;
                client.getSettings().accept(policyId);
            }
        }

    }

    public boolean isConnected(ServiceClient client) {
        // True only after a successful connect, and only while the client is still referenced.
        return connectedClients.containsKey(client);
    }

}
