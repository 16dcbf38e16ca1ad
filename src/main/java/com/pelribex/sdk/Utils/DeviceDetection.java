/*
 * Gathers device, display, network and system facts into nested maps and hands them to a callback.
 * getDeviceInfoAsync first fetches the Google advertising ID on a background AsyncTask.
 * onPostExecute then builds the maps on the main thread through
 * setGoogleAdvertisingIdAndGetDeviceInfo and calls onComplete. Every context comes from the
 * ShftSdk singleton, so that must hold a context before any call. getInstalledPackages is a
 * separate, synchronous check of given package names.
 */
package com.pelribex.sdk.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelribex.sdk.ShftSdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public class DeviceDetection {

    /**
     * Returns true when the package manager finds at least one activity that can handle the
     * intent.
     */
    private boolean canOpenIntent(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> list =
                manager.queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    private boolean hasPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            // Only the lookup outcome matters: the returned PackageInfo is discarded, and a
            // NameNotFoundException marks the package as absent.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Keeps the input order and drops names that are not installed; a name repeated in the input
     * appears again in the result.
     */
    public List<String> getInstalledPackages(String[] packages) {
        Context context = ShftSdk.getInstance().getContext();
        List<String> installedPackages = new ArrayList<>();

        for (String packageName: packages) {
            if (hasPackageInstalled(context, packageName)) {
                installedPackages.add(packageName);
            }
        }
        return installedPackages;
    }

    private Intent getBatteryIntent() {
        Context context = ShftSdk.getInstance().getContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing to later updates.
        return context.registerReceiver(null, filter);
    }

    private float getBatteryLevel() {
        // Get the battery intent
        Intent batteryIntent = getBatteryIntent();

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50% when the level or scale is unavailable
        if(level == -1 || scale == -1) {
            return 50.0f;
        }

        // Scales level by scale to a percentage; for example, level 45 of scale 60 gives 75.0.
        return ((float)level / (float) scale) * 100.0f;
    }

    private String getBatteryState() {
        // Get the battery intent
        Intent batteryIntent = getBatteryIntent();

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Maps the platform status constant to a lowercase label; a missing extra (-1) or any
        // other value gives "unknown".
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "discharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "not-charging";
            default:
                return "unknown";
        }
    }

    private String getLanguage() {
        // Returns the language name as shown in the default locale, not an ISO code.
        return Locale.getDefault().getDisplayLanguage();
    }

    private String getLocale() {
        try {
            // Returns the three-letter country code, or an empty string when no such code is
            // available and MissingResourceException is thrown.
            return Locale.getDefault().getISO3Country();
        }
        catch (MissingResourceException e) {
            return "";
        }
    }

    private String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    private String getDeviceId() {
        Context context =  ShftSdk.getInstance().getContext();
        return Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private void getGoogleAdvertisingIdAsync(final DeviceInfoCallback deviceInfoCallback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays null if any of the three caught exceptions occurs, so the task then
                // returns null.
                AdvertisingIdClient.Info adInfo = null;

                try {
                    // getAdvertisingIdInfo blocks, which is why it runs in doInBackground off the
                    // main thread.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ShftSdk.getInstance().getContext());
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.
                    // Google Play services is likely out of date, or is not installed.
                    e.printStackTrace();
                }

                return (adInfo != null) ? adInfo.getId() : null;
            }

            @Override
            protected void onPostExecute(String googleAdvertisingId) {
                // A failed lookup becomes an empty string, so the map always receives a String for
                // googleAdvertisingId.
                String advertisingId = (googleAdvertisingId == null) ? "" : googleAdvertisingId;
                setGoogleAdvertisingIdAndGetDeviceInfo(advertisingId, deviceInfoCallback);
            }
        };
        // Returns at once; the callback fires later from onPostExecute.
        task.execute();

    }

    private void setGoogleAdvertisingIdAndGetDeviceInfo(String advertisingId,
                                             DeviceInfoCallback deviceInfoCallback) {
        HashMap<String, Object> deviceInfo = new HashMap<>();
        // The apps map is added to the result empty; nothing here fills it.
        HashMap<String, Object> apps = new HashMap<>();
        HashMap<String, Object> device = new HashMap<>();

        device.put("batteryLevel", getBatteryLevel());
        device.put("batteryState", getBatteryState());
        device.put("brand", Build.BRAND);
        device.put("googleAdvertisingId", advertisingId);
        device.put("googleDeviceId", getDeviceId());
        device.put("hardware", Build.HARDWARE);
        device.put("language", getLanguage());
        device.put("locale", getLocale());
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("name", Build.DEVICE);
        device.put("product", Build.PRODUCT);
        device.put("sdkVersion", Build.VERSION.SDK_INT);
        device.put("timeZone", getTimeZone());

        Context context =  ShftSdk.getInstance().getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        HashMap<String, Object> display = new HashMap<>();
        display.put("xdpi", metrics.xdpi);
        display.put("ydpi", metrics.ydpi);
        display.put("widthPixels", metrics.widthPixels);
        display.put("heightPixels", metrics.heightPixels);
        display.put("density", metrics.density);
        display.put("densityDpi", metrics.densityDpi);

        HashMap<String, Object> network = new HashMap<>();
        // The network type arrives as a lowercase label from NetworkUtils: none, wifi or mobile.
        network.put("type", NetworkUtils.getNetworkType());
        network.put("carrier", NetworkUtils.getCarrierName());

        HashMap<String, Object> system = new HashMap<>();
        // These are JVM system properties, and any of them may be null.
        system.put("arch", System.getProperty("os.arch"));
        system.put("name", System.getProperty("os.name"));
        system.put("version", System.getProperty("os.version"));

        deviceInfo.put("apps", apps);
        deviceInfo.put("device", device);
        deviceInfo.put("display", display);
        deviceInfo.put("network", network);
        deviceInfo.put("system", system);

        // A null callback is allowed; the gathered map is then dropped.
        if (deviceInfoCallback != null) {
            deviceInfoCallback.onComplete(deviceInfo);
        }
    }


    /**
     * Entry point for device info; the result arrives only through the callback, after the
     * advertising ID lookup finishes.
     */
    public void getDeviceInfoAsync(final DeviceInfoCallback deviceInfoCallback) {
        getGoogleAdvertisingIdAsync(deviceInfoCallback);
    }

}
