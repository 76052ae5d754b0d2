/*
 * Drives LocalPushesPlugin through the bridge and reads the Android alarm and notification
 * services through Robolectric shadows. sendPush schedules one alarm per push, and firing an alarm
 * shows that push's notification. The notification's tap intent relaunches MainActivity, which
 * reports the push code to the page as a clickEvent. The helpers chain: sendTwo schedules ids 1
 * and 2, and fireFirst fires the earliest alarm and returns notification 1.
 */
package com.telsaro.base.localpushes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telsaro.BridgeTestBase;
import com.telsaro.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalPushesTest extends BridgeTestBase {

    /**
     * The snippet the page gets when push code a is reported as tapped.
     */
    private static final String CLICK = "telsaro.platform.nativeEvent(\"LocalPushedPlugin.clickEvent\", \"{\"code\":\"a\"}\")";

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private long sendTwo() {
        // Read before the calls, so the alarm checks can allow up to a second for the time the
        // calls take.
        long now = System.currentTimeMillis();
        call("LocalPushesPlugin.sendPush", "{\"id\":1,\"code\":\"a\",\"title\":\"T1\",\"message\":\"M1\",\"timeout\":60000}", false);
        call("LocalPushesPlugin.sendPush", "{\"id\":2,\"code\":\"b\",\"title\":\"T2\",\"message\":\"M2\",\"timeout\":120000}", false);
        return now;
    }

    private Notification fireFirst() {
        sendTwo();
        // Fires the earliest alarm, the 60000 ms one with id 1, and drains what it posted.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        posted();
        return notifications().getNotification(1);
    }

    @Test
    public void askPermissionsAnswersPermittedAndReportsLaunchPush() {
        notifications().setNotificationsEnabled(false);
        // A launch intent carrying push_code makes askPermissions also report that code, after its
        // callback.
        activity.setIntent(new Intent().putExtra("push_code", "a"));
        assertEquals(Arrays.asList("telsaro.platform.callCallback(\"LocalPushesPlugin.askPermissions\", 0,\"{\"permitted\":false}\")", CLICK),
                call("LocalPushesPlugin.askPermissions", null, true));
    }

    @Test
    public void sendPushSetsAnAlarmPerPushAtNowPlusTimeout() {
        long now = sendTwo();
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Trigger time minus now must be within 1000 ms of 60000 ms for the first push and 120000
        // ms for the second.
        assertEquals(60000d, scheduled.get(0).getTriggerAtMs() - now, 1000d);
        assertEquals(120000d, scheduled.get(1).getTriggerAtMs() - now, 1000d);
    }

    @Test
    public void firedAlarmShowsItsNotification() {
        Notification n = fireFirst();
        assertEquals(1, notifications().size());
        assertEquals("T1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M1", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tapReachesPageOnce() {
        // Reads the intent saved in the notification's PendingIntent, which is what a tap would
        // deliver.
        Intent tap = shadowOf(fireFirst().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivers the tap as a new intent to the running activity.
        controller.newIntent(tap);
        assertEquals(Collections.singletonList(CLICK), posted());
        // A later askPermissions posts only its callback, so the tapped code is not reported a
        // second time.
        assertEquals(1, call("LocalPushesPlugin.askPermissions", null, true).size());
    }

    @Test
    public void cancelPushRemovesOnlyItsAlarm() {
        sendTwo();
        // Cancels by id and code; the remaining alarm is the one whose intent carries
        // notification_id 2.
        call("LocalPushesPlugin.cancelPush", "{\"id\":1,\"code\":\"a\"}", false);
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(2, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("notification_id", 0));
    }
}
