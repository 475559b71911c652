package com.zenrivio.shp.router;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.NetworkUtils;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.network.StringResponseRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the router IDs from the gateway on the local network, falling back to the
 * cloud URL, and parses the ids.js response.
 */
public class RouterIdFetcher extends ApiRequest {
	/**
	 * The router ID.
	 */
	public String routerId;
	/**
	 * The router parameters
	 */
	public String routerParams;

	/**
	 * Requests the router IDs from the gateway when the device is on Wifi. On error, the
	 * request is retried against the cloud URL.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void fetchRouterIds(final ResultListener listener) {
		// Off Wifi it fails at once with 10005 and does not try the cloud. The listener must not
		// be null here, since it is called directly.
		if (!NetworkUtils.isOnWifi(ShpSdk.getContext())) {
			listener.onFailure(new SdkException(
					10005,
					"ROUTER_NOT_FOUND"));
			return;
		}

		RequestManager.addToQueue(new StringResponseRequest(UrlUtils.applyServerSetting("http://gateway.example:8080/ids.js"),
				new Response.Listener<String>() {

			@Override
			public void onResponse(String responseBody) {
				handleIdsResponse(responseBody, listener);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Any gateway error, including a timeout, falls back to the cloud. Only a cloud
				// error reaches the listener.
				fetchRouterIdsFallback(listener);
			}
		}));
	}

	/**
	 * Returns the remaining ids, without the router and device id, as a string.
	 */
	private String buildParams(Map<String, String> idsMap) {
		// Mutates the caller's map. The result is HashMap.toString, e.g. "{a=1, b=2}", with
		// unspecified order.
		idsMap.remove("router_id");
		idsMap.remove("device_id");
		return idsMap.toString();
	}

	/**
	 * Parses the ids response and notifies the listener.
	 */
	private void handleIdsResponse(String responseBody,
			final ResultListener listener) {
		Logger.logError("responseBody " + responseBody);
		Map<String, String> map = parseIdsBody(responseBody);

		// A null body or one without pairs fails with 10005. If pairs exist but none is
		// "router_id", success is still reported and routerId is null.
		if (map == null || map.isEmpty()) {
			notifyFailure(listener, new SdkException(
					10005));
			return;
		}

		routerId = map.get("router_id");
		routerParams = buildParams(map);
		notifySuccess(listener);
	}

	/**
	 * Parses the name and value pairs of the ids.js body; the part after the last ';' is skipped.
	 */
	private Map<String, String> parseIdsBody(String responseBody) {
		if (responseBody != null) {
			Map<String, String> valueMap = new HashMap<String, String>();
			String[] values = responseBody.split(";");
			String line;
			// Stops before the last piece, so text after the final ';' is ignored. Example: `var
			// router_id = "r1";var k = "v";` yields {router_id=r1, k=v}.
			for (int i = 0; i < values.length - 1; i++) {
				line = values[i];
				String[] split = line.split("=");
				if (split.length < 2) {
					continue;
				}
				// Only the text between the first and second '=' becomes the value. A repeated key
				// keeps the last value.
				valueMap.put(split[0].replace("var", "").trim(), split[1]
						.replace("\"", "").trim());
			}
			return valueMap;
		}
		return null;
	}

	/**
	 * Requests the router IDs from the cloud URL.
	 */
	private void fetchRouterIdsFallback(final ResultListener listener) {
		RequestManager
		.addToQueue(new StringResponseRequest(ShpUrls.getBaseUrl(ShpSdk.getContext()) + "ids.js",
				new Response.Listener<String>() {

			@Override
			public void onResponse(String responseBody) {
				handleIdsResponse(responseBody, listener);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				notifyFailure(listener, (SdkException)error);
			}
		}));

	}

	@Override
	public void parseResponse(JSONObject jsonObject) {

	}

	@Override
	public JSONObject buildBody() {
		return null;
	}

	@Override
	protected String getUrl() {
		return null;
	}

}
