/*
 * Checks that OMNotificationHelper schedules a local notification as an alarm aimed at
 * OMIntentService. When that alarm's intent is handled, the service posts a notification built
 * from the JSON description. Cancelling one notification removes both its alarm and its posted
 * notification, and cancelling all clears every posted notification. fire hands the alarm's saved
 * intent to a newly built service, and posted notifications are looked up with their identifier as
 * the tag and id 0.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OMNotificationHelperTest {
    private ShadowAlarmManager mAlarms;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
        final Context context = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        mNotifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers the alarm's intent to OMIntentService, as the alarm does when it fires. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        final Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // create followed by handleIntent runs the service's intent handling at once on the test
        // thread, so the notification is posted before fire returns.
        Robolectric.buildIntentService(OMIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFiresAndCancelled() {
        final Bundle payload = new Bundle();
        payload.putString("level", "3");
        // The JSON keys contentTitle, contentText, bigText, bigContentTitle and summaryText become
        // notification fields, and the payload bundle travels with the notification's content
        // intent.
        OMNotificationHelper.scheduleNotification("{\"systemIdentifier\":\"n1\",\"contentTitle\":\"Title\","
                + "\"contentText\":\"Text\",\"bigText\":\"Long text\",\"bigContentTitle\":\"Big\",\"summaryText\":\"Sum\"}",
                "n1", payload, 5000L);

        final ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        // The given time of 5000 ms is used as the absolute trigger time, unchanged.
        assertEquals(5000L, alarm.triggerAtTime);
        final Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The action is "localNotification:" followed by the identifier.
        assertEquals("localNotification:n1", intent.getAction());
        assertEquals(OMIntentService.class.getName(), intent.getComponent().getClassName());

        fire(alarm);
        // The notification is posted with tag n1 and id 0.
        final Notification notification = mNotifications.getNotification("n1", 0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Long text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Big", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Sum", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // The payload's extras reach the intent that the notification opens.
        assertEquals("3", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("level"));

        OMNotificationHelper.cancelNotification("n1");
        // Cancelling removes both the pending alarm and the posted notification.
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        assertNull(mNotifications.getNotification("n1", 0));
    }

    @Test
    public void inboxLinesMakeTheStyleAndCancelAllClearsEverything() {
        // The inboxLines array in the JSON becomes the inbox style's text lines, in order.
        OMNotificationHelper.scheduleNotification("{\"systemIdentifier\":\"n2\",\"inboxLines\":[\"one\",\"two\"]}", "n2", null, 1L);
        OMNotificationHelper.scheduleNotification("{\"systemIdentifier\":\"n3\",\"contentTitle\":\"Other\"}", "n3", null, 2L);
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            fire(alarm);
        }

        final CharSequence[] lines = mNotifications.getNotification("n2", 0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("one", lines[0].toString());
        assertEquals("two", lines[1].toString());
        // Both scheduled notifications were posted once their alarms fired.
        assertEquals(2, mNotifications.size());
        OMNotificationHelper.cancelAllNotifications();
        assertEquals(0, mNotifications.size());
    }
}
