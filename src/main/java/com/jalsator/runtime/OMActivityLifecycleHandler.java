/*
 * Receives the lifecycle events that OMActivity forwards by name and dispatches each one through a
 * static table to the method that handles it; events that need no work map to a shared no-op. All
 * state is static and lasts for the process: the current activity, a pending intent handed to the
 * application before the next resume, a resumed flag, and one pending activity-result handler
 * guarded by a lock. preOnCreate loads the application the first time and otherwise marks the
 * launch as a reload, which onResume answers by installing a fresh surface view. Start, resume,
 * pause and stop also touch marker files in the cache directory.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity lifecycle handler. Be wary that methods in this class are called from an
 * activity through a separate class loader, so classes referenced may not be the same
 * ones as referenced by the application.
 */
public class OMActivityLifecycleHandler {
    /**
     * True between onResume and onPause; read through hasActivityResumed.
     */
    private static boolean sResumed = false;
    
    /**
     * Set in preOnCreate and cleared in onDestroy, so getActivity returns null outside that span.
     */
    private static Activity sActivity = null;
    private static Intent sCachedIntent;
    /**
     * Lock and condition for sResultHandler: registerForActivityResult waits on it while a handler
     * is pending, and onActivityResult clears the handler and wakes the waiters.
     */
    private static Object sSynchObject = new Object();
    private static OMNativeUtil.IntentResultHandler sResultHandler;
    /**
     * Read in onCreate; only the exact environment value "1" enables it, and it gates every
     * ViewServer call.
     */
    private static boolean sHierarchyViewerEnabled;
    
    /**
     * True from a preOnCreate that found the application already loaded until the onResume that
     * consumes it.
     */
    private static boolean isReloading;
    
    /**
     * Keys are the exact event strings OMActivity sends; a name missing from the map is only
     * logged.
     */
    private static Map<String, LifecycleEventHandler> sHandlerMap;
    
    private interface LifecycleEventHandler {
        void onLifecycleEvent(Activity act, Object[] objs);
    }
    
    /** Maps each lifecycle event name to its handler. **/
    static {
        sHandlerMap = new HashMap<String, LifecycleEventHandler>();
        
        LifecycleEventHandler noop = new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {}
        };
        
