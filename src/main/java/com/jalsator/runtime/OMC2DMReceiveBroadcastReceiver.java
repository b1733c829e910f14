/*
 * Handles incoming C2DM push intents for the app. It drops each one unless a boolean flag is true
 * in the app's private SharedPreferences file, which is named after the package. Otherwise it
 * rewrites the intent in place as a remoteNotification and shows a notification only when no
 * activity is resumed. It then loads the application and passes it the rewritten intent.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class OMC2DMReceiveBroadcastReceiver extends OMBroadcastReceiverHandler {
  private static final String SHARED_PREFS_IS_REGISTERED = "sharedprefs_is_registered";

  public OMC2DMReceiveBroadcastReceiver() {
    super();
  }

  @Override
  public void onReceive(BroadcastReceiver originatingReceiver, Context context, Intent intent) {
    String packageName = context.getPackageName();
    SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    // A missing flag reads as false, so pushes are ignored until something writes it as true.
    boolean isRegistered = prefs.getBoolean(SHARED_PREFS_IS_REGISTERED, false);
    if (!isRegistered) {
      Log.d("jalsator", "Ignoring push notifications for " + packageName + ", not registered");
      return;
    }

    // Re-tag the intent as a remote notification and nest its extras accordingly.
    intent.setAction("remoteNotification");
    OMNotificationHelper.wrapExtrasInRemoteNotificationBundle(intent);
    boolean appInForeground = OMActivityLifecycleHandler.hasActivityResumed();

    if (!appInForeground) {
      OMApplication.init(context, originatingReceiver.getClass().getClassLoader());
      OMNotificationHelper.parseAndDisplayNotification(intent);
    }
    OMApplication.loadApplication(context, originatingReceiver.getClass().getClassLoader(), intent);
    OMApplication.handleIntent(intent);
  }
}
