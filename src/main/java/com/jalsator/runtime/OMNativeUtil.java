package com.jalsator.runtime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

/**
 * Utility functions for use while running the runtime.
 */
public class OMNativeUtil {

    private static final boolean DEBUG_PRINTOUT = false;

    private Context mContext;
    private WindowManager mWindowManager;
    private Vibrator mVibrator;
    /**
     * Vibration length in milliseconds.
     */
    private static long VIBRATION_MS = 400;
    
    /**
     * Uses the application context, so the system services outlive any single activity.
     */
    OMNativeUtil()
    {
        mContext = OMApplication.getApplicationContext();
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    }
    
    /** Interface to handle when an intent returns.
     */
    public interface IntentResultHandler {
        public void onIntentResult(int requestCode, int resultCode, Intent data);
    }
    
    /**
     * Registration is serialized on the OMNativeUtil class lock. Only the handler is passed on.
     */
    private static void registerForActivityResult(Activity activity, IntentResultHandler handler)
    {
        // Register the handler with the activity lifecycle handler so that it is called
        // with the results of programmatically-started activities.
        
        synchronized(OMNativeUtil.class) {
            OMActivityLifecycleHandler.registerForActivityResult(handler);
        }
    }
    
    /**
     * The handler is registered before the activity starts, so it is in place when the result
     * comes back.
     */
    public static void startIntentWithResultHandler(
            Activity activity,
            IntentResultHandler handler,
            Intent intent,
            int requestCode)
    {
        // Register us and the callback as an intent result handler,
        // then start the intent
        registerForActivityResult(activity, handler);
        activity.startActivityForResult(intent, requestCode);
    }
    
    public boolean isAccessibilityEnabled()
    {
        AccessibilityManager am = (AccessibilityManager) mContext
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Reports touch exploration only, not whether any accessibility service is enabled.
        return am.isTouchExplorationEnabled();
    }
    
    public boolean hasBundledRuntime()
    {
        // True when the runtime ships inside the application's own package.
        return OMApplication.getRuntimePackageName().equals(OMApplication.getApplicationPackageName());
    }
    
    /**
     * Returns null when the package is not installed.
     */
    public AssetManager getAssetManager(String packageName)
    {
        AssetManager res = null;
        try {
            Resources pmRes = mContext.getPackageManager().getResourcesForApplication(packageName);
            res = pmRes.getAssets();
        } catch (PackageManager.NameNotFoundException e) {
            // Return null
        }
        return res;
    }
    
    /**
     * Returns the package's data directory, or null when the package is not found.
     */
    public String dataPathForPackageKey(String packageKey)
    {
        String res = null;
        try {
            final PackageInfo info = mContext
                .getPackageManager()
                .getPackageInfo(packageKey, 0);
            res = info.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return res;
    }
    
    /**
     * Open the specified URL string using an Intent.
     * @param urlString the URL to open
     * @return if the URL was successfully able to be handled
     */
    public boolean openURL(String urlString) {
        // A null URL returns false without starting anything.
        if(urlString == null)
            return false;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        try {
            // Started from the current activity. An ActivityNotFoundException is turned into
            // false.
            OMActivityLifecycleHandler.getActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Return true if the url given can be handled by another activity on the
     * device.
     * @param urlString url to check if we can handle,
     *
     */
    public boolean canOpenURL(String urlString) {
        if(urlString == null)
            return false;

        Uri uri = Uri.parse(urlString);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager packageManager = mContext.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities accepting CATEGORY_DEFAULT, which is what
        // startActivity with this implicit intent would resolve.
        List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * Throw an exception that can be caught by the native exception handler.  Used
     * for debugging and testing the crash handlers.
     */
    public void throwTestException() {
        try {
            // Integer division by zero throws ArithmeticException. It is wrapped so the crash
            // handlers see an IllegalStateException with a cause.
            int result = 10 / 0;
        } catch(ArithmeticException e) {
            throw new IllegalStateException("Test exception", e);
        }
    }

    void vibrate() {
        // The vibrator service can be null on devices without one.
        if (mVibrator != null) {
            mVibrator.vibrate(VIBRATION_MS);
        }
    }


    public void setKeepScreenOn(final boolean keepScreenOn)
    {
        final Activity activity = OMActivityLifecycleHandler.getActivity();
        // View changes must run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OMCustomView customView = setupCustomView(activity);
                customView.setKeepScreenOn(keepScreenOn);
            }
        });
    }

    public OMCustomView getCustomView()
    {
        // Throws IllegalStateException when called off the main thread, since the view may be
        // created and added here.
        if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("showSoftInput must be called on the main thread");
        }

        Activity activity = OMActivityLifecycleHandler.getActivity();
        return setupCustomView(activity);
    }

