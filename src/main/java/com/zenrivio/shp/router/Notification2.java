/*
 * Models one notification, which is filled either from server JSON through parseResponse or from a
 * Parcel when it is passed between Android components. Parsing treats the notification id, status
 * and time as required and the payload as optional, and it stores the payload's router id in the
 * inherited profileId. writeToParcel and the Parcel constructor must keep the same field order.
 * The nested enums turn the payload's numeric type code and the status string into enum values,
 * with fallbacks for values they do not know.
 */
package com.zenrivio.shp.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.shp.internal.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification2 extends ApiRequest implements Parcelable  {
    private String notificationId;
    private String message;
    private NotificationStatus status;
    private NotificationType type;
    private long time;
    private NotificationAction positiveAction;
    private NotificationAction negativeAction;
    /**
     * Package-visible so NotificationManager2 can add entries such as router_name. Every value is
     * held as a string.
     */
    HashMap<String, String> params = new HashMap<>();
    /**
     * Android uses this to rebuild notifications from Parcels, for example the intent extra sent
     * by NotificationManager2.
     */
    public static final Parcelable.Creator<Notification2> CREATOR = new Parcelable.Creator<Notification2>() {
        public Notification2 createFromParcel(Parcel parcel) {
            return new Notification2(parcel);
        }

        public Notification2[] newArray(int size) {
            return new Notification2[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly: id, message, status, type, time, positive
     * action, negative action, params. Any reordering shifts every later field.
     */
    Notification2(Parcel in) {
        this.notificationId = in.readString();
        this.message = in.readString();
        this.status = NotificationStatus.fromString(in.readString());
        // The type is written with name(), so valueOf is its exact inverse here; the status goes
        // through fromString, which maps unknown names to READ.
        this.type = NotificationType.valueOf(in.readString());
        this.time = in.readLong();
        this.positiveAction = (NotificationAction)in.readParcelable(NotificationAction.class.getClassLoader());
        this.negativeAction = (NotificationAction)in.readParcelable(NotificationAction.class.getClassLoader());
        this.params = (HashMap<String, String>)in.readSerializable();
    }

    Notification2(JSONObject jsonObject) {
        parseResponse(jsonObject);
    }

    /**
     * Declaration order does not follow the server codes; the trailing numbers on some constants
     * are their codes. Codes without a case, such as 3, 6 or 21 to 26, and a missing type (optInt
     * gives 0) all become UNKNOWN.
     */
    public enum NotificationType {
        UNKNOWN,
        NEW_DEVICE,
        IOT,
        REQUEST_ACCESS, ACK,
        RESET,
        SHP_TURN_ON_SUCCESS, //8
        SHP_TURN_OFF_SUCCESS, //9
        SHP_TURN_ON_ROUTER, //10
        SHP_TURN_OFF_ROUTER, //11
        SHP_TURN_ON_FAILED, //12
        SHP_TURN_OFF_FAILED, //13
        ROUTER_ERROR,
        VULNERABILITY_SCAN_COMPLETED, MALICIOUS_COMMUNICATION, START_VUL_SCAN,
        BOTNET_IP,
        BOTNET_DOMAIN,
        TRACKER_DOMAIN, REVOKED_TLS_CERT;

        public static NotificationType fromCode(int code) {
            switch (code) {
                case 1: return NEW_DEVICE;
                case 2: return IOT;
                case 4: return REQUEST_ACCESS;
                case 5: return ACK;
                case 7:
                    return RESET;
                case 8: return SHP_TURN_ON_SUCCESS;
                case 9: return SHP_TURN_OFF_SUCCESS;
                case 10 : return SHP_TURN_ON_ROUTER;
                case 11 : return SHP_TURN_OFF_ROUTER;
                case 12 : return SHP_TURN_ON_FAILED;
                case 13 : return SHP_TURN_OFF_FAILED;
                case 14:
                    return ROUTER_ERROR;
                case 15:
                    return VULNERABILITY_SCAN_COMPLETED;
                case 16:
                    return MALICIOUS_COMMUNICATION;
                case 17:
                    return START_VUL_SCAN;

                case 18:
                    return BOTNET_IP;

                case 19:
                    return BOTNET_DOMAIN;
                case 20:
                    return TRACKER_DOMAIN;
                case 27:
                    return REVOKED_TLS_CERT;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Unrecognised status strings fall through to READ, so a value like "ARCHIVED" is treated as
     * already read.
     */
    public enum NotificationStatus {
        UNSEEN, SEEN, READ;

        public static NotificationStatus fromString(String value) {
            switch (value) {
                case "UNSEEN" :
                    return UNSEEN;
                case "SEEN" :
                    return SEEN;
                case "READ" :
                    return READ;
                default :
                    return READ;
            }
        }
    }

    /**
     * The token comes from the router RouterManager reports as on, not from this notification's
     * own router id.
     */
    @Override
    protected String getAuthToken() {
        RouterConfig r = RouterManager.getInstance().getOnRouter();
        return r.accessToken;
    }

    @Override
    protected void parseResponse(JSONObject response) {
        try {
            // The id, status and time are required: a missing one throws JSONException, which is
            // only logged, so parsing stops there and every later field keeps its default. For
            // example, the type stays null.
            this.notificationId = response.getString("notification_id");
            this.status = NotificationStatus.fromString(response.getString("status"));
            this.time = response.getLong("notification_time");
            JSONObject payload = response.optJSONObject("payload");
            // A missing payload is treated as empty: the router id becomes "", the type becomes
            // UNKNOWN and the message stays null.
            if (payload == null) payload = new JSONObject();
            profileId = payload.optString("router_id");
            this.type = NotificationType.fromCode(payload.optInt("type"));
            JSONObject dataJson = payload.optJSONObject("data");
            // The message stays null when there is no data object;
            // NotificationManager2.deliverIfNew then never delivers the notification.
            if (dataJson != null) this.message = dataJson.optString("message");
            JSONObject actionsJson = payload.optJSONObject("actions");
            if (actionsJson != null) {
                JSONObject positiveJson = actionsJson.optJSONObject("positive");
                if (null != positiveJson) {
                    // The positive action exists only when the JSON has one, so getPositiveAction
                    // can return null.
                    this.positiveAction = new NotificationAction(profileId, notificationId);
                    this.positiveAction.parseResponse(positiveJson);
                }

                JSONObject negativeJson = actionsJson.optJSONObject("negative");
                // A negative action is created in both branches, even without JSON for it, so
                // after a complete parse getNegativeAction is never null.
                this.negativeAction = new NotificationAction(profileId, notificationId);
                if (null != negativeJson) {
                    this.negativeAction.parseResponse(negativeJson);
                }
            } else {
                this.negativeAction = new NotificationAction(profileId, notificationId);
            }

            // Every param value is read with optString, so numbers and nested objects are kept in
            // their string form. Keys add to the existing map rather than replacing it.
            JSONObject paramsJson = payload.optJSONObject("params");
            if (null != paramsJson) {
                Iterator<String> iterator = paramsJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    params.put(key, paramsJson.optString(key));
                }
            }
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    protected String getUrl() {
        return null;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getId() {
        return notificationId;
    }

    public NotificationStatus getStatus() {
        return this.status;
    }

    public long getTime() {
        return this.time;
    }

    public String getMessage() {
        return this.message;
    }

    public NotificationAction getPositiveAction() {
        return positiveAction;
    }

    public NotificationAction getNegativeAction() {
        return negativeAction;
    }

    public NotificationType getType() {
        return type;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public int describeContents() {
        return 0;
    }

    public String getRouterId() {
        return profileId;
    }

    /**
     * Status and type must already be set, because name() is called on both. Any change to this
     * order must be mirrored in the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.notificationId);
        parcel.writeString(this.message);
        parcel.writeString(this.status.name());
        parcel.writeString(this.type.name());
        parcel.writeLong(this.time);
        parcel.writeParcelable(positiveAction, 0);
        parcel.writeParcelable(negativeAction, 0);
        parcel.writeSerializable(params);
    }

    public void setStatus(NotificationStatus status) {
        this.status = status;
    }
}
