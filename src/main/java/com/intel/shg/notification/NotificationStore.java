package com.intel.shg.notification;

import java.util.ArrayList;
import java.util.List;

import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Notification2;
import com.zenrivio.shp.router.NotificationManager2;

/**
 * Keeps the list of pending actionable notifications.
 */
public class NotificationStore {

  private static NotificationStore instance = null;
  private static NotificationManager2 store;

  /** Pending actionable notifications list */
  private ArrayList<Notification2> pending;

  /**
   * The single instance is created under the class lock, and the manager is looked up on that
   * first call only, so every instance method relies on getInstance having run first.
   */
  public static NotificationStore getInstance() {
    synchronized (NotificationStore.class) {
      if (instance == null) {
        instance = new NotificationStore();
        store = NotificationManager2.getInstance();
      }
      return instance;
    }
  }

  /**
   * 
   * @param notification Notification to decide
   * 
   * @return Either the notification is of interest to the app or not
   */
  public static boolean isActionable(Notification2 notification) {
    Notification2.NotificationType type = notification.getType();

    // Only these types go into the pending list and onto the status bar. Every other type, RESET
    // included, is left out.
    if (type == Notification2.NotificationType.NEW_DEVICE
        || type == Notification2.NotificationType.IOT
        || type == Notification2.NotificationType.REQUEST_ACCESS
        || type == Notification2.NotificationType.ROUTER_ERROR
        || type == Notification2.NotificationType.UNKNOWN
        || type == Notification2.NotificationType.MALICIOUS_COMMUNICATION
        || type == Notification2.NotificationType.BOTNET_IP
        || type == Notification2.NotificationType.BOTNET_DOMAIN
        || type == Notification2.NotificationType.TRACKER_DOMAIN
        || type == Notification2.NotificationType.REVOKED_TLS_CERT) {
      return true;
    }
    return false;
  }

  /**
   * Removes a notification and drops it from the pending list.
   * @param notification Notification to delete
   * @param listener request callback
   */
  public void dismiss(Notification2 notification, ApiRequest.ResultListener listener) {
    // Removal is requested from the manager, and the local list is pruned at once without waiting
    // for the listener.
    store.removeNotification(notification, listener);
    // Requires refresh or getNotifications to have run first, since pending is only assigned in
    // refresh.
    int removeIndex = pending.indexOf(notification);
    if (removeIndex >= 0) {
      if (removeIndex >= pending.size()) {
        return;
      }
      pending.remove(removeIndex);
    }
  }

  /**
   * Updates the status of the given notifications.
   * @param notifications Notifications to update
   * @param status Status to set. @see {@link Notification2.NotificationStatus}
   * @param listener request callback
   */
  public void dismissAll(List<Notification2> notifications, Notification2.NotificationStatus status, ApiRequest.ResultListener listener) {
    // Only the manager is updated. The pending list keeps these entries until the next refresh.
    store.updateStatuses(notifications, status, listener);
  }

  /**
   * @return All pending actionable notifications, refreshed before returning
   */
  public List<Notification2> getNotifications() {
    // Each call rebuilds the list, so the caller always gets a freshly filtered list.
    refresh();
    return pending;
  }

  /**
   * Rebuilds the pending list from the current notifications
   */
  public void refresh() {
    // A new list is assigned on every refresh, so a list handed out earlier is not altered by
    // later refreshes.
    pending = new ArrayList<>();

    List<Notification2> tempNotificationList = store.getNotifications();
    for (Notification2 notification : tempNotificationList) {
      if (isActionable(notification)) {
        pending.add(notification);
      }
    }
  }
}
