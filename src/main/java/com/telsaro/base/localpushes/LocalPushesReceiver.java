/*
 * Posts a notification built from the broadcast's extras: title and message as its text,
 * notification_id as its id, and push_code carried into the launch intent. On Android 8.0 and
 * later the channel is created first, because posting there needs it, and creating it again does
 * no harm. The notification dismisses itself when tapped.
 */
package com.telsaro.base.localpushes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.telsaro.R;

/**
 * Shows the notification of an alarm set by LocalPushesPlugin. A tap opens the launch activity
 * with push_code, which LocalPushesPlugin.onNewIntent reports to JS.
 */
public class LocalPushesReceiver extends BroadcastReceiver {

    private static final String TAG = LocalPushesReceiver.class.getSimpleName();
    private static final String CHANNEL_ID = "local_pushes";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id reads as 0, so pushes sent without one share a slot and replace each other.
        int notificationId = intent.getIntExtra("notification_id", 0);
        String pushCode = intent.getStringExtra("push_code");
        Log.d(TAG, "onReceive " + notificationId + " " + pushCode);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.local_pushes_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The extra travels with the intent; FLAG_UPDATE_CURRENT below replaces the extras of an
        // existing pending intent that has the same id.
        launchIntent.putExtra("push_code", pushCode);
        // The request code is the id, so each shown push keeps its own code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(notificationId, builder
                .setSmallIcon(R.drawable.local_push_icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
