/*
 * Represents an action parsed from a notification payload: parseResponse reads a title, an
 * optional action URI and an optional req object into RequestInfo. execute either replays that
 * request through the inherited save, delete or update, with getUrl and buildBody returning the
 * url and body copied from it, or, with no request, refreshes the router's device list and
 * parental control profiles. It then resolves the action URI into a TargetType, ActionType and a
 * list of matching device or profile ids for the ActionCallback. Both paths can send a
 * notification_action_taken analytics event carrying notificationId, and instances are Parcelable.
 */
package com.zenrivio.shp.router;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAction extends ApiRequest implements Parcelable {

  public static final Creator<NotificationAction> CREATOR = new Creator<NotificationAction>() {
    @Override public NotificationAction createFromParcel(Parcel parcel) {
      return new NotificationAction(parcel);
    }

    @Override public NotificationAction[] newArray(int size) {
      return new NotificationAction[size];
    }
  };
  private String title;
  private String action;
  private JSONObject body;
  private String url;
  /**
   * Request replayed by execute, set by parseResponse when the payload has a req object; null
   * selects the action URI path.
   */
  RequestInfo request;
  /**
   * Id reported in analytics; set only by the two-argument constructor and not carried through a
   * parcel.
   */
  private String notificationId;

  /**
   * Binds to the active router's id as it is when the object is built.
   */
  @Deprecated
  public NotificationAction() {
    profileId = RouterManager.getInstance().activeRouter.routerId;
  }

  NotificationAction(String profileId) {
    this.profileId = profileId;
  }
  NotificationAction(String profileId, String notificationId) {
    this.profileId=profileId;
    this.notificationId = notificationId;
  }

  /**
   * Reads profileId, title, action and request in the order writeToParcel writes them;
   * notificationId, url and body stay unset.
   */
  protected NotificationAction(Parcel in) {
    profileId = in.readString();
    title = in.readString();
    action = in.readString();
    request = in.readParcelable(RequestInfo.class.getClassLoader());
  }

  public String getTitle() {
    return title;
  }

  public enum TargetType {
    DEVICE_STORE,
    PARENTAL_CONTROL,
    SECURITY_TIPS,
    PERMISSION,
    NONE;

    /**
     * Maps the action URI host: "device" and "devices" give DEVICE_STORE, "profiles"
     * PARENTAL_CONTROL, "cards" SECURITY_TIPS, "bg" PERMISSION, anything else NONE. A null
     * argument throws NullPointerException from the String switch, which handleNotificationAction
     * catches and reports as error 10008.
     */
    static TargetType fromString(String from) {
      switch (from) {
        case "device":
        case "devices":
          return DEVICE_STORE;
        case "profiles":
          return PARENTAL_CONTROL;
        case "cards":
          return SECURITY_TIPS;
        case "bg":
          return PERMISSION;
      }
      return NONE;
    }
  }

  /**
   * isExternal is true only for device and profile targets that carry a filtered id list; on the
   * request path the list is null.
   */
  public interface ActionCallback {
      void onError(SdkException sdkException);
      void onResult(boolean isExternal, TargetType targetType, ActionType contextType, ArrayList<String> uris);
  }

  /**
   * Refreshes both the device list and the parental control profiles. callback succeeds once
   * thresh refreshes have succeeded: 2 when parental control is subscribed, 1 otherwise. When thresh
   * is 1, the first refresh to succeed triggers it. The == check means success is reported at most
   * once, and hasFailed reports at most one failure.
   */
  private void waitForRefresh(final ResultListener callback) {
    final AtomicInteger counter = new AtomicInteger();
    final boolean[] hasFailed = {false};
    RouterConfig config = RouterManager.getInstance().getRouterById(profileId);
    // Only a router registered under profileId is refreshed; otherwise the callback fails with
    // 10008 at once. callback is non-null here because handleNotificationAction returns early on
    // null.
    if(config != null && config.getRouterId().equals(profileId)){
      Subscription subscription = config.getSubscription();
      // number of refreshes that must succeed before the callback is notified
      final int thresh = subscription.isParentalControlSubscribed() ? 2 : 1;

      // Each store is invalidated right before its load starts, and both listeners share counter
      // and hasFailed.
      RouterManager.getInstance().getRouterById(profileId).getDeviceList().invalidate();
      DeviceList deviceStore = RouterManager.getInstance().getRouterById(profileId).getDeviceList();
      deviceStore.refresh(new ResultListener() {
        @Override
        public void onSuccess() {
          counter.getAndIncrement();
          if (counter.get() == thresh) {
            notifySuccess(callback);
          }
        }

        @Override
        public void onFailure(SdkException sdkException) {
          if (!hasFailed[0]) {
            hasFailed[0] = true;
            notifyFailure(callback, sdkException);
          }
        }
      });

      RouterManager.getInstance().getRouterById(profileId).getParentalControlManager().invalidate();
      RouterManager.getInstance().getRouterById(profileId).getParentalControlManager().loadProfiles(new ResultListener() {
        @Override
        public void onSuccess() {
          counter.getAndIncrement();
          if (counter.get() == thresh) {
            notifySuccess(callback);
          }
        }

        @Override
        public void onFailure(SdkException sdkException) {
          if (!hasFailed[0]) {
            hasFailed[0] = true;
            notifyFailure(callback, sdkException);
          }
        }
      });
    }else{
      callback.onFailure(new SdkException(10008));
    }

  }

  public enum ActionType {
    TIME_CONTROL,
    ASSIGNMENT,
    EDIT,
    NONE;

    /**
     * A missing context parameter gives NONE; "time_control" gives TIME_CONTROL and unknown values
     * give NONE.
     */
    static ActionType fromString(String from) {
      if (from == null) return NONE;
      switch (from) {
        case "time_control":
          return TIME_CONTROL;
        case "assignment":
          return ASSIGNMENT;
        case "edit":
          return EDIT;
      }
      return NONE;
    }
  }

  private void handleNotificationAction(final ActionCallback callback) {
    // With a null callback nothing runs, neither the refresh nor analytics.
    if (callback == null) return;
    waitForRefresh(new ResultListener() {
      @Override
      public void onSuccess() {
          try {
              Uri uri = Uri.parse(action);
              ArrayList<String> list = new ArrayList<>();
              TargetType targetType = TargetType.fromString(uri.getHost());
              switch (targetType) {
                  case DEVICE_STORE:
                      list = filterDevices(uri);
                      break;
                  case PARENTAL_CONTROL:
                      list = filterProfiles(uri);
                      break;
                  case SECURITY_TIPS:
                  case PERMISSION:
                  default:
                      // Security tips, permission and unknown hosts report isExternal false with
                      // NONE types and an empty list, and send no analytics from here.
                      callback.onResult(false, TargetType.NONE, NotificationAction.ActionType.NONE, list);
                      return;
              }
              ActionType actionType = ActionType.fromString(uri.getQueryParameter("context"));

              callback.onResult(true, targetType, actionType, list);
              // Sent only after onResult returns; an exception from onResult or the filters
              // becomes error 10008 in the catch below.
              AnalyticsReporter.sendEvent(ShpSdk.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[] {null,notificationId,null,null,null,"No Error"},null,null,null);
          } catch (Exception e) {
              Logger.logErrorException(e);
              callback.onError(new SdkException(10008));
          }

      }

      @Override
      public void onFailure(SdkException sdkException) {
        // Whatever the refresh error was, the callback gets 10008; the original message goes only
        // to analytics.
        callback.onError(new SdkException(10008));
          AnalyticsReporter.sendEvent(ShpSdk.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[] {null,notificationId,null,null,null,sdkException.message},null,null,null);
      }
    });
  }


  public void execute(final ActionCallback callback) {
    // Without SDK initialization only error 10001 is reported, and no analytics event is sent.
    if (!ShpSdk.isInitialized()) {
      if (callback != null) callback.onError(new SdkException(10001));
      return;
    }



      if (request != null) {
          // url and body must be set before save, delete or update, because sendRequest receives
          // them through getUrl and buildBody.
          url = ShpUrls.resolveUrl(request.url);
          body = request.body;

          // Forwards the request outcome with NONE types and a null list, and logs analytics only
          // when notificationId is set; the sixth analytics slot holds the error message on
          // failure and null on success.
          ResultListener listener = new ResultListener() {
              @Override
              public void onSuccess() {
                  if (callback != null) callback.onResult(false, TargetType.NONE, ActionType.NONE, null);
                  if(notificationId != null) {
                      AnalyticsReporter.sendEvent(ShpSdk.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[]{null, notificationId, null, null, null, null}, null, null, null);

                  }
              }

              @Override
              public void onFailure(SdkException sdkException) {
                  if (callback != null) callback.onError(sdkException);
                  if(notificationId != null) {
                      AnalyticsReporter.sendEvent(ShpSdk.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[]{null, notificationId, null, null, null, sdkException.message}, null, null, null);

                  }
              }
          };

          // Only the exact uppercase names POST, DELETE and PUT start a request; any other method
          // sends nothing and the listener is never invoked.
          switch (request.method) {
              case "POST":
                  save(listener);
                  break;
              case "DELETE":
                  delete(listener);
                  break;
              case "PUT":
                  update(listener);
                  break;
          }
      } else {
          // Sent before the refresh starts, so this path records the action even when the refresh
          // later fails.
          AnalyticsReporter.sendEvent(ShpSdk.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification",
                  new String[]{null, notificationId, null, null, null, null}, null, null, null);
          handleNotificationAction(callback);
      }
  }

    /**
     * Returns ids of the router's devices that pass every filter in the URI query: id and
     * av_status are comma lists of accepted values; pc_status, seen_before and nickname are
     * numbers. Without any of these parameters every device id is returned. A value that does not
     * parse as a number switches that filter off but still counts as present, so the return-all
     * shortcut is skipped.
     */
    private ArrayList<String> filterDevices(Uri uri) {

        Logger.logError("getFilteredDeviceList: " + uri);
        ArrayList<String> deviceList = new ArrayList<>();
        if(uri == null){
            return deviceList;
        }
        String idFiletrsStr = uri.getQueryParameter("id");
        String[] idFilters = null;
        if(idFiletrsStr != null){
            idFilters = idFiletrsStr.split(",");
        }
        String avStatusStr = uri.getQueryParameter("av_status");
        String[] avFilter = null;
        if(avStatusStr != null ){
            avFilter = avStatusStr.split(",");
        }
        String pcStatus = uri.getQueryParameter("pc_status");
        Integer pcStatusBool = null;
        try{
            pcStatusBool = Integer.valueOf(pcStatus);
        } catch (Exception ignore){}
        String date = uri.getQueryParameter("seen_before");
        Long dateSeenLast = null;
        try{
            dateSeenLast = Long.parseLong(date);
        } catch (Exception ignore){}
        String nicknameStr = uri.getQueryParameter("nickname");
        Integer nicknameInt = null;
        try{
            nicknameInt = Integer.valueOf(nicknameStr);
        } catch (Exception ignore){}

        // Relies on the router for profileId existing, which waitForRefresh checked before this
        // runs.
        List<Device> devices = RouterManager.getInstance().getRouterById(profileId).getDeviceList().getDevices();
        if(devices == null){
            return deviceList;
        }

        if (idFiletrsStr == null && avStatusStr == null  && pcStatus == null && date == null && nicknameStr == null){
            for(Device deviceList1 : devices){
                deviceList.add(deviceList1.getId());
            }
            return deviceList;
        }

        ParentalControlManager parentalControlManager = RouterManager.getInstance().getRouterById(profileId).getParentalControlManager();
        boolean profile = true;

        for(Device d: devices){
            boolean contains = true;
            // Each check runs only while contains is still true, so the first failing filter
            // decides.
            if(idFilters != null && contains){
                contains = false;
                for(String s : idFilters){
                    if(s.equals(d.getId())){
                        contains = true;
                        break;
                    }
                }
            }
            if(avFilter != null && contains){
                contains = false;
                for(String s: avFilter){
                    // Compared with the text form of getAvStatus, so av_status=1,2 keeps devices
                    // whose status prints as "1" or "2".
                    if(s.equals(String.valueOf(d.getAvStatus()))){
                        contains = true;
                        break;
                    }
                }
            }

            if(pcStatusBool != null && contains){
                    // pc_status=0 keeps devices without a parental control profile; any other
                    // number keeps devices that have one.
                    profile = parentalControlManager.getProfileForDevice(d) == null;
                    contains = (profile == (pcStatusBool.intValue() == 0));
            }

            if(dateSeenLast != null && contains){
                // Devices seen after seen_before are dropped: with seen_before=1000 a device last
                // seen at 1500 is skipped, and one at 1000 is kept.
                if(d.getLastSeen() > dateSeenLast){
                    continue;
                }
            }

            if(nicknameInt != null && contains){
                // nickname=0 keeps devices without a nickname, 1 keeps those with one, and other
                // numbers leave this filter inactive.
                if(nicknameInt.intValue() == 0){
                    if(!TextUtils.isEmpty(d.getNickname())){
                        continue;
                    }
                }else if(nicknameInt.intValue() == 1){
                    if(TextUtils.isEmpty(d.getNickname())){
                        continue;
                    }
                }
            }

            if(contains){
                deviceList.add(d.getId());
            }
        }

        // With no match but an id filter, the first requested id is returned even if no such
        // device exists.
        if(deviceList.size() == 0){
            if(idFilters != null && idFilters.length > 0) {
                deviceList.add(idFilters[0]);
            }
        }
        return deviceList;
    }

    /**
     * Applies the filterDevices scheme to parental control profiles: id is a comma list of profile
     * ids, and devices=0 keeps profiles with no devices while any other number keeps profiles with
     * at least one. With none of id, picture or devices present, every profile id is returned.
     */
    private ArrayList<String> filterProfiles(Uri uri) {
        ArrayList<String> parentalControl = new ArrayList<>();
        Logger.logError("getFilteredProfileList: " + uri);
        if(uri == null){
            return parentalControl;
        }

        String idfilterStr = uri.getQueryParameter("id");
        String[] idFilters = null;
        if(idfilterStr != null){
            idFilters = idfilterStr.split(",");
        }

        String picture = uri.getQueryParameter("picture");
        String deviceFilter = uri.getQueryParameter("devices");
        Integer deviceBool = null;

        try{
            deviceBool = Integer.valueOf(deviceFilter);
        } catch (Exception ignore){}

        ParentalControlManager parentalControlManager = RouterManager.getInstance().getRouterById(profileId).getParentalControlManager();
        boolean isDevice = true;
        ArrayList<String> controlList = new ArrayList<>();
        List<ParentalControl> pc = parentalControlManager.getProfiles();

        if(pc == null){
            return controlList;
        }

        if (idfilterStr == null && picture == null  && deviceFilter == null){
            for(ParentalControl parentalControl1 : pc){
                controlList.add(parentalControl1.getId());
            }
            return controlList;
        }

        for(ParentalControl p: pc){
            boolean contains = true;
            if(idFilters != null && contains){
                contains = false;
                for(String s : idFilters){
                    if(s.equals(p.getId())){
                        contains = true;
                        break;
                    }
                }
            }

            if(!contains){
                continue;
            }

            List<Device> profileDevices = parentalControlManager.getDevicesOf(p);
            if(deviceBool != null){
                isDevice = profileDevices.size() == 0;
                contains = (isDevice == (deviceBool.intValue() == 0));
            }

            if(contains){
                controlList.add(p.getId());
            }
        }

        // Same fallback as filterDevices: no match under an id filter returns the first requested
        // id.
        if(controlList.size() == 0){
            if(idFilters != null && idFilters.length > 0) {
                controlList.add(idFilters[0]);
            }
        }
        return controlList;
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        action = jsonObject.optString("action", null);
        JSONObject reqObject = jsonObject.optJSONObject("req");
        if (reqObject != null) {
            request = new RequestInfo();
            request.url = reqObject.optString("url");
            request.method = reqObject.optString("method");
            request.body = reqObject.optJSONObject("body");
            if (request.body == null) {
                request.body = reqObject.optJSONObject("data");
            }
        }
    }

    @Override
    protected JSONObject buildBody() {
        return body;
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(profileId);
        dest.writeString(title);
        dest.writeString(action);
        dest.writeParcelable(request, 0);
    }

    /**
     * Method, URL and JSON body of a request embedded in a notification; the body crosses a parcel
     * as JSON text.
     */
    static class RequestInfo implements Parcelable {

      public static final Creator<RequestInfo> CREATOR = new Creator<RequestInfo>() {
        @Override public RequestInfo createFromParcel(Parcel parcel) {
          return new RequestInfo(parcel);
        }

        @Override public RequestInfo[] newArray(int size) {
          return new RequestInfo[size];
        }
      };
      public String url;
        public String method;
        public JSONObject body;

        /**
         * A null body string leaves body null; text that is not a valid JSON object is logged and
         * also leaves it null.
         */
        protected RequestInfo(Parcel in) {
          url = in.readString();
          method = in.readString();
          try {
            String bodyStr = in.readString();
            if (bodyStr != null) body = new JSONObject(bodyStr);
          } catch (JSONException e) {
            Logger.logErrorException(e);
          }
        }

        public RequestInfo(){}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
          dest.writeString(url);
          dest.writeString(method);
          dest.writeString(body == null ? null : body.toString());
        }
    }
}