    private OMCustomView setupCustomView(Activity activity) {
        // Looking the view up by tag makes setup idempotent: one view per decor view, created on
        // first use.
        OMCustomView customView = (OMCustomView)activity.getWindow().getDecorView().findViewWithTag("com.jalsator.osmetaview");
        if (customView == null) {
            customView = new OMCustomView(activity);
            customView.setTag("com.jalsator.osmetaview");

            ViewGroup parent = (ViewGroup)activity.findViewById(android.R.id.content);
            // Added to the activity's content frame.
            parent.addView(customView);
        }

        return customView;
    }

    /**
     * Send a synthesized accessibility event to the accessibility service layer of android.
     *
     * @param announcement The text to announce.
     */
    public void sendAccessibilityEvent(final String announcement)
    {
        final Activity activity = OMActivityLifecycleHandler.getActivity();
        AccessibilityManager am = (AccessibilityManager) mContext
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Returns before any UI work when no activity is available.
        if (activity == null) {
            Log.e("jalsator", "Unable to send accessibility event, activity is null!");
            return;
        }

        if (am.isEnabled()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Use the decorView as the source of the announcement.
                    View decorView = activity.getWindow().getDecorView();
                    AccessibilityManager am = (AccessibilityManager) activity
                            .getSystemService(Context.ACCESSIBILITY_SERVICE);
                    // Checked again on the UI thread, because accessibility may be switched off
                    // before the runnable runs.
                    if (am.isEnabled()) {
                        final AccessibilityEvent event = AccessibilityEvent.obtain();
                        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        event.getText().add(announcement);
                        event.setSource(decorView);

                        am.sendAccessibilityEvent(event);
                    }
                }
            });
        }
    }


    /**
     * Returns the screen resolution in pixels.
     *
     * @return A DisplayMetrics object with the width and height set according to
     *         the screen's resolution and current orientation.
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mWindowManager.getDefaultDisplay();

        // On API 17 and later, real metrics include the area taken by system decorations.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            
            display.getRealMetrics(metrics);
            
        } else {
            display.getMetrics(metrics);
            
            // Fall back to the hidden raw size getters.
            try {
                // Before API 17, the raw size comes through reflection. On failure, the
                // app-visible size from getMetrics is kept.
                metrics.widthPixels = (Integer) Display.class.getMethod(
                        "getRawWidth").invoke(display);
                metrics.heightPixels = (Integer) Display.class.getMethod(
                        "getRawHeight").invoke(display);
            } catch (Exception e) {
                Log.e("jalsator", "Unable to determine raw display size, assuming "+metrics.widthPixels+"x"+metrics.heightPixels,e);
            }
        }
        
        // Subtract the part of the screen not available to the app (e.g. the nav bar)
        // from the longer side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Point smallestSize = new Point();
            Point largestSize = new Point();
            display.getCurrentSizeRange(smallestSize, largestSize);
            
            // Example: real size 1080x1920, smallest (1080,1017), largest (1794,1731).
            // widthDif=126, heightDif=63, and 1920-1731-63=126, so the subtraction is 126 and
            // height becomes 1794.
            int bigger = Math.max(metrics.heightPixels, metrics.widthPixels);
            int smaller = Math.min(metrics.heightPixels, metrics.widthPixels);
            int widthDif = bigger - largestSize.x;
            if (widthDif > 0) {
                int heightDif = smaller - smallestSize.y;
                int navBarSize = Math.max(widthDif, bigger - largestSize.y - heightDif);
                // The subtraction is applied to whichever side is currently longer, so it follows
                // orientation.
                if (metrics.heightPixels > metrics.widthPixels) {
                    metrics.heightPixels -= navBarSize;
                } else {
                    metrics.widthPixels -= navBarSize;
                }
            }
        }

        Log.d("jalsator", "final metrics = "+metrics);
        return metrics;
    }
    
    /**
     * Returns the default display's Surface rotation constant.
     */
    int getRotation() {
        return mWindowManager.getDefaultDisplay().getRotation();
    }
}
