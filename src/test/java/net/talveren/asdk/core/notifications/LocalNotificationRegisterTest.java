/*
 * Registers a local notification through LocalNotificationRegister, fires its alarm with
 * Robolectric's alarm shadow and checks the notification that is posted. It then checks that an
 * entry that has fired can no longer be cancelled, while a pending one can, which also removes its
 * alarm.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationRegisterTest {
    @Test
    public void registFiresAndCancelRemoves() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The map carries the id, texts and interval that regist reads.
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("notifyId", 7);
        info.put("title", "Live");
        info.put("message", "Stamina is full");
        info.put("interval", 60);
        assertTrue(LocalNotificationRegister.regist(info));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // For an interval of 60, the alarm must be scheduled more than 50 seconds ahead.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50 * 1000);
        alarms.fireAlarm(alarm);
        // The fired broadcast is handled on the main looper, which must be idled before the
        // notification exists.
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is posted under notifyId 7 from the map.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Live", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", posted.extras.getString(Notification.EXTRA_TEXT));
        // cancel returns false once the entry has fired.
        assertFalse("notified entries leave the register", LocalNotificationRegister.cancel(7));

        info.put("notifyId", 8);
        // The same map is reused with only the id changed.
        assertTrue(LocalNotificationRegister.regist(info));
        assertTrue(LocalNotificationRegister.cancel(8));
        // Cancelling 8 must also remove its alarm, leaving none scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
