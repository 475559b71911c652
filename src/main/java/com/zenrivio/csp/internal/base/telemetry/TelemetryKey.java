/*
 * Identifies one aggregation bucket by origin, event name and day bucket id, and serves as the key
 * of TelemetryAggregator's cache and merge map.
 */
package com.zenrivio.csp.internal.base.telemetry;

public class TelemetryKey {
    private Origin origin;
    private String name;
    private String bucketId;

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketId() {
        return bucketId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TelemetryKey rhs = (TelemetryKey) obj;
        // Two keys match only when name, bucket id and the origin's module, app id and component
        // are all non-null and equal. The origin's version is ignored, and a key with any of these
        // fields null equals only itself.
        if(this.origin != null) {
            if (rhs.getOrigin() != null) {
                boolean nameEq = name != null && name.equals(rhs.getName());
                boolean bucketIdEq = bucketId!= null && bucketId.equals(rhs.getBucketId());
                boolean moduleEq = origin.getModule() != null && rhs.getOrigin().getModule() != null && origin.getModule().equals(rhs.getOrigin().getModule());
                boolean appEq = origin.getAppId() != null && rhs.getOrigin().getAppId() != null && origin.getAppId().equals(rhs.getOrigin().getAppId());
                boolean compEq = origin.getComponent() != null && rhs.getOrigin().getComponent() != null && origin.getComponent().equals(rhs.getOrigin().getComponent());
                return nameEq && bucketIdEq && moduleEq && appEq && compEq;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Joins bucket id, app id, module, component and name with dashes, for example B-A-M-C-N,
        // writing "null" for missing parts. It hashes the same fields that equals compares, so
        // equal keys hash alike.
        StringBuilder builder = new StringBuilder();
        builder.append(bucketId+"-");
        if(origin != null) {
            builder.append(origin.getAppId() + "-");
            builder.append(origin.getModule() + "-");
            builder.append(origin.getComponent() + "-");
        }
        builder.append(name);

        return builder.toString().hashCode();
    }

}
