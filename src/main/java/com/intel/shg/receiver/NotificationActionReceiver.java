/*
 * Handles button taps on status bar notifications posted by NotificationReceiver. onReceive
 * dismisses the local entry, closes the notification shade and reads the SDK notification id. It
 * passes that id and the tapped action to runWhenSdkReady, which works off the main thread. If the
 * SDK's list is empty, it waits for initialization and fetches before dispatching; otherwise it
 * dispatches at once. dispatchAction hands NEW_DEVICE notifications to the application and runs
 * the chosen action for all other types.
 */
package com.intel.shg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import com.intel.shg.SHGApplication;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Notification2;
import com.zenrivio.shp.router.NotificationAction;
import com.zenrivio.shp.router.NotificationManager2;

/**
 * Handles messaging from system notification actions
 */
public class NotificationActionReceiver extends BroadcastReceiver {

  /**
   * Set on each onReceive and read later from the background task and the fetch callback.
   */
  private Context context;

  private void applyAction(Notification2 notification, String action) {
    NotificationAction notificationAction;
    // Any action string other than ACTION_POSITIVE selects the negative action.
    if (action.equals("com.intel.shg.ACTION_POSITIVE")) {
      notificationAction = notification.getPositiveAction();
    } else {
      notificationAction = notification.getNegativeAction();
    }

    NotificationAction.ActionCallback input = null;
    notificationAction.execute(input);
    // Removal and the change broadcast come after executing, so listening screens drop the handled
    // notification.
    NotificationManager2.getInstance().removeNotification(notification, null);
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
  }

  private void runWhenSdkReady(final String notificationId, final String action) {
    AsyncTask<Void, Void, Void> sdkHandler = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        AppLogger.logInfo("checking if sdk initialized : " + ShpSdk.isInitialized());
        // An empty list is taken to mean notifications were not loaded yet, so they are fetched
        // before dispatching.
        if (NotificationManager2.getInstance().getNotifications().isEmpty()) {
          if (!ShpSdk.isInitialized()) {
            AppLogger.logInfo("waiting for SDK to initialize");
            synchronized (this) {
              // Polls every 50 ms while holding the task's own monitor, which wait requires; an
              // interrupt is logged and polling goes on.
              do {
                try {
                  wait(50);
                } catch (InterruptedException ie) {
                  AppLogger.logThrowable(ie);
                }
              } while (!ShpSdk.isInitialized());
            }
          }
          fetchAndHandle(notificationId, action);
        } else {
          dispatchAction(notificationId, action);
        }

        return null;
      }
    };

    sdkHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void fetchAndHandle(final String notificationId, final String action) {
    NotificationManager2.getInstance().fetchDefaultNotifications(new ApiRequest.ResultListener() {
      @Override
      public void onSuccess() {
        dispatchAction(notificationId, action);
      }

      @Override
      public void onFailure(SdkException e) {
        // On failure the tapped action is dropped after the warning.
        AppLogger.logWarning("failed to fetch messages hence message list is empty");
      }
    });
  }

  private void dispatchAction(String notificationId, String action) {
    List<Notification2> pendingNotos = NotificationManager2.getInstance().getNotifications();
    for (Notification2 notification : pendingNotos) {
      // Only the first notification whose id matches is handled; with no match nothing happens.
      if (notificationId.equals(notification.getId())) {
        if (notification.getType() == Notification2.NotificationType.NEW_DEVICE) {
          ((SHGApplication) context.getApplicationContext()).handleMessageClick(context,
              notification,
              action);
          return;
        } else {
          applyAction(notification, action);
        }
        break;
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    this.context = context;

    // Falls back to -1 when the extra is absent, and that value is what gets cancelled.
    int notificationId = intent.getIntExtra("local_notification_id", -1);
    DeviceUtils2.cancelNotification(context, notificationId);

    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    // get the Bundle
    Bundle extras = intent.getExtras();
    String id = null;
    // check if the notification id was passed
    if (extras.containsKey("NOTIFICATION_ID")) {
      id = extras.getString("NOTIFICATION_ID");
    }

    // Without a string NOTIFICATION_ID extra there is nothing to act on.
    if (id == null) {
      return;
    }

    runWhenSdkReady(id, intent.getAction());
  }
}
