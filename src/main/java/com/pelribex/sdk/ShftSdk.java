/*
 * Static front end over the ShftApi singleton. It parses the caller's JSON strings into maps,
 * forwards them, and returns every result to a ShftApiCallback as JSON text. It also schedules and
 * cancels local notifications through ShftNotificationReceiver, reads device info and installed
 * packages through DeviceDetection, and opens a Play Store page. install stores the context and
 * starts authentication, which supplies the token that later request calls send.
 */
package com.pelribex.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelribex.sdk.Api.ShftApi;
import com.pelribex.sdk.Callbacks.ShftApiCallback;
import com.pelribex.sdk.Utils.DeviceDetection;
import com.pelribex.sdk.Utils.DeviceInfoCallback;
import com.pelribex.unity.ShftNotificationReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShftSdk {
	private static ShftSdk mInstance = null;
	/**
	 * Null until install or getDeviceInfo stores a context, and getContext returns it as it
	 * stands.
	 */
	private Context mContext;
	
	private static final String TAG = ShftSdk.class.getSimpleName();
	
	public static ShftSdk getInstance() {
		if (mInstance == null) {
			mInstance = new ShftSdk();
		}
		
		return mInstance;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * This and the three getters below read ShftApi's state, so they show the last reply that
	 * carried each value, or null or 0 before that.
	 */
	public static String getUserId() {
		return ShftApi.getInstance().getUserId();
	}
	public static String getAccessToken() {
		return ShftApi.getInstance().getAccessToken();
	}

	public static long getServerTimeUtc() {
		return ShftApi.getInstance().getServerTimeUtc();
	}
	
	public static long getServerTimeLastUpdatedClientUtc() {
		return ShftApi.getInstance().getServerTimeLastUpdatedClientUtc();
	}
	
	public static void setApiUrl(String apiUrl, ShftApiCallback callback) {
		
		ShftApi.getInstance().setApiUrl(apiUrl, callback);
	}
	
	/// Authenticates and stores the config
	/**
	 * @param context The application context
	 * @param appId SHFT application id
	 * @param apiKey SHFT application api key
	 * @param userId Your unique id for the user
	 * @param config a dictionary of options
	 * @param callback A callback with the payload
	 */
	
	public void install(Context context, String appId, String apiKey, String userId, HashMap<String, Object> configMap, ShftApiCallback callback) {
		Log.d(TAG, "install() from HashMap configMap");
		// The context is stored before authentication starts, so getContext returns it even if the
		// call fails.
		mContext = context;
		ShftApi.getInstance().authenticate(appId, apiKey, userId, configMap, callback);
	}
	
	/**
	 * Only top-level keys are copied; nested objects and arrays stay as org.json values in the
	 * map. If the JSON is malformed, no authentication is sent and the callback gets
	 * {"error", "type"}.
	 */
	public static void install(Context context, String appId, String apiKey, String userId, String jsonConfig, ShftApiCallback callback) {
		Log.d(TAG, "install() from string jsonConfig");
		
		try {
			HashMap<String, Object> configMap = new HashMap<String, Object>();
			JSONObject json = new JSONObject(jsonConfig);
			Iterator<String> keys = json.keys();	

			while( keys.hasNext() ){
				String key = keys.next();
				configMap.put(key, json.get(key));
			}

			// Goes through the shared instance, so the context is stored there and not on a
			// temporary object.
			getInstance().install(context, appId, apiKey, userId, configMap, callback);
			
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				HashMap<String, String> errorMap = new HashMap<String, String>();
				errorMap.put("error", e.getMessage());
				errorMap.put("type", e.getClass().getName());
				callback.onComplete(new JSONObject(errorMap).toString());
			}
		}
		
		
	}
	
	/**
	 * A null or empty jsonData sends an empty map. If jsonData is malformed JSON, nothing is sent
	 * and the callback gets {"error", "type"}.
	 */
	public static void request(String urlPostfix, String httpMethod, String jsonData, ShftApiCallback callback) {
		
		// The message reads, for example, "request() to /GET users/me" for method GET and postfix
		// "users/me".
		Log.d(TAG, "request() to /" + httpMethod + " " + urlPostfix);
		
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (jsonData != null && jsonData.length() > 0) {
				JSONObject json = new JSONObject(jsonData);
				Iterator<String> keys = json.keys();
				
				while( keys.hasNext() ){
					String key = keys.next();
					map.put(key, json.get(key));
				}
			}
			
			// httpMethod is passed on unchanged; only exact "POST", "PATCH" or "PUT" send the map
			// as a body.
			ShftApi.getInstance().request(urlPostfix, httpMethod, map, callback);
			
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				HashMap<String, String> errorMap = new HashMap<String, String>();
				errorMap.put("error", e.getMessage());
				errorMap.put("type", e.getClass().getName());
				callback.onComplete(new JSONObject(errorMap).toString());
			}
		}
	
	}

	// utils
	
	public static void cancelLocalPushNotification(Activity activity, int notificationId, ShftApiCallback callback) {
		
		// The boolean from cancelNotification is reported as "cancelled"; the callback is
		// optional.
		boolean result = ShftNotificationReceiver.cancelNotification(activity, notificationId);
		if (callback != null) {
			HashMap<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("notificationId", notificationId);
			responseMap.put("cancelled", result);
			
			JSONObject json = new JSONObject(responseMap);
			callback.onComplete(json.toString());
		}
	}

	public static void scheduleLocalPushNotification(Activity activity, int notificationId, long delayInSeconds, String title, String message, String ticker, String jsonData, ShftApiCallback callback) {

		// The callback echoes the inputs except jsonData; it does not confirm that scheduling
		// succeeded.
		ShftNotificationReceiver.scheduleNotification(activity, notificationId, delayInSeconds, title, message, ticker, jsonData);
		if (callback != null) {
			HashMap<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("notificationId", notificationId);
			responseMap.put("title", title);
			responseMap.put("text", message);
			responseMap.put("ticker", ticker);
			responseMap.put("delayInSeconds", delayInSeconds);
			
			JSONObject json = new JSONObject(responseMap);
			callback.onComplete(json.toString());
		}
	}
	
	/**
	 * The callback is called without a null check, so it must not be null here.
	 */
	private void getDeviceInfoInternal(Context context, final ShftApiCallback callback) {
		mContext = context;
		DeviceDetection deviceDetection = new DeviceDetection();
		deviceDetection.getDeviceInfoAsync(new DeviceInfoCallback() {
			
			@Override
			public void onComplete(HashMap<String, Object> deviceInfoMap) {
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The device map is wrapped under "deviceInfo", giving {"deviceInfo": {...}}.
				map.put("deviceInfo", deviceInfoMap);
				JSONObject json = new JSONObject(map);

				callback.onComplete(json.toString());
			}
		});
	}

	public static void getDeviceInfo(Context context, final ShftApiCallback callback) {
		getInstance().getDeviceInfoInternal(context, callback);
	}

	public static void getInstalledApps(String packageOrAppNames, ShftApiCallback callback) {
		// Stays an empty array for null or "" input. split does not trim, so "com.a, com.b" gives
		// "com.a" and " com.b" with a leading space.
		String searchPattern[] = {};
		
		if (packageOrAppNames != null && packageOrAppNames.length() != 0) {
			searchPattern = packageOrAppNames.split(",");
		}
		
		DeviceDetection deviceDetection = new DeviceDetection();
		List<String> installedApps = deviceDetection.getInstalledPackages(searchPattern);
		if (callback != null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("installedApps", installedApps);
			JSONObject json = new JSONObject(map);

			callback.onComplete(json.toString());
		}
	}

	public static void openGooglePlayStore(final Activity activity, final String packageName) {

		// The intent starts on the UI thread. Called from another thread, this method returns
		// before the activity opens.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Tries a market: URI first. If no app handles it, ActivityNotFoundException
					// switches to the web URL, whose own start is not caught.
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
					activity.startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
					activity.startActivity(webIntent);
				}
			}
		});
	}

}
