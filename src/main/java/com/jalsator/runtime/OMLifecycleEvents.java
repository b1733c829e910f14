package com.jalsator.runtime;

/**
 * Class for passing along calls such as OnGlobalLayout and OnTrimMemory to
 * the native runtime.
 */
public class OMLifecycleEvents {
    /**
     * Static native entry points, so no native pointer is needed.
     */
    private static native void nativeOnGlobalLayout(int left, int top, int right, int bottom);
    private static native void nativeOnTrimMemory(int level);

    /**
     * Forwards values unchanged to the native runtime.
     */
    public static void onGlobalLayout(int left, int top, int right, int bottom)
    {
        nativeOnGlobalLayout(left, top, right, bottom);
    }

    public static void onTrimMemory(int level)
    {
        nativeOnTrimMemory(level);
    }
}
