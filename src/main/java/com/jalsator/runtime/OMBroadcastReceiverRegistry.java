/*
 * Routes broadcast intents to handler objects keyed by the intent's action string. A static map,
 * created on first use with a default handler for the C2DM RECEIVE action, is shared by onReceive,
 * registerInstance and unregisterInstance, and each of them touches it only while holding sSync.
 * onReceive looks up the handler under the lock and calls it after releasing the lock; an action
 * with no handler is logged and dropped.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class OMBroadcastReceiverRegistry {
  private static HashMap<String, OMBroadcastReceiverHandler> sActionHandlers;

  /**
   * Callers must hold sSync. The null check adds the default entry only once, so a later
   * registerInstance for the same action replaces it permanently.
   */
  private static void ensureDefaultHandlersPopulated() {
    if (sActionHandlers != null) {
      return;
    }
    sActionHandlers = new HashMap<String, OMBroadcastReceiverHandler>();
    sActionHandlers.put("com.google.android.c2dm.intent.RECEIVE",
                        new OMC2DMReceiveBroadcastReceiver());
  }

  public static void onReceive(BroadcastReceiver caller,
                               Context context,
                               Intent intent,
                               Object[] receivedObjects) {
    String action = intent.getAction();
    OMBroadcastReceiverHandler handler;
    synchronized (sSync) {
      ensureDefaultHandlersPopulated();
      handler = sActionHandlers.get(action);
    }
    if (handler == null) {
      Log.w("jalsator", "Ignoring BroadcastIntent " + action + ", because there is no registered Handler");
      return;
    }
    handler.onReceive(caller, context, intent);
  }

  private static Object sSync = new Object();

  public static void registerInstance(String action, OMBroadcastReceiverHandler handler) {
    synchronized (sSync) {
      ensureDefaultHandlersPopulated();
      sActionHandlers.put(action, handler);
    }
  }

  public static void unregisterInstance(String action, OMBroadcastReceiverHandler handler) {
    synchronized (sSync) {
      ensureDefaultHandlersPopulated();
      OMBroadcastReceiverHandler existing = sActionHandlers.get(action);
      // The comparison is by identity, so an old handler cannot remove a newer one for the same
      // action: after A and then B register, unregistering A leaves B in place.
      if (existing == handler) {
        sActionHandlers.remove(action);
      } else {
        Log.d("jalsator", "Tried to unregister for " + action + " with wrong handler " + handler);
      }
    }
  }
}
