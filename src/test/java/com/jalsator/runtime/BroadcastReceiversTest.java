/*
 * Robolectric tests of the runtime's broadcast handling. Each test sends broadcasts, idles the
 * main looper, then checks the native calls that NativeRuntime.calls lists. One test shows a push
 * intent is dropped until shared preferences mark the app registered. After that, the push posts a
 * notification and hands a remoteNotification intent to native code. The other test shows a native
 * handler gets its action only after it is attached, and only until that same instance
 * unregisters.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiversTest {
    private static final String ACTION = "com.example.SOMETHING";

    private Application mApplication;

    @Before
    public void setUp() {
        AndroidHost.install();
        mApplication = RuntimeEnvironment.getApplication();
    }

    private void broadcast(Intent intent) {
        mApplication.sendBroadcast(intent);
        // Delivery runs on the main looper, so it is idled to let receivers run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushNotificationIsShownAndHandedOverOnceRegistered() {
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("com.jalsator.runtime.notificationJson", "{\"systemIdentifier\":\"push\",\"contentTitle\":\"News\"}");
        broadcast(push);
        // Before registration the push reaches no native handler.
        assertTrue(NativeRuntime.calls("_handleIntent").isEmpty());

        // commit writes the flag synchronously, before the second broadcast.
        mApplication.getSharedPreferences(mApplication.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("sharedprefs_is_registered", true).commit();
        broadcast(push);
        final NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by tag push, the JSON's systemIdentifier, and id 0.
        final Notification notification = shadowOf(manager).getNotification("push", 0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("remoteNotification", ((Intent) NativeRuntime.calls("_handleIntent").get(0)[0]).getAction());
    }

    @Test
    public void nativeHandlerGetsItsActionUntilItUnregisters() {
        final OMBroadcastReceiver receiver = new OMBroadcastReceiver();
        mApplication.registerReceiver(receiver, new IntentFilter(ACTION));
        final OMNativeBroadcastReceiver handler = new OMNativeBroadcastReceiver();
        handler.registerInstance(ACTION);
        final Intent intent = new Intent(ACTION);

        broadcast(intent);
        assertTrue(NativeRuntime.calls("nativeOnReceive").isEmpty());
        // Attaching gives the handler pointer 21, which appears as the call's first argument.
        NativeRuntime.attach(handler, 21);
        broadcast(intent);
        final Object[] call = NativeRuntime.calls("nativeOnReceive").get(0);
        assertEquals(21L, call[0]);
        assertEquals(receiver, call[1]);
        assertEquals(ACTION, ((Intent) call[3]).getAction());

        // Another instance unregistering leaves this handler in place, so the next broadcast still
        // reaches native code and the count becomes 2.
        new OMNativeBroadcastReceiver().unregisterInstance(ACTION);
        broadcast(intent);
        assertEquals(2, NativeRuntime.calls("nativeOnReceive").size());
        // Once the handler itself unregisters, broadcasts stop reaching native code.
        handler.unregisterInstance(ACTION);
        broadcast(intent);
        assertEquals(2, NativeRuntime.calls("nativeOnReceive").size());
    }
}
