package com.jalsator.runtime;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Implementation for OMIntentService, loaded and called by reflection.
 */
public class OMIntentServiceHandler {

    /**
     * Handle an incoming intent, presumably one destined for the OMIntentService.
     * 
     * <p>The 'ignored' parameter is unused; it is part of the signature that is
     * looked up by reflection.</p>
     * 
     * @param service the IntentService that owns us
     * @param intent the Intent to handle
     * @param ignored ignored parameter
     */
    public static void onHandleIntent(IntentService service, Intent intent, Object[] ignored)
    {
        // Intents without an action are ignored silently.
        String action = intent.getAction();
        if(action == null) {
            return;
        } else if(action.startsWith("localNotification:")) {
            // Initializes the application runtime with this service as context before the
            // notification helper runs.
            OMApplication.init(service, service.getClass().getClassLoader());
            OMNotificationHelper.parseAndDisplayNotification(intent);
        } else {
            Log.w("jalsator", "OMIntentServiceHandler cannot handle intent with action "+action);
        }
    }

}
