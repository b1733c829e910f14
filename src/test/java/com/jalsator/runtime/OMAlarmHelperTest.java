/*
 * Checks, through Robolectric's shadow AlarmManager, that OMAlarmHelper sets wake-up alarms at an
 * absolute wall-clock time, either once or repeating. It also checks that the alarm's pending
 * intent carries the caller's extras or the alarm name, that an alarm is cancelled by its name,
 * and that a delayed package launch schedules an alarm only for a package that can be launched.
 * Each test first installs the host and launches an activity, then inspects that activity's alarm
 * service.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OMAlarmHelperTest {
    private Activity mActivity;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() {
        AndroidHost.install();
        // The launched activity is the context whose alarm service the shadow below reads.
        mActivity = AndroidHost.launch().get();
        mAlarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
    }

    /** OMAlarmHelper reads the device's clock, which Robolectric keeps. */
    @Test
    public void alarmsAreSetOnceOrRepeatingAndCancelled() {
        final Bundle extras = new Bundle();
        extras.putString("key", "value");
        final long fireTime = ShadowSystem.currentTimeMillis() + 60000;

        OMAlarmHelper.scheduleAlarm("once", extras, fireTime, false);
        // getNextScheduledAlarm takes the alarm out of the shadow's list, so only the repeating
        // alarm is left there to be cancelled later.
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(fireTime, alarm.triggerAtTime);
        // A one-shot alarm has no interval.
        assertEquals(0, alarm.interval);
        assertEquals("value", shadowOf(alarm.operation).getSavedIntent().getStringExtra("key"));

        OMAlarmHelper.scheduleAlarm("repeating", null, fireTime, true);
        // peek leaves the alarm in the list, so the emptiness check after cancelAlarm proves that
        // the cancel removed it.
        alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(fireTime, alarm.triggerAtTime);
        // The repeat interval is the delay to the first firing: both clock reads see the same
        // Robolectric clock, so with fireTime 60000 ms ahead the interval is 60000.
        assertEquals(fireTime - ShadowSystem.currentTimeMillis(), alarm.interval);
        // With no extras, the alarm name is carried as the intent's action.
        assertEquals("repeating", shadowOf(alarm.operation).getSavedIntent().getAction());
        OMAlarmHelper.cancelAlarm("repeating");
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void launchPackageAfterDelayWakesTheLaunchIntentLater() {
        // A package that is not installed schedules nothing.
        OMAlarmHelper.launchPackageAfterDelay("com.example.notinstalled", 5000, mActivity);
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());

        // Date reads on both sides of the call bracket the scheduling time, so a trigger of 5000
        // ms after the call must fall between before + 5000 and after + 5000.
        final long before = new Date().getTime();
        OMAlarmHelper.launchPackageAfterDelay(mActivity.getPackageName(), 5000, mActivity);
        final long after = new Date().getTime();

        final ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= after + 5000);
        final Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The woken intent is the package's launcher intent, which names OMActivity.
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(OMActivity.class.getName(), intent.getComponent().getClassName());
    }
}
