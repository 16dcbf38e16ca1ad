/*
 * scheduleNotification packs a notification's text and jsonData into a broadcast Intent and sets a
 * wake-up alarm for it. When the alarm fires, onReceive rebuilds the notification from those
 * extras and posts it. The notification id is the shared key: it serves as the PendingIntent
 * request code and as the NotificationManager id. That lets cancelNotification find both the
 * pending alarm and an already posted notification from the id alone.
 */
package com.pelribex.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the local notifications that ShftSdk schedules. Each one is an alarm whose broadcast
 * reaches this receiver after the delay; a tap opens the app's launch activity with the jsonData
 * extra.
 */
public class ShftNotificationReceiver extends BroadcastReceiver {

    /**
     * Public so the launched activity can read the same key from its Intent; the value is passed
     * through as an opaque string.
     */
    public static final String EXTRA_JSON_DATA = "jsonData";
    private static final String EXTRA_NOTIFICATION_ID = "notificationId";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_TICKER = "ticker";
    private static final String CHANNEL_ID = "shft_local_notifications";

    /**
     * FLAG_UPDATE_CURRENT makes a reschedule under an existing id overwrite the stored extras
     * instead of keeping the old ones.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    public static void scheduleNotification(Activity activity, int notificationId, long delayInSeconds,
                                            String title, String message, String ticker, String jsonData) {
        Intent intent = new Intent(activity, ShftNotificationReceiver.class)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_TICKER, ticker)
                .putExtra(EXTRA_JSON_DATA, jsonData);
        // Intent equality ignores extras, so the request code is what keeps pending intents for
        // different ids apart. Scheduling again with the same id replaces that id's alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent, FLAGS);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The trigger is wall-clock time, so a delay of 3600 becomes now plus 3,600,000 ms. The
        // long multiplication keeps large delays from overflowing int. set() is inexact, so the
        // system may deliver the alarm somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInSeconds * 1000, pendingIntent);
    }

    /**
     * Cancels the alarm and removes the notification if it was posted. True when one was scheduled
     * under this id.
     */
    public static boolean cancelNotification(Activity activity, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before the lookup, so a notification that has already been posted is removed even
        // when no alarm is found.
        notificationManager.cancel(notificationId);

        // No extras are needed here, because matching uses the component and the request code, not
        // the extras.
        Intent intent = new Intent(activity, ShftNotificationReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a new PendingIntent, which is how this
        // method tells whether anything was scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent == null) {
            return false;
        }

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself makes a second cancel for the same id find nothing
        // and return false.
        pendingIntent.cancel();
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id defaults to 0.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel. Creating one that already exists keeps
            // the existing channel, so this can run on every alarm.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification when the user taps it.
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setTicker(intent.getStringExtra(EXTRA_TICKER))
                .setAutoCancel(true);

        // This is null when the app has no launcher activity; the notification is then still
        // posted but does nothing on tap.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.putExtra(EXTRA_JSON_DATA, intent.getStringExtra(EXTRA_JSON_DATA));
            // Using notificationId as the request code gives each notification its own content
            // intent and its own jsonData, because launch intents compare equal apart from their
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent, FLAGS));
        }

        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, builder.build());
    }
}
