/*
 * Loads and saves the URL category permissions of one profile through ApiRequest. loadCategories
 * records the member id and its categories URL, then fetches, and parseResponse fills the category
 * list. saveCategories sends its PUT to that same URL with the recorded member id, so it depends
 * on an earlier loadCategories. After the PUT it reports the allowed and blocked names to
 * analytics.
 */
package com.zenrivio.shp.router;

import com.android.volley.Request;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ParentalControlSettings extends ApiRequest {

	/**
	 * Filled by parseResponse and updated in place by saveCategories. getCategories returns this
	 * live list.
	 */
	private ArrayList<AppPermission> categories;
	private boolean enabled;
	private String cachedUrl;
	/**
	 * The member whose categories were loaded. The inherited profileId holds the router id or the
	 * id given to the constructor, and it goes to analytics.
	 */
	private String selectedProfileId;


	ParentalControlSettings() {
		categories = new ArrayList<>();
		profileId = RouterManager.getInstance().activeRouter.routerId;
	}

	ParentalControlSettings(final String profileId){
		categories = new ArrayList<>();
		this.profileId = profileId;
	}

	List<AppPermission> getCategories() {
		return categories;
	}

	@Override
	protected void parseResponse(JSONObject response) throws JSONException {
			
		// enabled is read only when urlCategories is present, and getBoolean throws if it is
		// missing. One fixed category id is left out of the list.
		JSONArray categoriesArray = response.optJSONArray("urlCategories");
		if(categoriesArray != null) {

			enabled = response.getBoolean("enabled");
			for (int i = 0; i < categoriesArray.length(); ++i) {
				AppPermission item = new AppPermission(categoriesArray.getJSONObject(i));
				if(!("TWFsaWNpb3VzIFNpdGVz".equals(item.getAppId()))) {
					categories.add(item);
				}
			}
		}
	}

	@Override
	protected JSONObject buildBody() {
		return null;
	}
	
	@Override
	protected String getUrl() {
		return cachedUrl;
	}

	public void loadCategories(String memberId, final ResultListener listener) {
		this.selectedProfileId = memberId;
		cachedUrl = ShpUrls.getProfileCategoriesUrl(memberId);
		super.fetch(listener);
	}

	/**
	 * An empty list succeeds without a request. Matching cached categories, compared by id without
	 * case, take the new status.
	 */
	void saveCategories(final List<AppPermission> list, final ResultListener listener) {
		JSONObject body = null;
		JSONArray t = new JSONArray();
		for(AppPermission category : list) {
			t.put(category.toJson());
		}
		
		if(t.length() == 0) {
			notifySuccess(listener);
			return;
		}

		try {
			body = new JSONObject().put("categories", t);
		} catch (JSONException e) {
			Logger.logErrorException(e);
		}

		final Map<String, String> params = new HashMap<>();
		params.put("profileId", selectedProfileId);

		String actAllowed = "";
		String actBlocked = "";



		for(AppPermission item : list) {
			for(AppPermission categ : this.categories) {
				if(item.getAppId().equalsIgnoreCase(categ.getAppId())) {
					categ.setStatus(item.getStatus());
				}
			}

			// Any status other than ALLOWED counts as blocked. For example, A allowed and B
			// blocked give "A|" and "B|".
			if(item.getStatus()== AppPermission.Status.ALLOWED){
				actAllowed += item.getName()+"|";
			}
			else
				actBlocked += item.getName()+"|";
		}

		final String actAllowed1 = actAllowed;
		final String actBlocked1 = actBlocked;
		// getUrl returns the URL set by the last loadCategories.
		sendRequest(Request.Method.PUT, getUrl(), body, new ResultListener() {

			@Override
			public void onSuccess() {
				notifySuccess(listener);
				AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_edit_categories_for_profile", "SDK", "Parental Control", "Parental Control - Edit categories for profile",
						new String[]{"success",actAllowed1,actBlocked1},null,null,profileId,params);
			}

			@Override
			public void onFailure(SdkException error) {
				notifyFailure(listener, error);
				AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_edit_categories_for_profile", "SDK", "Parental Control", "Parental Control - Edit categories for profile",
						new String[]{"failure",actAllowed1,actBlocked1},null,null,profileId,params);
			}
		});
	}

}
