/*
 * Mutable holder for the strings that identify where telemetry comes from. TelemetryEventSender
 * requires appId, component and module to be non-empty. It joins module and component as
 * module.component and sends appId as the source id.
 */
package com.zenrivio.csp.internal.base.telemetry;

public class Origin {

    private String module;
    private String component;
    private String version;
    private String appId;


    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Version is never validated and is carried in the report's method-name field, so it may be
     * null.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }


}
