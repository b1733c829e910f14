package com.jalsator.runtime;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * <p>Simple proxy class, used as the IntentService subclass referred to by the android manifest.
 * Loads the actual implementation from the runtime.</p>
 */
public class OMIntentService extends IntentService {

    /** name of the class to load */
    private static final String sHandlerClassName = "com.jalsator.runtime.OMIntentServiceHandler";

    /**
     * The IntentService name is used for its worker thread.
     */
    public OMIntentService()
    {
        super("jalsator Intent Service");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The handler class is loaded through OMClassLoader for each intent rather than linked
        // directly.
        OMClassLoader loader = new OMClassLoader(this);
        Class<?> handlerClass = loader.forName(sHandlerClassName);
        Method onHandleIntent;

        try {
            // This signature must match OMIntentServiceHandler.onHandleIntent exactly, including
            // the Object[] parameter.
            onHandleIntent = handlerClass.getMethod("onHandleIntent", IntentService.class, Intent.class, Object[].class);
        } catch (NoSuchMethodException e) {
            Log.e("jalsator", "Couldn't find onHandleIntent(IntentService, Intent, Object[]) in "+handlerClass);
            return;
        }

        try {
            // The receiver is null because the method is static. The Object[] argument is passed
            // as null.
            onHandleIntent.invoke(null, this, intent, null);
        } catch (Exception e) {
            // Failures are only logged, and the intent is dropped.
            Log.e("jalsator", "Couldn't call onHandleIntent(IntentService, Intent, Object[])", e);
        }
    }

}
