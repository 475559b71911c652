/*
 * Holds one router's voice-assistant tasks and voice commands for the selected provider.
 * setProvider must run first, because the subscription check switches on it and the provider also
 * chooses between the Alexa and Google URLs. The fetch methods GET their list and refill the
 * cached list. updateTasks PUTs task states, copies them into the cached tasks and sends an
 * analytics event. These requests are built directly, which is why the ApiRequest hooks return
 * nothing.
 */
package com.zenrivio.shp.router;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceControlSettings extends ApiRequest {

	private ArrayList<AccessRule> tasks;
	private ArrayList<VoiceCommand> voiceCommands;
	private VoiceControlSettings.Provider provider;
	
	VoiceControlSettings(RouterConfig router) {
		tasks = new ArrayList<>();
		voiceCommands = new ArrayList<>();
		// profileId holds the router id here, and isSubscribed uses it to look up the router.
		profileId = router.routerId;
	}
	
	/**
	 * Reads the router subscription flag for the provider. Any other case stays false.
	 */
	private boolean isSubscribed() {
		
		boolean isSubscribed = false;
		switch (provider) {
		case ALEXA:
			isSubscribed = RouterManager.getInstance().getRouterById(profileId)
									.getSubscription().isVoiceCommand();
			break;
		case GOOGLE:
			isSubscribed = RouterManager.getInstance().getRouterById(profileId)
									.getSubscription().isVoiceGoogle();
			break;
		default:
			break;
		}
		return isSubscribed;
	}
	
	public List<AccessRule> getTasks() {
		return tasks;
	}

	/**
	 * Stops at ensureInitialized, then fails with 10004 when not subscribed. The list is cleared
	 * before parsing. A parse error is logged and the listener still gets onSuccess with whatever
	 * was parsed before the error.
	 */
	public void fetchTasks(final ApiRequest.ResultListener listener) {

		if(!ensureInitialized(listener)) {
			return;
		}	
		
		if(!isSubscribed()) {
			if(listener != null) {
				listener.onFailure(new SdkException(10004, "NOT_SUBSCRIBED"));
			}
			return;
		}
		
		// Any provider other than GOOGLE uses the Alexa URL.
		String url = ShpUrls.getAlexaTasksUrl();
		if(provider == Provider.GOOGLE) {
			url = ShpUrls.getGoogleTasksUrl();
		}
		
		AuthJsonRequest r = new AuthJsonRequest(Request.Method.GET, url,
				null, getAuthToken(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					tasks.clear();

					JSONArray categoriesArray = response.optJSONArray("tasks");
					if (categoriesArray != null) {
						for (int i = 0; i < categoriesArray.length(); ++i) {
							AccessRule item = new AccessRule(
									categoriesArray.getJSONObject(i));
							tasks.add(item);
						}
					}
				} catch (Exception e) {
					Logger.logErrorException(e);
				}
				if (listener != null) {
					listener.onSuccess();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onFailure((SdkException) error);
				}
			}
		});

		RequestManager.addToQueue(r);
	}

	void setProvider(VoiceControlSettings.Provider provider) {
		this.provider = provider;
	}
	
	enum Provider {
		ALEXA,
		GOOGLE
	}

	/**
	 * An empty list succeeds without a request. This method calls listener without a null check.
	 */
	public void updateTasks(final List<AccessRule> tasks,
							final ApiRequest.ResultListener listener) {
		
		JSONObject body = null;
		JSONArray t = new JSONArray();
		for (AccessRule task : tasks) {
			t.put(task.toJson());
		}
		if (t.length() == 0) {
			notifySuccess(listener);
			return;
		}
		try {
			body = new JSONObject().put("tasks", t);
		} catch (JSONException e) {
			Logger.logErrorException(e);
		}
		
		String url = ShpUrls.getAlexaTasksUrl();
		if(provider == Provider.GOOGLE) {
			url = ShpUrls.getGoogleTasksUrl();
		}
		
		sendRequest(Request.Method.PUT, url, body,
				new ApiRequest.ResultListener() {

					@Override
					public void onSuccess() {
						
						// States are copied by id, compared without case.
						for(AccessRule t : tasks) {
							for(AccessRule st : VoiceControlSettings.this.tasks) {
								if(t.getId().equalsIgnoreCase(st.getId())) {
									st.setState(t.getState());
								}
							}
						}
						
						listener.onSuccess();

						// Built over the whole cached list, not just the updated tasks. For
						// example, cached X allowed and Y blocked give "X|" and "Y|".
						String actAllowed = "";
						String actBlocked = "";
						for(int i = 0; i< VoiceControlSettings.this.tasks.size(); i++){
							if(VoiceControlSettings.this.tasks.get(i).getState()== AccessRule.AccessState.ALLOWED){
								actAllowed += VoiceControlSettings.this.tasks.get(i).getTitle()+"|";
							}
							else
								actBlocked += VoiceControlSettings.this.tasks.get(i).getTitle()+"|";
						}

						if(provider == Provider.GOOGLE) {
							AnalyticsReporter.sendEvent(ShpSdk.getContext(), "change_voice_control_command_status", "SDK", "Voice Control", "Voice Control Commands Status",
									new String[]{null,actAllowed,actBlocked},null,"GoogleHome",profileId);
						}else{
							AnalyticsReporter.sendEvent(ShpSdk.getContext(), "change_voice_control_command_status", "SDK", "Voice Control", "Voice Control Commands Status",
									new String[]{null,actAllowed,actBlocked},null,"Alexa",profileId);

						}

					}

					@Override
					public void onFailure(SdkException error) {
						listener.onFailure(error);
					}
				});
	}

	/**
	 * Empty because this class sends its requests directly.
	 */
	@Override
	protected void parseResponse(JSONObject response) {

	}

	@Override
	protected JSONObject buildBody() {
		return null;
	}

	@Override
	protected String getUrl() {
		return null;
	}
	
	/**
	 * Follows the same steps as fetchTasks, reading the "voice_commands" array into voiceCommands.
	 */
	public void fetchVoiceCommands(final ApiRequest.ResultListener listener) {
		if(!ensureInitialized(listener)) {
			return;
		}

		if(!isSubscribed()) {
			if(listener != null) {
				listener.onFailure(new SdkException(10004, "NOT_SUBSCRIBED"));
			}
			return;
		}

		String url = ShpUrls.getAlexaVoiceCommandsUrl();
		if(provider == Provider.GOOGLE) {
			url = ShpUrls.getGoogleVoiceCommandsUrl();
		}

		AuthJsonRequest r = new AuthJsonRequest(Request.Method.GET, url,
				null, getAuthToken(),new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					voiceCommands.clear();

					JSONArray commandArray = response.optJSONArray("voice_commands");
					if (commandArray != null) {
						for (int i = 0; i < commandArray.length(); ++i) {
							VoiceCommand command = new VoiceCommand(
									commandArray.getJSONObject(i));
							voiceCommands.add(command);
						}
					}
				} catch (Exception e) {
					Logger.logErrorException(e);
				}

				if (listener != null) {
					listener.onSuccess();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onFailure((SdkException) error);
				}
			}
		});
		RequestManager.addToQueue(r);
	}
	
	public List<VoiceCommand> getVoiceCommands() {
		return voiceCommands;
	}	
}
