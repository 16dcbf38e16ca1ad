/*
 * Singleton client that keeps the session state (access token, user id, server time) and sends
 * every call to the service. authenticate posts the config with an API key header to the auth
 * path, and request sends any method with the stored token as the authorization header. Both give
 * a ShftApiRequest an inner callback that sends the parsed reply through onHandleResponse. That
 * method picks up the token, user id and server time from any reply, then passes the JSON text to
 * the caller's callback. The token is null until a reply has carried one, so request needs an
 * earlier authenticate.
 */
package com.pelribex.sdk.Api;

import com.pelribex.sdk.Callbacks.ShftApiCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Restful API for SHFT
 */
public class ShftApi {
	
	private static final String TAG = ShftApi.class.getSimpleName();

	/**
	 * Base URL for every call. setApiUrl replaces it, and each URL built after that uses the new
	 * value.
	 */
	public static String API_URL = "https://api.sdk-service.example/api/v1";
	
	/**
	 * Created by the first getInstance call and then shared, so all the state fields below live on
	 * this one object.
	 */
	private static ShftApi mInstance = null;
	private String mAccessToken = null;
	private String mUserId = null;
	private String mAppId = null;
	private String mApiKey = null;
	private HashMap<String, Object> mConfigMap = null;
	
	/**
	 * Client clock in seconds at the time mServerTimeUtc was last read. Both values stay 0 until a
	 * reply carries serverTimeUtc.
	 */
	private long mServerTimeLastUpdatedClientUtc = 0;
	private long mServerTimeUtc = 0;
	
	public static ShftApi getInstance() {
	
		if (mInstance == null) {
			mInstance= new ShftApi();
		}
	
		return mInstance;
	}
	
	private ShftApi() {
		// do nothing
	}
	
	// Url
	
	private String getUrlForApiMethod(String methodName) {
		
		// Joins base and path with one slash: ".../api/v1" and "applications/a1/auth/user" give
		// ".../api/v1/applications/a1/auth/user". A path that starts with a slash gives a double
		// slash.
		return String.format(
				"%1$s/%2$s",
				API_URL,
				methodName
				);
	}

	public void setApiUrl(String apiUrl, ShftApiCallback callback) {
		API_URL = apiUrl;
		
		// The callback gets the new URL echoed as {"apiUrl": ...} before this method returns.
		if (callback != null) {
			HashMap<String, String> responseMap = new HashMap<String, String>();
			responseMap.put("apiUrl", apiUrl);
			JSONObject json = new JSONObject(responseMap);
			
			callback.onComplete(json.toString());
		}
	}

	private HashMap<String, String> getHeaders(HashMap<String, String> otherHeaders) {
		
		HashMap<String, String> headersHashMap = new HashMap<String, String>();
		
		// The defaults go in first, so an entry in otherHeaders with the same exact key replaces
		// them. Map keys are case-sensitive, so "Content-Type" would be a separate entry.
		headersHashMap.put("accept", "application/json; charset=UTF-8");
		headersHashMap.put("content-type", "application/json; charset=UTF-8");
		
		headersHashMap.putAll(otherHeaders);
		
		
		return headersHashMap;
	}

	private HashMap<String, String> getAuthorizationHeader() {
		HashMap<String, String> headersHashMap = new HashMap<String, String>();
		
		// Holds null before any reply has carried accessToken.
		headersHashMap.put("authorization", mAccessToken);

		return headersHashMap;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getUserId() {
		return mUserId;
	}
	
	public long getServerTimeUtc() {
		return mServerTimeUtc;
	}
	
	public long getServerTimeLastUpdatedClientUtc() {
		return mServerTimeLastUpdatedClientUtc;
	}
	
	/**
	 * Shaped {"error", "reason"}, unlike the {"error", "type"} maps built in the other classes.
	 */
	private String getError(String errorCode, String reason) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("error", errorCode);
		hashMap.put("reason", reason);
		
		JSONObject json = new JSONObject(hashMap);
		
		return json.toString();
		
	}
	
	private void onHandleResponse(JSONObject json, ShftApiCallback callback) {
		
		// With a null reply the caller's callback never fires.
		if (json == null) {
			return;
		}
		
		try {
			// Any reply is read for these keys, not only auth replies. If a later key fails to
			// parse, the earlier fields are already stored: a valid accessToken is kept and the
			// callback still gets RequestError.
			if (json.has("accessToken")) {
				mAccessToken = json.getString("accessToken");
			}
			if (json.has("userId")) {
				mUserId = json.getString("userId");
			}
			if (json.has("serverTimeUtc")) {
				mServerTimeUtc = json.getLong("serverTimeUtc");
				// System.currentTimeMillis() / 1000 gives whole seconds, for example 1700000000123
				// ms becomes 1700000000.
				mServerTimeLastUpdatedClientUtc = System.currentTimeMillis() / 1000;
			}
			
			if (callback != null) {
				callback.onComplete(json.toString());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {

				callback.onComplete(getError("RequestError", e.getMessage()));
			}
		}
	}
	
	public void request(String urlPostfix, String httpMethod, HashMap<String, Object> postHashMap, final ShftApiCallback callback) {
		// Headers are built on each call, so the request uses whatever token is stored at that
		// moment.
		HashMap<String, String> headers = getHeaders(getAuthorizationHeader());
		
		ShftApiRequestCallback requestCallback = new ShftApiRequestCallback() {

			@Override
			public void onComplete(JSONObject response) {
				onHandleResponse(response, callback);
			}

		};
		
		String url = getUrlForApiMethod(urlPostfix);
		ShftApiRequest request = new ShftApiRequest(postHashMap, headers, requestCallback);
		// Returns at once. The AsyncTask runs the call, and onHandleResponse runs later in
		// onPostExecute.
		request.execute(url, httpMethod);
	}

	/**
	 * Builds the auth path: applications/{appId}/auth/user[/{userId}]
	 */
	private String getAuthApiPath(String appId, String userId) {
		// A null or empty userId selects the path with no user segment.
		if (userId != null && userId.length() != 0) {
			return String.format("applications/%1$s/auth/user/%2$s", appId, userId);
		} else {
			return String.format("applications/%1$s/auth/user", appId);
			
		}
	}
	
	public void authenticate(String appId, String apiKey, String userId, HashMap<String, Object> configMap, final ShftApiCallback installCallback) {
		// These values are stored before the call goes out, so they stay set even if
		// authentication fails.
		mAppId = appId;
		mApiKey = apiKey;
		mConfigMap = configMap;
		
		HashMap<String, Object> jsonHashMap = new HashMap<String, Object>();
		
		// The config is nested under "sdk": configMap {"a": 1} gives the body {"sdk": {"a": 1}}.
		jsonHashMap.put("sdk", mConfigMap);

		HashMap<String, String> headersHashMap = new HashMap<String, String>();
		// Authentication sends the API key header instead of the authorization token that request
		// uses.
		headersHashMap.put("SHFT-API-KEY", mApiKey);
		HashMap<String, String> headers = getHeaders(headersHashMap);

		
		ShftApiRequestCallback callback = new ShftApiRequestCallback() {
			
			@Override
			public void onComplete(JSONObject response) {
				onHandleResponse(response, installCallback);
			}

		};
		
		String url = getUrlForApiMethod(getAuthApiPath(appId, userId));
		ShftApiRequest request = new ShftApiRequest(jsonHashMap, headers, callback);
		request.execute(url, "POST");

	}
	
}
