/*
 * Drives the SDK in call order: set the URL, install, make an authenticated request, query the
 * device, then schedule and cancel a notification. It then shows two ads and clicks them, printing
 * each result, and every step waits for its callback before the next one starts.
 */
package com.pelribex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ImageView;

import com.pelribex.sdk.Callbacks.ShftApiCallback;
import com.pelribex.sdk.Data.ShftData;
import com.pelribex.ui.ShftFragment;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: what a caller (an app, or a game engine's plug-in layer) does with the
 * SDK, run under Robolectric against the API stand-in. Not a test: it asserts nothing, and
 * surefire's default run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class ShftSdkExample {

    /**
     * Blocks for up to ten seconds until the callback delivers JSON, then prints it. This keeps
     * the calls strictly serial, which matters because install must finish before request can use
     * its token.
     */
    private static void call(String job, Consumer<ShftApiCallback> call) throws Exception {
        SdkTestSupport.Result result = new SdkTestSupport.Result();
        call.accept(result);
        System.out.println(job + " -> " + result.await());
    }

    @Test
    public void run() throws Exception {
        // The server at this URL must accept app id demo-app with key demo-key. It must also serve
        // ad-red.png, ad-blue.png and the two button images under /files.
        String server = System.getProperty("shft.server", "http://127.0.0.1:8080");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A device always keeps the last battery broadcast; Robolectric starts without one.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        call("setApiUrl", cb -> ShftSdk.setApiUrl(server + "/api/v1", cb));
        // The config argument is a JSON string, and the user id is fixed to player-1.
        call("install", cb -> ShftSdk.install(activity, "demo-app", "demo-key", "player-1", "{\"version\":\"1.0\"}", cb));
        call("request PUT players/me/profile", cb -> ShftSdk.request("players/me/profile", "PUT", "{\"name\":\"Ada\",\"level\":3}", cb));
        call("getDeviceInfo", cb -> ShftSdk.getDeviceInfo(activity, cb));
        call("getInstalledApps", cb -> ShftSdk.getInstalledApps("com.pelribex.sdk,com.example.missing", cb));
        call("scheduleLocalPushNotification", cb -> ShftSdk.scheduleLocalPushNotification(activity, 1, 3600,
                "Daily reward", "Come back for your reward", "Reward!", "{\"reward\":1}", cb));
        call("cancelLocalPushNotification", cb -> ShftSdk.cancelLocalPushNotification(activity, 1, cb));

        // org.json accepts the unquoted keys and single quotes used here, and %1$s inserts the
        // server URL at every use. The red ad has an image close button and a text install button
        // (empty assetUrl); the blue ad has the reverse.
        ShftData.getInstance().advertisements = new JSONArray(String.format("["
                + "{packageName: 'com.example.red', assets: [{type: 'image', baseUrl: '%1$s/files', bucketUrl: 'ad-red.png'}],"
                + " layout: {closeButton: {position: 'top-left', assetUrl: '%1$s/files/button-close.png'},"
                + " installButton: {position: 'bottom-center', assetUrl: ''}}},"
                + "{packageName: 'com.example.blue', assets: [{type: 'image', baseUrl: '%1$s/files', bucketUrl: 'ad-blue.png'}],"
                + " layout: {closeButton: {position: 'top-right', assetUrl: ''},"
                + " installButton: {position: 'top-center', assetUrl: '%1$s/files/button-install.png'}}}]", server));
        // commitNow attaches the fragment synchronously, so its views can be found on the next
        // line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, ShftFragment.getInstance()).commitNow();
        ImageView image = activity.findViewById(R.id.imageView);
        // The ad image arrives asynchronously, so the main looper is run until the drawable is
        // set.
        SdkTestSupport.waitFor(() -> image.getDrawable() != null);
        System.out.println("ad shown -> " + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() + " image");

        // The text install button is clicked because the red ad's install assetUrl is empty.
        activity.findViewById(R.id.installButtonDefault).performClick();
        System.out.println("install click -> started " + shadowOf(activity).getNextStartedActivity().getDataString());
        // Closing moves ShftData to the next ad (blue) and finishes the activity, and both effects
        // are printed.
        activity.findViewById(R.id.closeButtonImage).performClick();
        System.out.println("close click -> next ad " + ShftData.getInstance().getCurrentAdvertisement().getString("packageName")
                + ", activity finishing: " + activity.isFinishing());
    }
}
