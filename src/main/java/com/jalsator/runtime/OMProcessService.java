/*
 * Forwards each service lifecycle callback by name to a handler through OMRuntimeInvoker and casts
 * the handler's result to the callback's return type. The invoker is static, so it is created
 * once, by the first onCreate in the process, and shared by every instance and subclass. Every
 * other callback relies on onCreate having run first. onCreate also logs a timing breakdown of its
 * steps.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;

public class OMProcessService extends Service {
    private static String TAG = "jalsator/ProcessService";

    /**
     * Null until the first onCreate; it keeps the context and service instance from that first
     * creation.
     */
    private static OMRuntimeInvoker sInvoker;
    private static boolean sInitialized = false;
    private static final String sHandlerClassName = "com.jalsator.runtime.OMProcessServiceHandler";

    public OMProcessService() {}

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Start ProcessService with onBind");
        // Whatever the handler returns is cast to IBinder, and null is passed through as is.
        return (IBinder) sInvoker.invoke("onBind", new Object[] {intent});
    }

    @Override
    public void onCreate() {
        Date d = new Date();
        Log.d("jalsator", String.format("[%tF %tT.%tL] [startup profiling] ProcessService onCreate", d, d, d));
        long t1 = System.currentTimeMillis();
        if (!sInitialized) {
            sInvoker = new OMRuntimeInvoker(sHandlerClassName, getApplicationContext(), this);
            sInitialized = true;
        }
        long t2 = System.currentTimeMillis();
        // The handler gets a hook before super.onCreate and another after it; onDestroy follows
        // the same pattern.
        sInvoker.invoke("preOnCreate");
        long t3 = System.currentTimeMillis();
        super.onCreate();
        long t4 = System.currentTimeMillis();
        sInvoker.invoke("onCreate");
        long t5 = System.currentTimeMillis();
        d = new Date();
        // All durations are in milliseconds; for example, t1=0, t2=2, t3=5, t4=6 and t5=20 log
        // total 20 (2, 3, 1, 14).
        Log.d("jalsator", String.format("[%tF %tT.%tL] [startup profiling] ProcessService onCreate total time: %dms (init: %dms, preOnCreate: %dms, super.onCreate: %dms, onCreate: %d)", d, d, d, t5-t1, t2-t1, t3-t2,t4-t3, t5-t4));
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        sInvoker.invoke("preOnDestroy");
        super.onDestroy();
        sInvoker.invoke("onDestroy");
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        sInvoker.invoke("onLowMemory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start ProcessService with onStartCommand");
        // Unboxes the handler's result, which throws if the handler returns null.
        return (Integer) sInvoker.invoke("onStartCommand", new Object[] {intent, flags, startId});
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");
        // The level is boxed into an Integer for the reflective call.
        sInvoker.invoke("onTrimMemory", new Object[] {level});
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Unbind ProcessService with onUnbind");
        // Unboxing throws NullPointerException if the handler returns null.
        return ((Boolean) sInvoker.invoke("onUnbind", new Object[] {intent})).booleanValue();
    }

}
