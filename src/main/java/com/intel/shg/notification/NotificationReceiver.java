/*
 * Turns SDK notification-received broadcasts into status bar notifications. For actionable
 * notifications, onReceive calls showNotification. It builds on createBuilder, adds buttons that
 * broadcast to NotificationActionReceiver and a tap intent for MainActivity, then calls
 * postNotification. showNotification sets lastNotificationId before any PendingIntent is made, and
 * postNotification uses it as the notify id. RESET notifications with a reset_type may also open a
 * hard reset dialog on the main thread.
 */
package com.intel.shg.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.receiver.NotificationActionReceiver;
import com.zenrivio.shp.router.Notification2;
import com.zenrivio.shp.router.NotificationAction;

/**
 * Broadcast receiver that posts received notifications to the status bar
 *
 */

public class NotificationReceiver extends BroadcastReceiver {
  /**
   * Context given at construction; resources, system services and the application object come from
   * it, while onReceive's parameter of the same name shadows it there.
   */
  private Context context = null;
  /**
   * Stays -1 until a notification is shown, then holds the hash of that notification's id, so
   * reposting the same id replaces the earlier entry.
   */
  private int lastNotificationId = -1;

  public NotificationReceiver(Context ctx) {
    this.context = ctx;
  }

  private NotificationCompat.Builder createBuilder() {
    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    // The app name doubles as the channel id, matching the channel postNotification creates on
    // Android O and later.
    return new NotificationCompat.Builder(context, context.getString(R.string.app_name))
        .setLargeIcon(bm)
        .setContentTitle(context.getString(R.string.notification_content_text))
        .setSmallIcon(R.drawable.notif_icon)
        .setAutoCancel(true)
        .setSound(alarmSound);
  }

  private void postNotification(NotificationCompat.Builder builder, String message, PendingIntent contentIntent) {
    builder.setContentIntent(contentIntent);
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification =
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentText(message)
            .build();
    // Channels exist only from Android O; creating one with an existing id leaves its importance
    // as first set, so this runs on every post.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel =
          new NotificationChannel(context.getString(R.string.app_name),
              context.getString(R.string.app_name),
              NotificationManager.IMPORTANCE_HIGH);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // Relies on showNotification having set lastNotificationId first.
    notificationManager.notify(lastNotificationId, notification);
  }

  private void showResetDialog(final Notification2 notification) {
    AppLogger.logInfo("NotificationWorker() - showGenericResetDialog");
    final SHGApplication app = (SHGApplication) context.getApplicationContext();
    // The dialog call is posted to the main looper, so it runs after the current onReceive work
    // finishes.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        String name = notification.getParams().get("router_name");
        app.showHardResetDialog(notification.getRouterId(), name);
      }
    };
    mainHandler.post(myRunnable);
  }

  private void showNotification(Notification2 notification) {
    if (!DeviceUtils2.isRouterReady(notification.getRouterId())) {
      return;
    }

    NotificationCompat.Builder builder = createBuilder();
    // The id string's hashCode is stable, so later broadcasts for the same notification map to the
    // same local id.
    lastNotificationId = notification.getId().hashCode();

    String message = notification.getMessage();

    if (notification.getType() == Notification2.NotificationType.RESET) {
      message = context.getResources().getString(R.string.hard_reset_title);
      notification.setMessage(message);
      message = notification.getMessage();
    }

    NotificationAction posNotificationAction = notification.getPositiveAction();
    NotificationAction negNotificationAction = notification.getNegativeAction();

    // A button is added only when the action has a title; the two extras let
    // NotificationActionReceiver cancel this entry and find the SDK notification.
    if (negNotificationAction != null && negNotificationAction.getTitle() != null) {
      String negActionTitle = negNotificationAction.getTitle();
      Intent negIntent = new Intent(context, NotificationActionReceiver.class);
      negIntent.putExtra("NOTIFICATION_ID", notification.getId());
      negIntent.putExtra("local_notification_id", lastNotificationId);
      negIntent.setAction("com.intel.shg.ACTION_NEGATIVE");
      // Positive and negative intents share this request code but differ in action string, which
      // Intent matching compares, so the two PendingIntents stay distinct.
      PendingIntent negActionPendingIntent =
          PendingIntent.getBroadcast(context, lastNotificationId, negIntent,
              PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Action negAction =
          new NotificationCompat.Action(0, negActionTitle, negActionPendingIntent);
      builder.addAction(negAction);
    }

    if (posNotificationAction != null && posNotificationAction.getTitle() != null) {
      String posActionTitle = posNotificationAction.getTitle();
      Intent posIntent = new Intent(context, NotificationActionReceiver.class);
      posIntent.putExtra("NOTIFICATION_ID", notification.getId());
      posIntent.putExtra("local_notification_id", lastNotificationId);
      posIntent.setAction("com.intel.shg.ACTION_POSITIVE");
      PendingIntent posActionPendingIntent =
          PendingIntent.getBroadcast(context, lastNotificationId, posIntent,
              PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Action posAction =
          new NotificationCompat.Action(0, posActionTitle, posActionPendingIntent);
      builder.addAction(posAction);
    }

    Intent notifIntent = new Intent(context, MainActivity.class);

    notifIntent.putExtra("notification_intent", notification.getId());
    notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Activity and broadcast PendingIntents are separate kinds, so this request code does not
    // overwrite the button intents; FLAG_UPDATE_CURRENT refreshes an existing match's extras.
    PendingIntent notifPendingIntent =
        PendingIntent.getActivity(context, lastNotificationId, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    postNotification(builder, message, notifPendingIntent);

    //Let's send an intent to force a refresh
    LocalBroadcastManager.getInstance(context)
        .sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
  }

  /**
   * Only ACTION_NOTIFICATION_RECEIVED is handled. The store is refreshed before the new
   * notification is read, so the pending list already includes it.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    Notification2 notification = null;

    System.out.println("NotificationWorker onReceive() " + intent.getAction());

    //Notification has been delivered
    if (intent.getAction().equalsIgnoreCase("com.zenrivio.shp.ACTION_NOTIFICATION_RECEIVED")) {
      //1. Refresh the pending notification list
      NotificationStore.getInstance().refresh();
      //2. Read the notification extras
      notification =
          intent.getParcelableExtra("com.zenrivio.shp.EXTRA_NEW_NOTIFICATION");

      // Show a notification on the status bar
      if (NotificationStore.isActionable(notification)) {
        showNotification(notification);
      }

      SHGApplication app = (SHGApplication) this.context.getApplicationContext();

      /*Show a modal reset dialog*/
      if (notification.getType() == Notification2.NotificationType.RESET
          && app.landingStarted.get()
          && notification.getParams().get("reset_type") != null) {
        // Needs a RESET type, landingStarted set and a reset_type param, independent of whether a
        // status bar entry was posted.
        showResetDialog(notification);
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
      }

      return;
    }

  }
}
