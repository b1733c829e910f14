package com.jalsator.runtime;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for android.app.NativeActivity's start, which Robolectric cannot run: it loads the
 * engine's native code. onCreate runs Activity's own and registers the activity for the decor
 * view's global layout, as NativeActivity does; the content rectangle that NativeActivity then
 * hands to the engine is the engine's business, so onGlobalLayout does nothing here.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike NativeActivity's onCreate, this takes neither the window's surface nor its input
        // queue, and loads no native code.
        reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
        realNativeActivity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(realNativeActivity);
    }

    @Implementation
    protected void onGlobalLayout() {
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
