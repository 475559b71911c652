/*
 * Application subclass that holds app-wide state and routes the user between the tour, login,
 * permission and main screens. onCreate sets the static appContext, clears router sessions,
 * initializes the SDK and registers a local receiver for incoming notifications, and the static
 * helpers depend on appContext having been set there. Login state is an encrypted flag in
 * SecureStore; setLoggedIn writes it, isLoggedIn reads it, and each routing method branches on it.
 * A notification click is parked in pendingNotification and pendingAction until
 * handlePendingNotificationClick runs it or launchLanding discards it. Per-router DataCache
 * sessions live in one static list shared by all callers.
 */
package com.intel.shg;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.EmailVerificationActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.PermissionInfoActivity;
import com.intel.shg.activities.TourSplashActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.cache.DataCache;
import com.intel.shg.notification.ActivityTracker;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.NotificationReceiver;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.prefs.SecureStore;
import com.intel.shg.views.RouterSwitchDialog;
import com.intel.shg.views.SecurityScoreDialog;
import com.intel.shg.views.VulnerabilityScanDialog;
import com.zenrivio.shp.AuthClient;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.Notification2;
import com.zenrivio.shp.router.NotificationAction.ActionCallback;
import com.zenrivio.shp.router.NotificationAction.ActionType;
import com.zenrivio.shp.router.NotificationAction.TargetType;
import com.zenrivio.shp.router.NotificationManager2;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SHGApplication extends Application {

	/**    
	 *  This API retrieves the SharedPreferences object for accessing app preferences 
	 */
	public static SharedPreferences getAppPreferences() {
		return appContext.getSharedPreferences(appContext.getPackageName(), MODE_PRIVATE);
	}
	/**
	 * Assigned from getApplicationContext in onCreate and used by the static helpers that have no
	 * Context of their own.
	 */
	public static Context appContext;
	/**
	 * Set together with pendingNotification by handleMessageClick, and cleared by launchLanding or
	 * after handlePendingNotificationClick runs the action.
	 */
	private String pendingAction;
	private com.zenrivio.shp.router.Notification2 pendingNotification;
	/**
	 * Static, so sessions outlive activities; emptied in onCreate and on logout.
	 */
	private static List<DataCache> routerSessions=new ArrayList<DataCache>();
	private static AtomicBoolean started=new AtomicBoolean(false);

	/**
	 * Returns null when there are no routers. A null id means the first router's id. Sessions
	 * match on routerId with equals(). The first lookup of an id creates and stores a session, so
	 * later calls return that same instance.
	 */
	public static DataCache getRouterSession(String routerId){
		if(RouterManager.getInstance().routers.size()==0)
			return null;
			
		if(routerId==null)
			routerId= RouterManager.getInstance().routers.get(0).getRouterId();
		for (DataCache session:routerSessions){
			if(session.routerId.equals(routerId))
				return session;
		}
		DataCache session=new DataCache(routerId);
		routerSessions.add(session);
		return session;
	}
	private void initServices() {
	}
	/**
	 * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so the
	 * flag is added only when context is not an Activity.
	 */
	private void launchActivity(Context context,
			Class<?> activity) {
		context.startActivity(new Intent(context, activity).addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	public AtomicBoolean landingStarted;
	/**
	 * Persists the new selection before restarting MainActivity, so the selected id in SecureStore
	 * matches the routerId extra. NEW_TASK plus CLEAR_TASK drops the old back stack, so no screen
	 * of the previous router remains. oldRouterId is only passed to the analytics event.
	 */
	private void switchToRouter(RouterConfig routerConfig,String oldRouterId){
		SecureStore.getInstance(appContext).putEncrypted("selected_router_id", routerConfig.getRouterId());
		Map<String,String> map=new HashMap<String,String>();
		map.put("secRouterId", routerConfig.getRouterId());
		AnalyticsReporter.trackEvent(appContext, "router_switching", "Application", "Multi Router", "When the user switch the router", new String[]{"Success",routerConfig.getRouterId()}, null, "When the user switch the router", oldRouterId,map);

		Intent intent= new Intent(appContext, MainActivity.class);
		intent.putExtra("routerId", routerConfig.getRouterId());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Static and null until setCurrentContext is first called; the dialog helpers below use it as
	 * their window context.
	 */
	private static Context currentContext;
	public static Context getCurrentContext(){
		return currentContext;
	}
	/**
	 * Resolves the session through getRouterSession, so a null id targets the first router and an
	 * empty router list returns without change. For an id with no session, getRouterSession first
	 * adds one, which the contains check then finds and removes, leaving the list as it was.
	 */
	public static void removeRouterSession(String routerId){
		DataCache session=getRouterSession(routerId);
		if(session==null)
			return;
		if(routerSessions.contains(session)){
			routerSessions.remove(session);
		}
	}
	
	public static void cancelAllNotifications(){
		NotificationManager notificationManager = (NotificationManager) SHGApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

	}
	public static void showSecurityScoreDialog(String routerId){
		// Needs setCurrentContext to have been called with a context that can show a dialog.
		SecurityScoreDialog dialog = new SecurityScoreDialog(getCurrentContext(),routerId);
		dialog.setTipText(currentContext
				.getString(R.string.tip_dialog_score));
		dialog.setAutoDismissSeconds(5);
		dialog.getWindow().getAttributes().windowAnimations = R.style.SecurityScoreDialogAnimation;
		dialog.show();
	}
	/**
	 * Permissions are checked against the application, not the passed context. Email verification
	 * opens only when neither READ_PHONE_STATE nor GET_ACCOUNTS is denied; otherwise the
	 * permission info screen opens. A BaseActivity caller is finished so that back does not return
	 * to it.
	 */
	private void routeToLoginScreen(Context context) {
		AppLogger.logWarning("launchLogin");
		int phoneStateResult=ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE);
		int accountsResult=ContextCompat.checkSelfPermission(this,Manifest.permission.GET_ACCOUNTS);
		if (phoneStateResult != PackageManager.PERMISSION_DENIED && accountsResult != PackageManager.PERMISSION_DENIED)
			launchActivity (context,EmailVerificationActivity.class);
		else
			launchActivity (context, PermissionInfoActivity.class);
		if (context instanceof BaseActivity)
			((BaseActivity) context).finish();
		
	}
	/**
	 * The tour shows only while logged out and with the tour flag set. A logged-in user goes to
	 * the landing screen, and everyone else goes to login.
	 */
	public void routeOnStart(Activity activity) {
		AppLogger.logWarning("applicationStarted");
		if (AppPrefs.isShowTour(activity) && !isLoggedIn()) {
			activity.startActivity(new Intent(activity,TourSplashActivity.class));
			return;
		}
		if (isLoggedIn()) {
			launchLanding(activity);
			return;
		}
		routeToLoginScreen(activity);
	}
	public void setCurrentContext(Context context) {
		currentContext=context;
	}

	/**
	 * The tour flag is read with the current context rather than the passed one.
	 */
	public  void handleUrl(Context context, Uri uri) {
		AppLogger.logWarning("applicationReceivedURL: " + uri);
		if (isLoggedIn()) {
			launchLanding(context);
			return;
		}
		if(AppPrefs.isShowTour(getCurrentContext())){
			Intent i= new Intent(context,TourSplashActivity.class);
			context.startActivity(i);
			return;
		}	
		routeToLoginScreen(context);
	}

	/**
	 * The notification and action are kept as pending. Logged in, they are handled now. Otherwise
	 * they wait through the tour or login until handlePendingNotificationClick runs, and launchLanding
	 * discards them.
	 */
	public void handleMessageClick(Context context, com.zenrivio.shp.router.Notification2 notification, String action) {
		AppLogger.logWarning("handleMessageClick");
		pendingNotification=notification;
		pendingAction=action;
		if (isLoggedIn()) {
			handlePendingNotificationClick(context);
			return;
		}
		if(AppPrefs.isShowTour(getCurrentContext())){
			// Started from the application rather than from an activity, hence NEW_TASK.
			Intent i= new Intent(appContext,TourSplashActivity.class);
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		}
		routeToLoginScreen(appContext);
	}
	/**
	 * Casts the current context to BaseActivity, so it must be one, and returns early if that
	 * activity was destroyed. The button depends on state: with no routers left it logs out, if
	 * the reset router is the selected one it offers a switch, and otherwise it is a plain OK.
	 * Example: with two routers and selected id "A" equal to routerId "A", tapping opens
	 * RouterSwitchDialog; with one router it switches straight to that router.
	 */
	public void showHardResetDialog(final String routerId,final String currentRouterName) {
		if(((BaseActivity)getCurrentContext()).wasDestroyed())
			return;
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(currentContext).create();
		// Not cancelable, so the user must press the single button.
		alertDialog.setCancelable(false);
		alertDialog.setTitle(String.format(getString(R.string.hard_reset_title),currentRouterName));
		alertDialog.setMessage(String
				.format(getString(R.string.hard_reset_message),getString(R.string.app_name_other)));
		final List<RouterConfig> routers=RouterManager.getInstance().routers;
		if(routers.size()==0){
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								int which) {
							// Logs out, clears stored state through setLoggedIn(false), removes
							// all shown notifications and restarts at email verification with the
							// back stack cleared.
							AuthClient.getInstance().logOut(null);
							SHGApplication.this.setLoggedIn(false);
							NotificationManager notificationManager = (NotificationManager) SHGApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancelAll();
							Intent intent= new Intent(SHGApplication.this, EmailVerificationActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}

					});
		}else{
			final String currentRouterId= SecureStore.getInstance(currentContext).getDecrypted("selected_router_id", null);
			AppLogger.logInfo("currentRouterId = " + currentRouterId);
			if (currentRouterId != null && currentRouterId.equals(routerId)) {
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.switch_router_view),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									int which) {
								if (routers.size() == 1) {
									switchToRouter(routers.get(0), currentRouterId);
									dialog.dismiss();
								}else{
									new RouterSwitchDialog(currentContext, false, null, 0).show();
								}
							}

						});
			}else{

				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									int which) {
								
								dialog.dismiss();
							}

						});
				
			}
		}
		alertDialog.show();
	}
	/**
	 * A missing key_logged_in reads as logged out in isLoggedIn, so clearAll() removing it keeps the
	 * logout. Logging in twice keeps the first receiver.
	 */
	public void setLoggedIn(boolean loggedIn) {
		SharedPreferences prefs=getAppPreferences();
		SecureStore secureStore= SecureStore.getInstance(this);
		secureStore.putEncrypted("key_logged_in", loggedIn ? "true" : "false");
		// Logout wipes the score tracker, all shared preferences, the whole SecureStore and every
		// router session, so nothing of the previous user remains.
		if (!loggedIn) {
			ScoreTracker.getInstance().clear();
			prefs.edit().clear().apply();
			secureStore.clearAll();
			routerSessions.clear();
			notificationReceiver = null;
		} else {
			if (notificationReceiver != null)
				return;
			// Messaging is registered only together with creating the receiver, so it happens once
			// per login.
			notificationReceiver = new NotificationReceiver(appContext);
			ShpSdk.registerMessaging(null);
		}

	}
	/**
	 * Unlike routeOnStart, this never shows the tour.
	 */
	public void routeAfterLogin(Activity activity) {	
		if (isLoggedIn()) {
			launchLanding(activity);
			return;
		}
		routeToLoginScreen(activity);
	}
	/**
	 * Discards any pending notification click so a later handlePendingNotificationClick does nothing.
	 */
	public void launchLanding(Context context) {
		AppLogger.logWarning("launchLanding");
		pendingNotification=null;
		pendingAction=null;
		launchActivity(context,MainActivity.class);
	}

	/**
	 * Does nothing unless both a notification and an action are pending. landingStarted has no
	 * initial value in this class and must be assigned before a pending click reaches it. While
	 * landingStarted is false this only opens MainActivity and keeps the click pending.
	 */
	public void handlePendingNotificationClick(final Context context) {
		AppLogger.logWarning("handleLaunchFromURL");
		if(pendingNotification==null)
			return;
		if(pendingAction==null)
			return;

			if(!landingStarted.get()){
				Intent intent= new Intent(appContext,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(intent);
				return;
			}
			if(pendingAction.equals("com.intel.shg.ACTION_POSITIVE")){
				// Copied into a final local because the callback may run after pendingNotification
				// is set to null at the end of this method.
				final String selectedRouter=pendingNotification.getRouterId();
				pendingNotification.getPositiveAction().execute(new ActionCallback() {
					
					@Override
					public void onResult(boolean success, TargetType targettype, ActionType actiontype, ArrayList<String> newAccessProfileID) {
						TargetType type=targettype;
						// Only an EDIT on a DEVICE_STORE target opens a screen; other results and
						// errors are ignored.
						if(type==TargetType.DEVICE_STORE && actiontype==ActionType.EDIT){
							DeviceUtils2.openDeviceScreen(context,targettype,actiontype,newAccessProfileID,selectedRouter);
						}
						
					}
					
					@Override
					public void onError(SdkException e) {
					}
				});
			}else{
				// Any action other than ACTION_POSITIVE runs the negative action, with no
				// callback.
				pendingNotification.getNegativeAction().execute(null);
			}
			// The notification is removed and listeners on the local ACTION_NOTIFICATION_CHANGED
			// broadcast are told to refresh before the pending state is cleared.
			NotificationManager2.getInstance().removeNotification(pendingNotification,null);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));

			pendingNotification=null;
			pendingAction=null;
	}
	public void setLoggedInUser(String userId) {
		SecureStore.getInstance(this).putEncrypted("LOGGED_IN_USER", userId);
	}


	public boolean isLoggedIn() {
		// Only the exact decrypted string "true" counts as logged in.
		return "true".equals(SecureStore.getInstance(this)
				.getDecrypted("key_logged_in", "false"));
	}
	public VulnerabilityScanDialog scanResultDialog;
	public void showScanResult(String routerId) {
		// Dismisses any earlier scan dialog first, so at most one from this field is showing.
		if(scanResultDialog!=null)
			scanResultDialog.dismiss();
		scanResultDialog = new VulnerabilityScanDialog(getCurrentContext(),routerId);
		scanResultDialog.getWindow().getAttributes().windowAnimations = R.style.SecurityScoreDialogAnimation;
		scanResultDialog.show();
	}


	private NotificationReceiver notificationReceiver;
	@Override
	public void onCreate() {
		super.onCreate();
		initServices();
		// Set before anything else here uses it, since the static helpers read appContext.
		appContext=getApplicationContext();
		// The list is static, so it is emptied when the application starts.
		routerSessions.clear();

		registerActivityLifecycleCallbacks(new ActivityTracker(this));
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("locale","en-us");
		ShpSdk.initialize(this, "<PARTNER_ID>", configs,null,null);
		// This receiver is a separate instance, not the one stored in the notificationReceiver
		// field by setLoggedIn.
		LocalBroadcastManager
				.getInstance(this).registerReceiver(new NotificationReceiver(this),new IntentFilter("com.zenrivio.shp.ACTION_NOTIFICATION_RECEIVED"));

	}

}
