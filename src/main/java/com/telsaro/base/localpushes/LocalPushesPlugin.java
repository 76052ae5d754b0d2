/*
 * Schedules and cancels local notifications through AlarmManager and reports notification taps
 * back to the page. sendPush and cancelPush both rebuild the broadcast PendingIntent from the
 * numeric id, so the id alone decides which alarm is replaced or cancelled. The code string only
 * rides along as an extra. A tap arrives as an Intent carrying the push_code extra, which
 * onNewIntent turns into a clickEvent for the page. askPermissions runs the same check on the
 * activity's current intent, so a tap that launched the app is reported too.
 */
package com.telsaro.base.localpushes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.BaseApplication;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.Calendar;

import org.json.JSONObject;

public class LocalPushesPlugin extends AndroidWebViewPlugin {

    private static final String TAG = LocalPushesPlugin.class.getSimpleName();

    public LocalPushesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Reports whether notifications are enabled under the given callback id. Below API 24 (N) no
     * query is made and permitted stays true. If the system query throws, the error is recorded
     * and the page is still told permitted is true.
     */
    public void askPermissions(final String callbackId) {
        Log.d(TAG, "askPermissions");
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                permitted = ((NotificationManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
            } catch (Throwable e) {
                activity.recordException(e);
                Log.e(TAG, "Error areNotificationsEnabled", e);
                permitted = true;
            }
        }
        callJSCallback(callbackId, AndroidWebViewPlugin.CODE_SUCCEED, Utils.jsonOf("permitted", permitted));
        // Checks the activity's current intent for a tapped notification's code. onNewIntent
        // removes the extra, so calling askPermissions again does not report the same tap twice.
        onNewIntent(activity.getIntent());
    }

    public void sendPush(JSONObject arguments) {
        try {
            String title = arguments.getString("title");
            String message = arguments.getString("message");
            String pushCode = arguments.getString("code");

            // timeout is in milliseconds from now, so a timeout of 5000 fires five seconds after
            // this call. A missing key throws JSONException, which is caught below and reported to
            // the page.
            int delay = arguments.getInt("timeout");
            int pushId = arguments.getInt("id");
            // Clears any alarm held for this id first. Cancelling after getPendingIntent would
            // cancel the new token, since both calls resolve to the same one.
            cancel(pushId, pushCode);
            Log.d(TAG, "scheduleNotification " + pushId + " " + pushCode + " timeout " + delay + " title " + title + " message " + message);
            PendingIntent pendingIntent = getPendingIntent(title, message, pushId, pushCode);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MILLISECOND, delay);
            AlarmManager alarmManager = ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
            // RTC_WAKEUP counts in wall-clock time and may wake the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Throwable e) {
            activity.recordException(e);
            Log.e(TAG, "Error schedule notification", e);
            onNativeException("Error schedule notification " + e.getMessage());
        }
    }

    public void cancelPush(JSONObject arguments) {
        try {
            String pushCode = arguments.getString("code");
            int pushId = arguments.getInt("id");
            Log.d(TAG, "cancelNotification " + pushId + " " + pushCode);
            cancel(pushId, pushCode);
        } catch (Throwable e) {
            activity.recordException(e);
            Log.e(TAG, "Error cancel notification", e);
            onNativeException("Error cancel notification " + e.getMessage());
        }
    }

    public void onNewIntent(Intent intent) {
        String pushCode = intent.getStringExtra("push_code");
        Log.d(TAG, "onNewIntent - " + pushCode);
        if (!TextUtils.isEmpty(pushCode)) {
            onNativeEvent("LocalPushedPlugin.clickEvent", Utils.jsonOf("code", pushCode));
            intent.removeExtra("push_code");
        }
    }

    /**
     * Builds a PendingIntent equal to the one sendPush registered: same receiver and same request
     * code. Extras are ignored when matching, so null title and message still find it. Both the
     * token and any alarm using it are cancelled.
     */
    private void cancel(int notificationId, String pushCode) {
        PendingIntent pendingIntent = getPendingIntent(null, null, notificationId, pushCode);
        pendingIntent.cancel();
        AlarmManager alarmMgr = ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * notificationId doubles as the request code, so there is one pending broadcast per id.
     * FLAG_UPDATE_CURRENT overwrites the extras of an existing token with these.
     */
    private PendingIntent getPendingIntent(String title, String message, int notificationId, String pushCode) {
        Intent intent = new Intent(activity.getApplicationContext(), LocalPushesReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("push_code", pushCode);
        return PendingIntent.getBroadcast(activity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
