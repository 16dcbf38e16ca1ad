/*
 * Runs ShftSdk's static entry points under Robolectric against the local API server from
 * SdkTestSupport, awaiting each JSON callback through Result. Every test starts from reset
 * singletons with only the API URL set, so a test that needs a token must install first. Tests
 * check both what the callback receives and what the SDK leaves behind in its own state or in
 * Android shadows: alarms, notifications and started activities.
 */
package com.pelribex.sdk;

import static com.pelribex.sdk.SdkTestSupport.API_KEY;
import static com.pelribex.sdk.SdkTestSupport.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.pelribex.sdk.SdkTestSupport.Result;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ShftSdkTest extends SdkTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private String apiUrl;

    @Before
    public void setUp() {
        apiUrl = baseUrl + "/api/v1";
        ShftSdk.setApiUrl(apiUrl, null);
    }

    @Test
    public void setApiUrlPointsLaterCallsAtTheServer() throws Exception {
        Result echo = new Result();
        // setApiUrl answers with the URL it stored, under the key apiUrl.
        ShftSdk.setApiUrl(apiUrl, echo);
        assertEquals(apiUrl, echo.await().getString("apiUrl"));

        Result installed = new Result();
        // This instance overload takes the config as a map rather than a JSON string. With a null
        // user id the server makes up a random one, so userId is only checked to be non-empty.
        ShftSdk.getInstance().install(app, APP_ID, API_KEY, null, new HashMap<String, Object>(), installed);
        assertTrue(installed.await().getString("userId").length() > 0);
    }

    @Test
    public void installStoresWhatTheServerSent() throws Exception {
        Result result = new Result();
        // When a user id is given, the server returns it unchanged, along with a fresh token and
        // its time in seconds.
        ShftSdk.install(app, APP_ID, API_KEY, "player-7", "{\"version\":\"1.2\",\"debug\":true}", result);
        JSONObject response = result.await();

        assertEquals("player-7", response.getString("userId"));
        assertEquals("player-7", ShftSdk.getUserId());
        assertEquals(response.getString("accessToken"), ShftSdk.getAccessToken());
        assertEquals(response.getLong("serverTimeUtc"), ShftSdk.getServerTimeUtc());
        // The client-side timestamp is in seconds, so it is compared with currentTimeMillis / 1000
        // and allowed 5 seconds of drift.
        assertTrue(Math.abs(ShftSdk.getServerTimeLastUpdatedClientUtc() - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void requestCarriesTheUsersToken() throws Exception {
        Result installed = new Result();
        // The request below needs the token that install stores; without it the server answers
        // 401.
        ShftSdk.install(app, APP_ID, API_KEY, null, "{}", installed);
        installed.await();

        String profile = "{\"name\":\"Ada\",\"level\":3,\"items\":[\"sword\"]}";
        Result put = new Result();
        // The server keys documents by user and path, so the GET below reads back what this PUT
        // stored, and the PUT's own response echoes the body.
        ShftSdk.request("players/me/profile", "PUT", profile, put);
        assertProfile(put.await());

        Result get = new Result();
        ShftSdk.request("players/me/profile", "GET", null, get);
        assertProfile(get.await());
    }

    private static void assertProfile(JSONObject profile) throws Exception {
        assertEquals("Ada", profile.getString("name"));
        assertEquals(3, profile.getInt("level"));
        assertEquals("sword", profile.getJSONArray("items").getString(0));
    }

    @Test
    public void apiErrorsAndMalformedConfigReachTheCaller() throws Exception {
        Result noToken = new Result();
        // No install has run in this test, so the request carries no token. The failure reaches
        // the callback as JSON with error text containing the 401 status and the exception's class
        // name as type.
        ShftSdk.request("players/me/profile", "GET", null, noToken);
        JSONObject refused = noToken.await();
        assertTrue(refused.getString("error").contains("401"));
        assertEquals("java.io.IOException", refused.getString("type"));

        Result wrongKey = new Result();
        ShftSdk.install(app, APP_ID, "wrong-key", null, "{}", wrongKey);
        assertTrue(wrongKey.await().getString("error").contains("401"));
        // A refused install leaves the access token unset.
        assertNull(ShftSdk.getAccessToken());

        Result malformed = new Result();
        // A config string that is not JSON is reported as a JSONException, and no token is stored.
        ShftSdk.install(app, APP_ID, API_KEY, null, "{not json", malformed);
        assertEquals("org.json.JSONException", malformed.await().getString("type"));
        assertNull(ShftSdk.getAccessToken());
    }

    @Test
    public void deviceInfoHasEveryPart() throws Exception {
        // Level 45 on a scale of 50 is 45 / 50 = 0.9, which the SDK reports as 90.0.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Result result = new Result();
        ShftSdk.getDeviceInfo(app, result);
        JSONObject deviceInfo = result.await().getJSONObject("deviceInfo");

        JSONObject device = deviceInfo.getJSONObject("device");
        assertEquals("", device.getString("googleAdvertisingId"));
        assertEquals(90.0, device.getDouble("batteryLevel"), 0.001);
        assertEquals("charging", device.getString("batteryState"));
        // This value follows the API level Robolectric runs the test at.
        assertEquals(35, device.getInt("sdkVersion"));
        assertTrue(deviceInfo.getJSONObject("display").getInt("widthPixels") > 0);
        assertTrue(deviceInfo.getJSONObject("network").getString("type").matches("none|wifi|mobile"));
        assertEquals(System.getProperty("os.arch"), deviceInfo.getJSONObject("system").getString("arch"));
        assertEquals(0, deviceInfo.getJSONObject("apps").length());
    }

    @Test
    public void installedAppsListsOnlyInstalledOnes() throws Exception {
        // getInstalledApps takes no Context; getDeviceInfo is called first with the application,
        // and its result is not awaited.
        ShftSdk.getDeviceInfo(app, new Result());
        Result result = new Result();
        // Names are comma-separated. The missing package is dropped, and only the test's own
        // package, which Robolectric's package manager knows, is returned.
        ShftSdk.getInstalledApps("com.example.missing," + app.getPackageName(), result);
        assertEquals("[\"" + app.getPackageName() + "\"]", result.await().getJSONArray("installedApps").toString());
    }

    @Test
    public void storePageOpensMarketElseTheWebPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking off, Robolectric records any started intent, so the market: URI
        // is used.
        ShftSdk.openGooglePlayStore(activity, "com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());

        String webPage = "https://play.google.com/store/apps/details?id=com.example.game";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered only for the web URL, and checkActivities makes starting an
        // unresolved intent throw. The market: intent therefore fails, and the SDK falls back to
        // the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        shadowOf(app).checkActivities(true);
        ShftSdk.openGooglePlayStore(activity, "com.example.game");
        assertEquals(webPage, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFires() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result echo = new Result();
        // The callback echoes the notification; its text field is the message.
        ShftSdk.scheduleLocalPushNotification(activity, 7, 60, "Reward", "Your chest is ready", "Chest!", "{\"chest\":1}", echo);
        assertEquals("Your chest is ready", echo.await().getString("text"));

        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The 60-second delay is checked with 5 seconds of slack for time spent since scheduling.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 55_000);
        // The alarm is fired by hand, and idling the main looper delivers the broadcast to
        // ShftNotificationReceiver, which posts under id 7.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your chest is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Chest!", notification.tickerText.toString());
    }

    @Test
    public void cancelSaysWhetherOneWasScheduled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null callback is accepted here.
        ShftSdk.scheduleLocalPushNotification(activity, 8, 60, "t", "m", "k", "{}", null);

        Result cancelled = new Result();
        ShftSdk.cancelLocalPushNotification(activity, 8, cancelled);
        assertTrue(cancelled.await().getBoolean("cancelled"));
        // Cancelling also removed the alarm, so none is left scheduled.
        assertNull(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        Result neverScheduled = new Result();
        // Id 9 was never scheduled, so no pending intent is found and cancelled is false.
        ShftSdk.cancelLocalPushNotification(activity, 9, neverScheduled);
        assertFalse(neverScheduled.await().getBoolean("cancelled"));
    }
}
