/*
 * Builds and posts Android notifications from a JSON description carried in an Intent's extras,
 * and schedules or cancels them by a caller-chosen system identifier. scheduleNotification packs
 * the JSON and a payload bundle into alarm extras under the action "localNotification:" plus that
 * identifier. When an intent carrying the JSON arrives, parseAndDisplayNotification reads it,
 * either at the top level or nested in a remote-notification wrapper. It configures a
 * NotificationCompat builder, picks icons and one expanded style, and displayNotification posts
 * the result under the identifier as tag with id 0. cancelNotification removes both the alarm and
 * the posted notification through that same identifier.
 */
package com.jalsator.runtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OMNotificationHelper {
  /**
   * Schedule, display and cancel all build their action from this prefix and the same identifier,
   * so the identifier must match across those calls.
   */
  public static final String LOCAL_NOTIFICATION_ACTION_PREFIX = "localNotification:";
  private static final String OMACTIVITY_CLASS_NAME = "com.jalsator.runtime.OMActivity";
  private static final String sUIApplicationLocalNotificationBundleName = "com.jalsator.runtime.localNotification";
  /**
   * Key for the JSON string; it is looked up first in the top-level extras, then inside the bundle
   * stored under the remote-notification key.
   */
  private static final String sUIApplicationNotificationJson = "com.jalsator.runtime.notificationJson";
  /**
   * Key under which wrapExtrasInRemoteNotificationBundle nests an intent's original extras.
   */
  private static final String sUIApplicationRemoteNotificationBundleName = "com.jalsator.runtime.remoteNotification";

  public static void cancelAllNotifications() {
    Context context = OMApplication.getApplicationContext();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  /**
   * Tag systemIdentifier with id 0 matches the notify call in displayNotification; a different id
   * would leave the shown notification in place.
   */
  public static void cancelNotification(String systemIdentifier) {
    OMAlarmHelper.cancelAlarm(LOCAL_NOTIFICATION_ACTION_PREFIX + systemIdentifier);
    Context context = OMApplication.getApplicationContext();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(systemIdentifier, 0);
  }

  /**
   * If the activity class cannot be resolved, the error is logged and nothing is posted.
   */
  private static void displayNotification(NotificationCompat.Builder builder, String systemIdentifier, Bundle localNotificationBundle) {
    Context context = OMApplication.getApplicationContext();
    Class activityClass = OMApplication.getApplicationClass(OMACTIVITY_CLASS_NAME);
    if (activityClass == null) {
      Log.e("jalsator", "Unable to find activity class when creating notification");
    } else {
      Intent intent = new Intent(context, activityClass);
      intent.setAction(LOCAL_NOTIFICATION_ACTION_PREFIX + systemIdentifier);
      if (localNotificationBundle != null) {
        intent.putExtras(localNotificationBundle);
      }

      // Every notification uses request code 0, so the per-identifier action keeps their
      // PendingIntents apart; FLAG_CANCEL_CURRENT replaces an existing one so the new payload
      // extras take effect.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      builder.setContentIntent(pendingIntent);
      Notification notification = builder.build();
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(systemIdentifier, 0, notification);
    }
  }

  /**
   * Tries the string as a local file path first and only falls back to an HTTP download when
   * decoding fails; returns null for null input, a malformed URL, a network error or undecodable
   * data.
   */
  private static Bitmap getBitmapFromFileOrUrl(String iconPathOrUrl) {
    Bitmap bitmap = null;
    if (iconPathOrUrl != null) {
      bitmap = BitmapFactory.decodeFile(iconPathOrUrl);
      if (bitmap == null) {
        HttpURLConnection connection = null;

        try {
          connection = (HttpURLConnection) new URL(iconPathOrUrl).openConnection();
          connection.setDoInput(true);
          connection.connect();
          InputStream input = connection.getInputStream();
          bitmap = BitmapFactory.decodeStream(input);
          input.close();
        } catch (IOException e) {
          Log.e("jalsator", "Unable to download large icon from url", e);
        } finally {
          if (connection != null) {
            connection.disconnect();
          }

        }
      }
    }

    return bitmap;
  }

  private static Bitmap getDefaultLargeIcon() {
    Context context = OMApplication.getApplicationContext();
    // Falls back to the application's launcher icon, scaled to the notification large-icon box.
    Bitmap defaultLargeIcon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
    return resizeBitmap(defaultLargeIcon);
  }

  private static Bitmap getLargeIconFromFileOrUrl(String iconPathOrUrl) {
    Bitmap largeIcon = getBitmapFromFileOrUrl(iconPathOrUrl);
    largeIcon = resizeBitmap(largeIcon);
    return largeIcon;
  }

  /**
   * Returns null when there are no extras or the JSON key is absent both at the top level and in
   * the remote bundle.
   */
  private static String getNotificationJsonString(Intent intent) {
    Bundle extras = intent.getExtras();
    String jsonString;
    if (extras == null) {
      jsonString = null;
    } else {
      jsonString = extras.getString(sUIApplicationNotificationJson);
      if (jsonString == null) {
        Bundle remoteBundle = extras.getBundle(sUIApplicationRemoteNotificationBundleName);
        if (remoteBundle != null) {
          jsonString = remoteBundle.getString(sUIApplicationNotificationJson);
        }
      }
    }

    return jsonString;
  }

  /**
   * Scheduled notifications carry their payload in a nested bundle; wrapped remote notifications
   * do not, so the whole extras bundle becomes the payload.
   */
  private static Bundle getNotificationPayloadBundle(Bundle extras) {
    Bundle payloadBundle = extras.getBundle(sUIApplicationLocalNotificationBundleName);
    if (payloadBundle == null) {
      payloadBundle = extras;
    }

    return payloadBundle;
  }

  /**
   * getIdentifier returns 0 when the name is not a drawable in this package, and that case, like a
   * null name, falls back to the application icon.
   */
  private static int getSmallIconIdentifier(String smallIconName) {
    Context context = OMApplication.getApplicationContext();
    String packageName = context.getPackageName();
    int smallIconIdentifier = 0;
    if (smallIconName != null) {
      smallIconIdentifier = context.getResources().getIdentifier(smallIconName, "drawable", packageName);
    }

    if (smallIconIdentifier == 0) {
      smallIconIdentifier = context.getApplicationInfo().icon;
    }

    return smallIconIdentifier;
  }

  /**
   * Runs the whole path from intent to posted notification; any failure is logged and nothing is
   * shown.
   */
  public static void parseAndDisplayNotification(Intent intent) {
    Bundle extras = intent.getExtras();

    try {
      String jsonString = getNotificationJsonString(intent);
      if (jsonString != null) {
        // The cast throws ClassCastException when the top-level JSON value is not an object, and
        // the catch below handles it.
        JSONObject notificationJson = (JSONObject) new JSONTokener(jsonString).nextValue();
        // Absent keys get the opt defaults: false for booleans, 0 for ints, and the current time
        // for "when"; the chronometer key is read as "usersChronometer".
        NotificationCompat.Builder builder = (new NotificationCompat.Builder(OMApplication.getApplicationContext())).setAutoCancel(notificationJson.optBoolean("autoCancel")).setOnlyAlertOnce(notificationJson.optBoolean("onlyAlertOnce")).setOngoing(notificationJson.optBoolean("ongoing")).setContentTitle(notificationJson.optString("contentTitle", null)).setContentText(notificationJson.optString("contentText", null)).setContentInfo(notificationJson.optString("contentInfo", null)).setTicker(notificationJson.optString("ticker", null)).setDefaults(notificationJson.optInt("defaults")).setPriority(notificationJson.optInt("priority")).setNumber(notificationJson.optInt("number")).setWhen(notificationJson.optLong("when", System.currentTimeMillis())).setUsesChronometer(notificationJson.optBoolean("usersChronometer")).setLights(notificationJson.optInt("lightArgb"), notificationJson.optInt("lightMsOn"), notificationJson.optInt("lightMsOff")).setProgress(notificationJson.optInt("maxProgress"), notificationJson.optInt("currentProgress"), notificationJson.optBoolean("isProgressIndeterminate"));
        int smallIconIdentifier = getSmallIconIdentifier(notificationJson.optString("smallIconName", null));
        Bitmap largeIcon = getLargeIconFromFileOrUrl(notificationJson.optString("largeIconPath", null));
        // The default large icon is used only when both lookups failed; otherwise the small icon
        // id and a possibly null large icon are set as found.
        if (smallIconIdentifier == 0 && largeIcon == null) {
          builder.setLargeIcon(getDefaultLargeIcon());
        } else {
          builder.setSmallIcon(smallIconIdentifier);
          builder.setLargeIcon(largeIcon);
        }

        // Like the large icon, this may download over the network on the calling thread.
        Bitmap bigPicture = getBitmapFromFileOrUrl(notificationJson.optString("bigPicture", null));
        String bigText = notificationJson.optString("bigText", null);
        JSONArray inboxLines = notificationJson.optJSONArray("inboxLines");
        NotificationCompat.Style style = null;
        // At most one style is applied, with precedence bigPicture, then bigText, then inboxLines.
        if (bigPicture != null) {
          style = (new NotificationCompat.BigPictureStyle()).bigPicture(bigPicture);
        } else if (bigText != null) {
          style = (new NotificationCompat.BigTextStyle()).bigText(bigText);
        } else if (inboxLines != null) {
          NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
          int numLines = inboxLines.length();

          for (int i = 0; i < numLines; ++i) {
            // optString turns non-string entries into their string form and returns "" for JSON
            // null.
            inboxStyle.addLine(inboxLines.optString(i));
          }

          style = inboxStyle;
        }

        if (style != null) {
          String bigContentTitle = notificationJson.optString("bigContentTitle", null);
          String summaryText = notificationJson.optString("summaryText", null);
          if (bigContentTitle != null) {
            style.setBigContentTitle(bigContentTitle);
          }

          if (summaryText != null) {
            style.setSummaryText(summaryText);
          }

          builder.setStyle(style);
        }

        // Extras cannot be null here, because a non-null jsonString requires them; the raw JSON is
        // added under "json" so the opened activity receives it with the payload.
        Bundle notificationBundle = getNotificationPayloadBundle(extras);
        notificationBundle.putString("json", jsonString);
        // A missing systemIdentifier gives a null notification tag and the action
        // "localNotification:null".
        displayNotification(builder, notificationJson.optString("systemIdentifier", null), notificationBundle);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("jalsator", "Error parsing JSON for notification", e);
    }

  }

  /**
   * Scales to the large-icon box while keeping the aspect ratio, also enlarging small images. For
   * a 64x64 box, 200x100 gives ratios 1.5625 and 3.125, so width becomes 64 and height 64*100/200
   * = 32; 32x32 gives equal ratios and becomes 64x64.
   */
  private static Bitmap resizeBitmap(Bitmap bitmap) {
    Resources resources = OMApplication.getApplicationContext().getResources();
    if (bitmap != null) {
      // getDimension returns pixels as a float, truncated here.
      int maxHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
      int maxWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
      int height = bitmap.getHeight();
      int width = bitmap.getWidth();
      float heightRatio = (float) height / (float) maxHeight;
      float widthRatio = (float) width / (float) maxWidth;
      if (heightRatio > widthRatio) {
        width = (int) ((float) (maxHeight * width) / (float) height);
        height = maxHeight;
      } else {
        height = (int) ((float) (maxWidth * height) / (float) width);
        width = maxWidth;
      }

      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    return bitmap;
  }

  /**
   * The extras layout written here is what getNotificationJsonString and
   * getNotificationPayloadBundle read back; localNotificationBundle may be null.
   */
  public static void scheduleNotification(String notificationJson, String systemIdentifier, Bundle localNotificationBundle, long fireDate) {
    Bundle alarmExtras = new Bundle();
    alarmExtras.putString(sUIApplicationNotificationJson, notificationJson);
    alarmExtras.putBundle(sUIApplicationLocalNotificationBundleName, localNotificationBundle);
    OMAlarmHelper.scheduleAlarm(LOCAL_NOTIFICATION_ACTION_PREFIX + systemIdentifier, alarmExtras, fireDate, false);
  }

  /**
   * After wrapping, the JSON is found inside the remote bundle, and the whole new extras bundle
   * serves as the payload because it has no local-notification key.
   */
  public static void wrapExtrasInRemoteNotificationBundle(Intent intent) {
    Bundle newExtras = new Bundle();
    newExtras.putBundle(sUIApplicationRemoteNotificationBundleName, intent.getExtras());
    intent.replaceExtras(newExtras);
  }
}
