/*
 * Hosts a native activity whose lifecycle callbacks are all relayed, by reflection, to a handler
 * class loaded through a separate class loader. The first onCreate in the process builds an
 * OMClassLoader, loads the handler class by its name and looks up its static onLifecycleEvent
 * method. These are kept in static fields and reused by every later instance. Each overridden
 * callback sends a "pre" event, calls the platform's implementation, then sends the plain event,
 * so the handler can act both before and after the platform's work.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * Base activity class for applications using the runtime.
 * This class forwards all lifecycle events to the runtime's lifecycle handler.
 */
public class OMActivity extends NativeActivity {
    /**
     * Binary name of the handler class; it is only ever resolved through OMClassLoader, so the
     * class used is the one that loader supplies.
     */
    protected static final String JALSATOR_LIFECYCLE_HANDLER_ID = "com.jalsator.runtime.OMActivityLifecycleHandler";
    
    private static OMClassLoader sOMClassLoader;
    private static Class sActivityLifecycleHandlerClass;
    /**
     * Static onLifecycleEvent(Activity, String, Object[]) of the loaded handler class; it stays
     * null if setup failed.
     */
    private static Method sActivityLifecycleHandlerOnLifecycleEvent;
    /**
     * Set after the first setup attempt, even a failed one, so setup runs once per process and
     * later instances only reuse the static fields.
     */
    private static boolean sInitialized = false;
    
    /** Forward the call to OMActivityLifecycleHandler. **/
    private Object invoke(String method, Object... objs) {
        Object result = null;
        
        try {
            // The handler method is static, so the receiver is null; the arguments are this
            // activity, the event name and the varargs array passed whole as the Object[]
            // parameter. If setup failed this field is null, and the resulting exception is caught
            // and logged below, as are exceptions thrown inside the handler, so no lifecycle
            // callback throws from here.
            result = sActivityLifecycleHandlerOnLifecycleEvent.invoke(null, this, method, objs);
        } catch (Exception e) {
            Log.e("jalsator", "Couldn't call " + method, e);
        }
                
        // Null whenever the call fails; the shown handler also returns null, so callers ignore the
        // value.
        return result;
    }
    
    /** Lifecycle. **/
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        invoke("preOnActivityResult", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        invoke("onActivityResult", requestCode, resultCode, data);
    }
    
    public void onBackPressed() {
        invoke("preOnBackPressed");
        super.onBackPressed();
        invoke("onBackPressed");
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        Date date1, date2;
        long startTime, afterInitTime, afterPreOnCreateTime, afterOnCreateTime, afterSuperOnCreateTime;
        
        date1 = new Date();
        Log.d("jalsator", String.format("[%tF %tT.%tL] [startup profiling] OMActivity onCreate", date1, date1, date1));
        
        startTime = System.currentTimeMillis();
        // Runs only for the first instance in the process; later instances go straight to
        // forwarding.
        if (!sInitialized) {
            try {
                sOMClassLoader = new OMClassLoader(getApplicationContext());
                
                sActivityLifecycleHandlerClass = sOMClassLoader.forName(JALSATOR_LIFECYCLE_HANDLER_ID);
                sActivityLifecycleHandlerOnLifecycleEvent = sActivityLifecycleHandlerClass.getMethod("onLifecycleEvent", Activity.class, String.class, Object[].class); 
            } catch(Exception e) {
                Log.e("jalsator", "Couldn't setup link to " + JALSATOR_LIFECYCLE_HANDLER_ID, e);
            }

            sInitialized = true;
        }
        afterInitTime = System.currentTimeMillis();
        
        // preOnCreate gets the launch intent and runs before super.onCreate, so the handler can
        // set up the application before the native activity starts.
        invoke("preOnCreate", getIntent());
        afterPreOnCreateTime = System.currentTimeMillis();
        
        super.onCreate(savedInstanceState);
        afterSuperOnCreateTime = System.currentTimeMillis();
        
        invoke("onCreate");
        afterOnCreateTime = System.currentTimeMillis();
        
        date2 = new Date();
        // The four phases are measured between consecutive timestamps, so they add up exactly to
        // the total: e.g. init 40 ms, preOnCreate 200 ms, super.onCreate 10 ms and onCreate 5 ms
        // log a total of 255 ms.
        Log.d("jalsator", String.format("[%tF %tT.%tL] [startup profiling] OMActivity onCreate total time: %dms (init: %dms, preOnCreate: %dms, super.onCreate: %dms, onCreate: %d)",
                date2, date2, date2,
                afterOnCreateTime - startTime,
                afterInitTime - startTime,
                afterPreOnCreateTime - afterInitTime,
                afterSuperOnCreateTime - afterPreOnCreateTime,
                afterOnCreateTime - afterSuperOnCreateTime ));
    }

    public void onDestroy() {
        invoke("preOnDestroy");
        super.onDestroy();
        invoke("onDestroy");
    }
    
    public void onGlobalLayout() {
        invoke("preOnGlobalLayout");
        super.onGlobalLayout();
        invoke("onGlobalLayout");
    }
    
    public void onLowMemory() {
        invoke("preOnLowMemory");
        super.onLowMemory();
        invoke("onLowMemory");
    }
    
    protected void onNewIntent(Intent intent) {
        invoke("preOnNewIntent", intent);
        super.onNewIntent(intent);
        invoke("onNewIntent", intent);
    }
    
    public void onPause() {
        invoke("preOnPause");
        super.onPause();
        invoke("onPause");
    }
    
    protected void onPostCreate(Bundle savedInstanceState) {
        invoke("preOnPostCreate");
        super.onPostCreate(savedInstanceState);
        // Only the post event carries the saved-state bundle; the pre event is sent with no
        // arguments.
        invoke("onPostCreate", savedInstanceState);
    }
    
    protected void onPostResume() {
        invoke("preOnPostResume");
        super.onPostResume();
        invoke("onPostResume");
    }
    
    protected void onRestart() {
        invoke("preOnRestart");
        super.onRestart();
        invoke("onRestart");
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        invoke("preOnRestoreInstanceState", savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
        invoke("onRestoreInstanceState", savedInstanceState);
    }
    
    public void onResume() {
        invoke("preOnResume");
        super.onResume();
        invoke("onResume");
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        invoke("preOnSaveInstanceState", outState);
        super.onSaveInstanceState(outState);
        invoke("onSaveInstanceState", outState);
    }
    
    public void onStart() {
        invoke("preOnStart");
        super.onStart();
        invoke("onStart");
    }
    
    public void onStop() {
        invoke("preOnStop");
        super.onStop();
        invoke("onStop");
    }
    
    public void onTrimMemory(int level) {
        invoke("preOnTrimMemory");
        super.onTrimMemory(level);
        // The level travels only with the post event, which is the one the handler unpacks.
        invoke("onTrimMemory", level);
    }
};