        sHandlerMap.put("preOnCreate", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                // Arguments arrive as OMActivity passed them, in the same order; ints come boxed,
                // hence the Integer casts in the handlers below.
                OMActivityLifecycleHandler.preOnCreate(act, (Intent)objs[0]);
            }
        });
        sHandlerMap.put("onCreate", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onCreate(act);
            }
        });
        sHandlerMap.put("preOnPostCreate", noop);
        sHandlerMap.put("onPostCreate", noop);
        sHandlerMap.put("preOnDestroy", noop);
        sHandlerMap.put("onDestroy", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onDestroy(act);
            }
        });
        sHandlerMap.put("preOnResume", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.preOnResume(act);
            }
        });
        sHandlerMap.put("onResume", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onResume(act);
            }
        });
        sHandlerMap.put("preOnPostResume", noop);
        sHandlerMap.put("onPostResume", noop);
        sHandlerMap.put("preOnPause", noop);
        sHandlerMap.put("onPause", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onPause(act);
            }
        });
        sHandlerMap.put("preOnGlobalLayout", noop);
        sHandlerMap.put("onGlobalLayout", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onGlobalLayout(act);
            }
        });
        sHandlerMap.put("preOnTrimMemory", noop);
        sHandlerMap.put("onTrimMemory", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onTrimMemory(act, (Integer)objs[0]);
            }
        });
        sHandlerMap.put("preOnRestart", noop);
        sHandlerMap.put("onRestart", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onRestart(act);
            }
        });
        sHandlerMap.put("preOnStart", noop);
        sHandlerMap.put("onStart", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onStart(act);
            }
        });
        sHandlerMap.put("preOnStop", noop);
        sHandlerMap.put("onStop", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onStop(act);
            }
        });
        sHandlerMap.put("preOnActivityResult", noop);
        sHandlerMap.put("onActivityResult", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onActivityResult(act, (Integer)objs[0], (Integer)objs[1], (Intent)objs[2]);
            }
        });
        sHandlerMap.put("preOnNewIntent", noop);
        sHandlerMap.put("onNewIntent", new LifecycleEventHandler() {
            public void onLifecycleEvent(Activity act, Object[] objs) {
                OMActivityLifecycleHandler.onNewIntent(act, (Intent)objs[0]);
            }
        });
        sHandlerMap.put("preOnRestoreInstanceState", noop);
        sHandlerMap.put("onRestoreInstanceState", noop);
        sHandlerMap.put("preOnSaveInstanceState", noop);
        sHandlerMap.put("onSaveInstanceState", noop);
        sHandlerMap.put("preOnBackPressed", noop);
        sHandlerMap.put("onBackPressed", noop);
        sHandlerMap.put("preOnLowMemory", noop);
        sHandlerMap.put("onLowMemory", noop);
        
        isReloading = false;
    }
    
    private OMActivityLifecycleHandler() {
    }
    
    public static Activity getActivity() {
        return sActivity;
    }
    
    public static boolean hasActivityResumed() {
        return sResumed;
    }
    
    /** Lifecycle **/
    private static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        OMNativeUtil.IntentResultHandler handler = null;
        
        // Takes and clears the handler under the lock, then wakes any caller blocked in
        // registerForActivityResult so the next handler can register; the handler itself runs
        // outside the lock.
        synchronized (sSynchObject) {
            handler = sResultHandler;
            sResultHandler = null;
            sSynchObject.notifyAll();
        }
        
        // Each result consumes the registered handler, so one registration receives one result.
        if (handler != null) {
            handler.onIntentResult(requestCode, resultCode, data);
        } else {
            Log.d("jalsator", "Receive activity result, but no handler registered!");
        }
    }
    
    private static void onCreate(Activity activity) {
        sHierarchyViewerEnabled = "1".equals(System.getenv("JALSATOR_HIERARCHY_VIEWER"));
        
        if (sHierarchyViewerEnabled)
            ViewServer.get(activity).addWindow(activity);
        
        // This runs after NativeActivity's own onCreate, so passing null undoes the surface
        // ownership that onCreate took.
        activity.getWindow().takeSurface(null);
        // Returning false from onPreDraw cancels that frame, so the window draws nothing until
        // OMSurfaceView reports a valid surface.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                return OMSurfaceView.getIsValidSurface();
            }
        });
        
        OMProcessServiceHelper.testOnNeed();
    }
    
    private static void onDestroy(Activity activity) {
        if (sHierarchyViewerEnabled) {
            ViewServer.get(activity).removeWindow(activity);
        }
        sActivity = null;
    }
    
    private static void onGlobalLayout(Activity activity) {
        Rect rect = new Rect();

        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        OMLifecycleEvents.onGlobalLayout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /** Forward event **/
    public static Object onLifecycleEvent(Activity activity, String event, Object[] objs) {
        // Always returns null; exceptions thrown by a handler reach OMActivity.invoke, which logs
        // them.
        LifecycleEventHandler handler = sHandlerMap.get(event);
        
        if (handler == null) {
            Log.e("jalsator", "Unknown activity event handler " + event);
        } else {
            handler.onLifecycleEvent(activity, objs);
        }
        
        return null;
    }
    
    private static void onNewIntent(Activity activity, Intent intent) {
        // keep the most recent intent; it is handled before the next resume
        sCachedIntent = intent;
    }
    
    private static void onPause(Activity activity) {
        sResumed = false;
        // The marker files record, by their modification times, when the activity last became
        // active or inactive: start and resume touch one, pause and stop the other.
        touchFileInCacheDir("ominactive", activity);
    }
    
    private static void onRestart(Activity activity) {

    }
    
    private static void onResume(Activity activity) {
        sResumed = true;
        touchFileInCacheDir("omactive", activity);
        
        // On a relaunch the application is already loaded, so only a fresh surface view is
        // attached instead of loading it again, once, at the first resume.
        if (isReloading) {
            // Application was already loaded: reset the content view with a new surface view.
            activity.getWindow().setContentView(new OMSurfaceView(activity));
            // Cleared so that later resumes of the same instance keep the view just installed.
            isReloading = false;
        }
    }
    
    private static void onStart(Activity activity) {
        touchFileInCacheDir("omactive", activity);
    }
    
    private static void onStop(Activity activity) {
        touchFileInCacheDir("ominactive", activity);
    }
    
    private static void onTrimMemory(Activity act, Integer level) {
        OMLifecycleEvents.onTrimMemory(level);
    }
    
    /** Extra handling of Application layer code  **/
    private static void preOnCreate(Activity act, Intent intent) {
        // The launch intent is stored so preOnResume can hand it to the application before the
        // first resume.
        sActivity = act;
        sCachedIntent = intent;
        
        // Only the first creation in the process loads the application, using this activity's
        // class loader; a later creation just sets isReloading.
        if (!OMApplication.isApplicationLoaded()) {
            OMApplication.loadApplication(act, act.getClass().getClassLoader(), intent);
            isReloading = false;
        } else {
            isReloading = true;
        }
    }
    
    private static void preOnResume(Activity activity) {
        // Each intent is delivered once; clearing it keeps a plain resume from sending it again.
        if (sCachedIntent != null) {
            OMApplication.handleIntent(sCachedIntent);
            sCachedIntent = null;
        }
        
        if (sHierarchyViewerEnabled)
            ViewServer.get(activity).setFocusedWindow(activity);
    }
    
    /** Misc code **/
    public static void registerForActivityResult(OMNativeUtil.IntentResultHandler handler) {
        // Blocks until any earlier handler has received its result, so at most one handler is
        // pending; only onActivityResult ends the wait, so a caller must not block the thread that
        // delivers results while another handler is pending.
        synchronized (sSynchObject) {
            while (sResultHandler != null) {
                try {
                    sSynchObject.wait();
                } catch (Exception e) {
                }
            }

            sResultHandler = handler;
        }
    }

    private static void touchFileInCacheDir(String name, Activity activity) {
        File file;
        
        try {
            // createNewFile leaves an existing file as it is, so setLastModified is what stamps
            // the current time on every call.
            file = new File(activity.getCacheDir(), name);
            file.createNewFile();
            file.setLastModified(System.currentTimeMillis());
        } catch (IOException exception) {
            Log.e("jalsator", "IOException", exception);
        }
    }
}
