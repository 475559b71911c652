/*
 * Holds one router's settings and state from the server, sends setting changes back as
 * authenticated JSON POSTs, and builds per-router helper objects on first request. updateFromJson
 * fills the fields from a server JSON object, reconciles the SHP status with an in-progress value
 * saved in PrefsStore, and then checks the app version. setShpEnabled sends an on/off command and
 * marks the status as in progress, both in memory and in PrefsStore under routerId; applyShpStatus
 * later settles it to ON or OFF, or rolls it back, and sends a local broadcast. The synchronized
 * getters create helpers lazily, and invalidate clears them so the next getter call rebuilds them.
 */
package com.zenrivio.shp.router;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.LocaleUtils;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.PrefsStore;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.vulnscan.VulnScanManager;
import com.zenrivio.shp.vulnscan.VulnerabilityScanner;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a router and its settings, such as name, timezone, locale and SHP status.
 */
public class RouterConfig extends ApiRequest {
	/**
	 * Holds "ON", "OFF", "on_in_progress", "off_in_progress", or whatever the server sends under
	 * "shg_status", which is "" when that key is missing.
	 */
	String shpStatus = "ON";
	boolean homeAway;
	String routerName;
	String routerVersion;
	String routerId;
	String timezone;
	String locale;
	String accessToken;
	/**
	 * Stays null until updateFromJson runs; after that it is never null, because optString returns
	 * "" for a missing key.
	 */
	String userId = null;
	String affId;
	String refreshToken;
	String accountId;
	String onlineStatus;
	long tokenExpiresAt;
	/**
	 * The helper fields below are built by their getters on first use; invalidate sets all of them
	 * to null except subscription.
	 */
	private DeviceList deviceList;
	private ParentalControlManager parentalControlManager;
	private HomeAwayController homeAwayController;
	private Subscription subscription;
	private RouterAccessManager routerAccessManager;
	private SecurityScore securityScore;
	private VoiceControlSettings alexaFeature;
	private VoiceControlSettings googleFeature;
	private VulnScanManager vulnScanManager;
	private CardList cardList;
	private VulnerabilityScanner vulnerabilityScanner;

	/**
	 * routerId is not read from JSON in this class, so same-package code must set it before
	 * updateFromJson, which keys PrefsStore entries and broadcasts by it.
	 */
	RouterConfig() {

	}

	/**
	 * Reports the app version when it differs from the locally saved one.
	 */
	private void checkAppVersion() {
		Context context = ShpSdk.getContext();
		PackageManager manager = ShpSdk.getContext().getPackageManager();
		PackageInfo info = null;
		try {
			// Flags of 0 are enough, because only versionName is read.
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info there is nothing to compare, so the version report is skipped.
			return;
		}

		String localVersion = PrefsStore.getAppVersion(context);
		// For example, a saved "2.3" and an installed "2.4" trigger a report; equal strings send
		// nothing.
		if (!localVersion.equals(info.versionName)) {
			reportAppVersion(info.versionName);
		}
	}
	
	/**
	 * Broadcasts a change of the SHP status for this router.
	 */
	private void sendStatusBroadcast(String status) {
		// Sent through LocalBroadcastManager, so only receivers registered in this app's process
		// with this exact action string get it.
		Intent intent = new Intent("com.zenrivio.shp.SHP_STATUS_CHANGED");
		intent.putExtra("SHP_STATUS", status);
		// Lets receivers tell which router the status change belongs to when several routers are
		// handled.
		intent.putExtra("routerId", routerId);
		LocalBroadcastManager.getInstance(ShpSdk.getContext()).sendBroadcast(intent);
	}

