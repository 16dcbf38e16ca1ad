/*
 * Singleton that turns advertisement UI clicks into actions. Close advances ShftData to the next
 * advertisement and finishes the hosting activity. Install passes the current advertisement's
 * packageName to ShftSdk.openGooglePlayStore.
 */
package com.pelribex.ui;

import android.app.Activity;
import android.util.Log;

import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.ShftSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShftUi handles clicks on the advertisement UI
 */

public class ShftUi {

    private final static String TAG = ShftUi.class.getSimpleName();
    private static ShftUi mInstance = null;

    private ShftUi() {
    }

    public static ShftUi getInstance() {
        if (mInstance == null) {
            mInstance = new ShftUi();
        }
        return mInstance;
    }

    public void onCloseClicked (Activity activity, ShftFragment shftFragment) {
        Log.d(TAG, "onCloseClicked");

        // Advancing before finish means the next showing renders the following advertisement,
        // wrapping around after the last.
        ShftData.getInstance().incrementCurrentAdvertisementIndex();
        activity.finish();
    }

    public void onInstallClicked (Activity activity, ShftFragment shftFragment) {
        Log.d(TAG, "onInstallClicked");

        // Get the packageName
        JSONObject advertisement = ShftData.getInstance().getCurrentAdvertisement();
        String packageName = null;
        try {
            // Without a packageName, the exception skips the store call, so the click only logs.
            packageName = advertisement.getString("packageName");
            ShftSdk.openGooglePlayStore(activity, packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
