/*
 * Holds the header fields and events of one JSON upload body and serialises them with org.json.
 * toJson places the fourteen string fields in a "header" object under their wire key names and
 * each event's toJson(false) output in an "event_list" array. A JSONException makes toJson return
 * null instead of throwing. The JSON batch builder fills the header once, adds events one by one,
 * and clears them with setEvents between batches.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import com.zenrivio.csp.internal.base.event.Event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UploadPayload {    
        /**
         * Header values are all strings; several wire keys differ from the field names, e.g.
         * uploadTime becomes csp_evtupl_time and affiliateId becomes affid.
         */
        private String clientId;
        private String collectionLogSize;
        private String policyId;
        private String timestamp;
        private String deviceType;
        private String eventLogSize;
        private String deviceOs;
        private String appId;
        private String affiliateId;
        private String culture;
        private String hwId;
        private String swId;
        private String uploadTime;
        private String initiator;

        private ArrayList<Event> events;
        
        public JSONObject toJson() {
            try {                
                JSONObject _json = createJsonObject();
                JSONObject _json1 = createJsonObject();
                
                // org.json drops a key whose value is null, so any field never set is absent from
                // the header rather than written as null.
                _json1.put("clientid", clientId);
                _json1.put("collection_log_size", collectionLogSize);
                _json1.put("policy_id", policyId);
                _json1.put("timestamp", timestamp);
                _json1.put("device_type", deviceType);
                _json1.put("event_log_size", eventLogSize);
                _json1.put("device_os", deviceOs);
                _json1.put("app_id", appId);
                _json1.put("affid", affiliateId);
                _json1.put("culture", culture);
                _json1.put("hw_id", hwId);
                _json1.put("sw_id", swId);
                _json1.put("csp_evtupl_time", uploadTime);
                _json1.put("initiator", initiator);
                _json.put("header", _json1);
                
                JSONArray jsonArray = new JSONArray();
                // With no events the array stays empty, so event_list is present in every
                // serialised body.
                if (events != null) {
                    for (Event event : events) {
                        jsonArray.put(event.toJson(false));
                    }
                }
                _json.put("event_list", jsonArray);
                return _json;
            } catch (JSONException e) {
                return null;
            }
        }

        public void addEvent(Event event) {
            // The list is created even when the event is null, so afterwards toJson sees an empty
            // list rather than none.
            if (events == null) {
                events = new ArrayList<Event>();
            }
            if (event != null) {
                events.add(event);
            }
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        /**
         * Stores the given list itself; the batch builder passes a fresh empty list to start the
         * next batch.
         */
        public void setEvents(ArrayList<Event> events) {
            this.events = events;
        }
        public JSONObject createJsonObject() {
            return new JSONObject();
        }

        public void setCollectionLogSize(String collectionLogSize) {
            this.collectionLogSize = collectionLogSize;
        }

        public void setPolicyId(String policyId) {
            this.policyId = policyId;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public void setEventLogSize(String eventLogSize) {
            this.eventLogSize = eventLogSize;
        }

        public void setDeviceOs(String deviceOs) {
            this.deviceOs = deviceOs;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setAffiliateId(String affiliateId) {
            this.affiliateId = affiliateId;
        }

        public void setCulture(String culture) {
            this.culture = culture;
        }

        public void setHwId(String hwId) {
            this.hwId = hwId;
        }

        public void setSwId(String swId) {
            this.swId = swId;
        }

        public void setUploadTime(String uploadTime) {
            this.uploadTime = uploadTime;
        }

        public void setInitiator(String initiator) {
            this.initiator = initiator;
        }
}
