/*
 * Client for a set of SDK modules. Builder collects a context, a listener and modules keyed by
 * name. build runs logging, environment and instrumentation setup, then checks each module's
 * version against getVersion before creating the client. connect starts an asynchronous connection
 * through the ServiceConnector for the application context. isConnected asks that same connector,
 * and validateApi combines that answer with whether the module was added.
 */
package com.zenrivio.csp.api.core;

import android.content.Context;

import com.zenrivio.csp.api.types.AdIdType;
import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.api.contract.ErrorInfo;
import com.zenrivio.csp.api.contract.ResponseListener;
import com.zenrivio.csp.api.contract.SdkInfo;
import com.zenrivio.csp.api.contract.StringCallback;
import com.zenrivio.csp.version.VersionInfo;
import com.zenrivio.csp.internal.base.ServiceConnector;
import com.zenrivio.csp.internal.base.device.EnvConfig;
import com.zenrivio.csp.internal.base.device.InstruConfig;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.LogConfig;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

public class ServiceClient {
    private static final String TAG;
    private HashMap<String, SdkInfo> apis;
    private HashMap<AdIdType, Boolean> permissions;
    private final Context context;
    private ResponseListener listener;
    private StringCallback settings;

    /**
     * Keeps the application context rather than the one passed in, and takes the builder's maps by
     * reference, so addApi calls made later on the same builder also change this client's modules.
     */
    private ServiceClient(Builder builder) {
        this.apis = new HashMap();
        this.context = builder.context.getApplicationContext();
        this.listener = builder.listener;
        this.settings = builder.settings;
        this.apis = builder.apis;
        this.permissions = builder.permissions;
    }

    public static String getVersion() {
        if (VersionInfo.version.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0) {
            VersionInfo.version = "2.7.0.0";
        }
        return VersionInfo.version;
    }

    public HashMap<String, SdkInfo> getApis() {
        return this.apis;
    }

    /**
     * Looks the module up by getName, so a different module object with the same name also counts
     * as present.
     */
    public boolean hasApi(SdkInfo api) {
        return this.apis != null && this.apis.containsKey(api.getName());
    }

    /**
     * Returns null when the module can be used; otherwise an INVALID_INPUT result. Connection is
     * checked first, so a client that is not connected reports that even if the module was never
     * added.
     */
    public ErrorInfo validateApi(SdkInfo api) {
        String str;
        ErrorResult errorResult = new ErrorResult();
        errorResult.setStatus(ErrorCode.INVALID_INPUT);
        if (!isConnected()) {
            str = "\u200bService not connected";
        } else if (hasApi(api)) {
            return null;
        } else {
            str = "\u200bAPI module was not added";
        }
        errorResult.setMessage(str);
        return errorResult;
    }

    public void connect() {
        LogHub.info(TAG, "connect() called");
        // Passes this client to the connector so the connector can later read its listener,
        // permissions and modules.
        ServiceConnector.getInstance(this.context).connectAsync(this.context, this);
    }

    public boolean isConnected() {
        return ServiceConnector.getInstance(this.context).isConnected(this);
    }

    public HashMap<AdIdType, Boolean> getPermissions() {
        return this.permissions;
    }

    public Context getContext() {
        return this.context;
    }

    public ResponseListener getListener() {
        return this.listener;
    }

    public StringCallback getSettings() {
        return this.settings;
    }

    static {
        TAG = "b";
    }

    public static class Builder {
        private final Context context;
        private ResponseListener listener;
        private StringCallback settings;
        private HashMap<String, SdkInfo> apis = new HashMap();
        private HashMap<AdIdType, Boolean> permissions = new HashMap();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Modules are keyed by name, so adding a second module with the same name replaces the
         * first.
         */
        public Builder addApi(SdkInfo api) {
            this.apis.put(api.getName(), api);
            return this;
        }

        public Builder setListener(ResponseListener responseListener) {
            this.listener = responseListener;
            return this;
        }

        public ServiceClient build() throws ApiException {
            if (this.context == null) {
                throw new ApiException("Set Context object is null", "Set Context object is null");
            }
            // Setup runs before the module checks, so it has already happened even when build then
            // throws.
            initDependencies();
            for (String str : this.apis.keySet()) {
                // A module whose getName returned null is stored under a null key and is rejected
                // here with a NullPointerException.
                if (str == null || this.apis.get(str) == null) {
                    LogHub.error(ServiceClient.TAG, "Added API was null");
                    throw new NullPointerException("Added API is null");
                } else if (this.apis.get(str).getVersion().compareTo(ServiceClient.getVersion()) != 0) {
                    LogHub.error(ServiceClient.TAG, "API Version mismatch");
                    throw new ApiException("Version mismatch for module", this.apis.get(str).getClass().getSimpleName());
                }
            }
            return new ServiceClient(this);
        }

        /**
         * Uses the context given to the builder, not the application context that the client later
         * keeps.
         */
        void initDependencies() {
            LogConfig.initialize(this.context);
            EnvConfig.ensureEnvFile(this.context);
            InstruConfig.refreshInstruState(this.context);
        }
    }
}