	/**
	 * Sends the app version to the server and saves it locally on success.
	 */
	private void reportAppVersion(final String version) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("version", version);
			jo.put("os", "Android");
		} catch (JSONException e) {
			return;
		}

		// POSTs {"version": version, "os": "Android"} authenticated with this router's
		// accessToken.
		RequestManager.addToQueue(new AuthJsonRequest(Method.POST, ShpUrls.APP_VERSION_URL, jo, accessToken,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The version is saved only after the server accepts it, so a failed
						// report leaves the mismatch and is sent again on the next updateFromJson.
						PrefsStore.saveAppVersion(ShpSdk.getContext(), version);
					}
				}, new Response.ErrorListener() {

					// Errors are ignored, and nothing is saved locally.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}));
	} 
	
	/**
	 * Returns the Alexa voice control settings, created on first use.
	 */
	public synchronized VoiceControlSettings getAlexaFeature() {
		// The method is synchronized, so two threads calling at once cannot create two instances.
		if (alexaFeature == null) {
			alexaFeature = new VoiceControlSettings(this);
			// Only the first call sets the provider; the callers fetch tasks and commands
			// themselves.
			alexaFeature.setProvider(VoiceControlSettings.Provider.ALEXA);
		} 
		return alexaFeature;
	} 
	
	/**
	 * Returns the Google voice control settings, created on first use.
	 */
	public synchronized VoiceControlSettings getGoogleFeature() { 
		if (googleFeature == null) {
			googleFeature = new VoiceControlSettings(this);
			googleFeature.setProvider(VoiceControlSettings.Provider.GOOGLE);
		} 
		return googleFeature;
	} 
	
	/**
	 * Same lazy pattern as the voice getters; invalidate drops this object without calling
	 * invalidate on it.
	 */
	public synchronized VulnScanManager getVulnScanManager() {
		if (vulnScanManager == null) {
			vulnScanManager = new VulnScanManager(this);
		}
		return vulnScanManager;
	} 

	public synchronized CardList getCardList() {
		if (cardList == null) {
			cardList = new CardList(this);
		}
		return cardList;
	} 

	public synchronized VulnerabilityScanner getVulnerabilityScanner() {
		if (vulnerabilityScanner == null) {
			vulnerabilityScanner = new VulnerabilityScanner(this);
		}
		return vulnerabilityScanner;
	} 
	
	/**
	 * Returns the access token sent with the router requests.
	 */
	public String getAccessToken() {
		return accessToken;
	} 

	/**
	 * Creates the subscription on first use and passes the listener to it.
	 * 
	 * @param listener
	 *            The ResultListener.
	 **/
	void registerSubscription(final ResultListener listener) {
		// The subscription is built from routerId alone and survives invalidate; each call passes
		// the listener on to refreshIfExpired.
		if (subscription == null) {
			subscription = new Subscription(routerId);
		}
		subscription.refreshIfExpired(listener);
	}

	/**
	 * Sets the name of the router configured for SHP.
	 * 
	 * @param listener
	 *            The ResultListerner
	 **/
	public void setRouterName(final String name,
			final ResultListener listener) {
		JSONObject jo = new JSONObject();

		try {
			jo.put("router_id", routerId);
			jo.put("router_name", name);
		} catch (Exception e) {
		}

		RequestManager.addToQueue(new AuthJsonRequest(Method.POST, ShpUrls.ROUTER_NAME_URL, jo, accessToken,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The local name changes only on success, so the failure event below
						// reports the previous name.
						routerName = name;
						notifySuccess(listener);
						AnalyticsReporter
						.sendEvent(
								ShpSdk.getContext(),
								"setting_router_name",
								"SDK",
								"Multi Router",
								"When the user sets the router name",
								new String[] {
								"Success",
								null,
								routerName
								},
								null,
								"When the user sets the router name",
								routerId);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						notifyFailure(listener, (SdkException)error);
						AnalyticsReporter
						.sendEvent(
								ShpSdk.getContext(),
								"setting_router_name",
								"SDK",
								"Multi Router",
								"When the user sets the router name",
								new String[] {
								"Failure",
								null,
								routerName
								},
								null,
								"When the user sets the router name",
								routerId);
					}
				}));
	}

	/**
	 * Sets the timezone and locale, in context to the router. 
	 */
	void updateTimezoneAndLocale(final String newTz, final String newLocale,
			final ResultListener listener) {
		JSONObject jo = new JSONObject();

		try {
			// An empty newTz sends the device's default zone ID even if it equals the stored one.
			// Otherwise the timezone is sent only when it differs ignoring case; for example,
			// stored "UTC" and new "utc" send nothing.
			if (TextUtils.isEmpty(newTz)) {
				jo.put("timezone", TimeZone.getDefault().getID());
			} else if (!newTz.equalsIgnoreCase(timezone)) {
				jo.put("timezone", newTz);
			}
			// The locale follows the same rule: it is added only when it differs from the stored
			// locale, ignoring case.
			if (!newLocale.equalsIgnoreCase(locale)) {
				jo.put("locale", newLocale);
			}
		} catch (JSONException e) {

		}

		// When neither value changed, no request is made and the listener gets success at once.
		if (jo.length() == 0) {
			Logger.logError("nothing to update in timezone and locale");
			notifySuccess(listener);
			return;
		}

		RequestManager.addToQueue(new AuthJsonRequest(Method.POST, ShpUrls.TIMEZONE_LOCALE_URL, jo, accessToken,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Both fields take the passed values, even if only one of them was in the
						// request body.
						timezone = newTz;
						locale = newLocale;
						notifySuccess(listener);
						AnalyticsReporter
						.sendEvent(
								ShpSdk.getContext(),
								"timezone_changed",
								"SDK",
								"Settings",
								"Timezone Changed",
								new String[] { newTz }, null, null, routerId);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						notifyFailure(listener, (SdkException)error);						
					}
				}));

	}

	/**
	 * No-op; each request in this class handles its response in its own listener.
	 */
	@Override
	protected void parseResponse(JSONObject jsonObject) {

	}

	/**
	 * Sends a command turning SHP on or off for the router.
	 */
	public void setShpEnabled(final boolean enabled,
			final ResultListener listener) {
		// If the SDK is not initialized, the call fails with code 10001 and sends nothing; the
		// listener may be null here.
		if(!ShpSdk.isInitialized()) {
			if(listener != null) {
				listener.onFailure(
						new SdkException(10001));
			}
			return;
		}

		CommandRequest request = new CommandRequest(this);
		request.opcode = enabled ? 201
				: 202;
		request.save(new ResultListener() {

			@Override
			public void onSuccess() {
				Logger.logError("SHP on/off successful");
				// A successful command only marks the change as in progress. updateFromJson keeps
				// that value while the server still reports the old state, and applyShpStatus
				// settles it later.
				if (enabled) {
					PrefsStore.saveServicesStatus(ShpSdk.getContext(),
							routerId, "on_in_progress");
					shpStatus = "on_in_progress";
				} else {
					PrefsStore.saveServicesStatus(ShpSdk.getContext(),
							routerId, "off_in_progress");
					shpStatus = "off_in_progress";
				}

				refreshRouterCommand();
				notifySuccess(listener);
				AnalyticsReporter.sendEvent(ShpSdk.getContext(),
						"shp_status_change",
						"SDK",
						"Settings", enabled ? "ON"
								: "OFF", new String[] { "Success", null, null },
								null, "SHP On Off API", routerId);
			}

			@Override
			public void onFailure(SdkException error) {
				notifyFailure(listener, error);
				AnalyticsReporter.sendEvent(ShpSdk.getContext(),
						"shp_status_change",
						"SDK",
						"Settings", enabled ? "ON"
								: "OFF", new String[] { "Failure",
								String.valueOf(error.errorCode),
								error.message }, null, "SHP On Off API", routerId);
			}
		});
	}

	@Override
	protected JSONObject buildBody() {
		return null;
	}

	public void setTimezone(String tz, final ResultListener listener) {
		// Pairs the new timezone with the app's current locale tag, so the locale is also sent if
		// it differs from the stored one.
		updateTimezoneAndLocale(tz, LocaleUtils.getLocaleTag(), listener);
	}

	/**
	 * Deserializes the JSONObject into parameters requires to manage the router states, 
	 * like locale, online status, timezone, ids, etc.
	 */
	void updateFromJson(JSONObject jo) {
		// optString turns missing keys into "", so these fields become empty rather than null.
		routerName = jo.optString("router_name");
		routerVersion = jo.optString("router_version");
		locale = jo.optString("locale");														
		timezone = jo.optString("timezone");
		// locale is assigned before this call, so setTimezone compares against the server's
		// locale; an empty timezone pushes the device default with no listener.
		if (TextUtils.isEmpty(timezone)) {
			setTimezone(TimeZone.getDefault().getID(), null); 
		}
		affId = jo.optString("aff_id");
		onlineStatus = jo.optString("router_online_status");
		homeAway = jo.optBoolean("home_away"); 

		// The saved status must be read before it is overwritten below.
		String oldShpStatus = PrefsStore.getServicesStatus(ShpSdk.getContext(), routerId);
		shpStatus = jo.optString("shg_status");
		Logger.logError("shp status got from cloud : " + shpStatus);
		// For example, saved "off_in_progress" with cloud "ON" keeps "off_in_progress"; with cloud
		// "OFF" it becomes "OFF". Any other cloud value is taken as is.
		if ("ON".equals(shpStatus)) {
			if ("off_in_progress".equals(oldShpStatus)) {
				shpStatus = oldShpStatus;
			} 
		} else {
			if ("OFF".equals(shpStatus)) {
				if ("on_in_progress".equals(oldShpStatus)) {
					shpStatus = oldShpStatus;
				} 
			}
		}
		// Saving the reconciled value keeps an in-progress status alive across later refreshes
		// until the cloud reports the new state.
		PrefsStore.saveServicesStatus(ShpSdk.getContext(), routerId, shpStatus);
		Logger.logError("shp status changed in sdk to : " + shpStatus);
		userId = jo.optString("user_id");
		// Runs last, after the fields are filled, and posts with the current accessToken.
		checkAppVersion();
	}

	@Override
	protected String getUrl() {
		return null;
	}

	/**
	 * A null status rolls back a pending change: "off_in_progress" returns to ON and
	 * "on_in_progress" to OFF, each with its own failure broadcast. The saved status is cleared
	 * even when nothing was pending, and in that case nothing is broadcast.
	 */
	void applyShpStatus(String status) {
		if(status == null) {
			String oldShpStatus = 
					PrefsStore.getServicesStatus(ShpSdk.getContext(), routerId);
			String broadcast;
			PrefsStore.saveServicesStatus(ShpSdk.getContext(), routerId, null);
			if("off_in_progress".equals(oldShpStatus)) {
				broadcast = "SHP_STATUS_OFF_CHANGE_FAILED";
				shpStatus = "ON";
			} else if("on_in_progress".equals(oldShpStatus)) {
				broadcast = "SHP_STATUS_ON_CHANGE_FAILED";
				shpStatus = "OFF";
			} else {
				return;
			}

			sendStatusBroadcast(broadcast);
			return;
		} 

		String broadcast;
		// The comparison ignores case, but the value is stored as given, so "on" is kept as "on".
		// Any value other than ON or OFF changes nothing and sends no broadcast.
		if ("ON".equalsIgnoreCase(status)) {
			shpStatus = status;
			broadcast = "SHP_STATUS_CHANGED_ON";
		} else {
			if("OFF".equalsIgnoreCase(status)) {
				shpStatus = status;
				broadcast = "SHP_STATUS_CHANGED_OFF";
			} else {
				return;
			}
		}
		// The broadcast goes out before the new status is saved to PrefsStore.
		sendStatusBroadcast(broadcast);
		PrefsStore.saveServicesStatus(ShpSdk.getContext(), routerId, status);
	}

	public void setLocale(String locale, ResultListener listener) {
		// Takes the timezone from this router. If it is empty, the device default is used.
		final String timezone = this.timezone;
		// Sends the router's current timezone with the new locale, so usually only the locale
		// differs; an empty stored timezone is replaced by the device default and always sent.
		updateTimezoneAndLocale(TextUtils.isEmpty(timezone) ? TimeZone
				.getDefault().getID() : timezone, locale, listener);
	}
	
	@Override
	public void invalidate() {
		// Each child is invalidated and then dropped, so the getters rebuild it. The last three
		// fields are only dropped, and subscription is kept.
		if (deviceList != null) {
			deviceList.invalidate();
			deviceList = null;
		}

		if (parentalControlManager != null) {
			parentalControlManager.invalidate();
			parentalControlManager = null;
		}
		if (homeAwayController != null) {
			homeAwayController.invalidate();
			homeAwayController = null;
		}
		if (alexaFeature != null) {
			alexaFeature.invalidate();
			alexaFeature = null;
		}
		if (googleFeature != null) {
			googleFeature.invalidate();
			googleFeature = null;
		}
		if (routerAccessManager != null) {
			routerAccessManager.invalidate();
			routerAccessManager = null;
		}
		if (securityScore != null) {
			securityScore.invalidate();
			securityScore = null;
		}
		if (vulnScanManager != null) {
			vulnScanManager = null;
		}
		if(cardList != null) {
			cardList = null;
		}
		if(vulnerabilityScanner != null) {
			vulnerabilityScanner = null;
		}
		// The shared NotificationManager2 instance is invalidated along with this router's
		// helpers.
		NotificationManager2.getInstance().invalidate();
	}

	/**
	 * Whichever router calls this last sets the shared Subscription.instance.
	 */
	void publishSubscription() {
		// Publishes this router's subscription as the shared instance. It is null if
		// registerSubscription was never called.
		Subscription.instance = subscription;
	}

	public String getRouterName() {
		return routerName;
	} 

	public String getShpStatus() {
		return shpStatus;
	}

	public String getRouterVersion() {
		return routerVersion;
	}

	public String getRouterId() {
		return routerId;
	}

	public String getTimezone() {
		return timezone;
	}

	public String getLocale() {
		return locale;
	}

	public String getUserId() {
		return userId;
	}

	public String getAffId() {
		return affId;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getAccountId() {
		return accountId;
	}

	/**
	 * DeviceList and ParentalControlManager are built from routerId alone, while the other helpers
	 * receive this whole object.
	 */
	public synchronized DeviceList getDeviceList() {
		if (deviceList == null) {
			deviceList = new DeviceList(routerId);
		}
		return deviceList;
	}

	public synchronized ParentalControlManager getParentalControlManager() {
		if (parentalControlManager == null) {
			parentalControlManager = new ParentalControlManager(routerId);
		}
		return parentalControlManager;
	}

	public synchronized HomeAwayController getHomeAwayController() {
		if (homeAwayController == null) {
			homeAwayController = new HomeAwayController(this);
		}
		return homeAwayController;
	}

	public synchronized Subscription getSubscription() {
		// Unlike the other getters, this one never creates the subscription; it stays null until
		// registerSubscription.
		return subscription;
	}

	public synchronized RouterAccessManager getRouterAccessManager() {
		if (routerAccessManager == null) {
			routerAccessManager = new RouterAccessManager(this);
		}
		return routerAccessManager;
	}

	public synchronized SecurityScore getSecurityScore() {
		if (securityScore == null) {
			securityScore = new SecurityScore(this);
		}
		return securityScore;
	} 
}
