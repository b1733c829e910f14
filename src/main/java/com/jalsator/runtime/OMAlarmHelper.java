/*
 * Schedules and cancels alarms through AlarmManager that deliver an intent to the app's
 * OMIntentService, and schedules a delayed launch of another installed package. scheduleAlarm and
 * cancelAlarm both build their PendingIntent through getAlarmIntent, so the same action gives
 * matching intents for scheduling and cancelling.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

public class OMAlarmHelper {
    public static void cancelAlarm(String action) {
        AlarmManager alarmManager = (AlarmManager) OMApplication.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = getAlarmIntent(action, null);
        
        // AlarmManager matches alarms by intent equality, which ignores extras, so cancelling by
        // action alone removes an alarm scheduled with any bundle.
        if (intent != null)
            alarmManager.cancel(intent);
    }
    
    /**
     * Returns null when the service class can't be found, and both callers then do nothing.
     * Request code 0 with FLAG_CANCEL_CURRENT means a new call for the same action replaces any
     * earlier matching PendingIntent.
     */
    private static PendingIntent getAlarmIntent(String action, Bundle bundle) {
        Class intentServiceClass = OMApplication.getApplicationClass("com.jalsator.runtime.OMIntentService");
        
        if (intentServiceClass == null) {
            Log.e("jalsator", "Intent service not found. Was the app compiled against an old SDK?");
            return null;
        }
        
        Context context = OMApplication.getApplicationContext();
        Intent intent = new Intent(context, intentServiceClass);
        intent.setAction(action);
        
        if (bundle != null) {
            intent.replaceExtras(bundle);
        }
        
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void launchPackageAfterDelay(String packageName, long intervalMillis, Activity activity) {
        Intent intent;
        AlarmManager manager;
        PendingIntent pendingIntent;
        
        manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.e("jalsator", "No launch intent for package " + packageName);
            return;
        }
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        // RTC_WAKEUP counts in wall-clock time and wakes the device; an interval of 5000 fires
        // about five seconds from now.
        manager.set(AlarmManager.RTC_WAKEUP, new Date().getTime() + intervalMillis, pendingIntent);
    }
    
    public static void scheduleAlarm(String action, Bundle bundle, long millis, boolean repeating) {
        AlarmManager alarmManager = (AlarmManager) OMApplication.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = getAlarmIntent(action, bundle);
        
        if (intent != null) {
            if (repeating) {
                // millis is an absolute wall-clock time, and the repeat interval is its distance
                // from now: a trigger one hour ahead first fires in about an hour, then roughly
                // hourly, with the timing left inexact.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, millis, millis - System.currentTimeMillis(), intent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, millis, intent);
            }
        }
    }
}
