/*
 * Tests OMActivity's lifecycle as driven through Robolectric's activity controller. It checks the
 * native libraries loaded on create and the intents passed to native code on resume, with a true
 * flag for the launch intent and false for a later one. It also checks the marker files written on
 * resume and pause, the single surface view kept across pauses and recreation, and the forwarding
 * of memory trimming and layout. Finally it checks that drawing is held back until a surface
 * exists, while the surface's changes and destruction reach native code.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OMActivityTest {
    @Before
    public void setUp() {
        // Only installs the host; each test launches or builds its own activity.
        AndroidHost.install();
    }

    @Test
    public void launchLoadsTheRuntimeAndHandsOverIntents() {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Created and started but not resumed, so the checks before resume see the state of
        // loading alone.
        final ActivityController<OMActivity> controller = Robolectric.buildActivity(OMActivity.class, launch).create().start();
        final File cache = controller.get().getCacheDir();
        // Removes any leftover marker so that its presence after resume shows it was written by
        // that resume.
        new File(cache, "omactive").delete();

        final List<Object[]> loads = NativeRuntime.calls("faultyLoad");
        // Exactly two libraries load, in this order, with the library name as each call's third
        // argument.
        assertEquals(2, loads.size());
        assertEquals("libSystem_jalsator.so", loads.get(0)[2]);
        assertEquals("libRuntime_jalsator.so", loads.get(1)[2]);
        assertTrue(NativeRuntime.calls("_handleIntent").isEmpty());

        controller.resume();
        assertEquals(launch, NativeRuntime.calls("_handleIntent").get(0)[0]);
        // The launch intent is handed over on the first resume with the flag true; the intent from
        // newIntent later gets false.
        assertEquals(true, NativeRuntime.calls("_handleIntent").get(0)[1]);
        assertTrue(new File(cache, "omactive").exists());
        assertFalse(new File(cache, "ominactive").exists());
        controller.pause();
        // Resume creates the "omactive" marker and pause creates "ominactive".
        assertTrue(new File(cache, "ominactive").exists());

        final Intent next = new Intent("com.example.NEXT");
        controller.newIntent(next).resume();
        assertEquals(next, NativeRuntime.calls("_handleIntent").get(1)[0]);
        assertEquals(false, NativeRuntime.calls("_handleIntent").get(1)[1]);
    }

    @Test
    public void aRecreatedActivityGetsOneFreshSurfaceViewThatLastsOverPauses() {
        // A first activity runs its whole lifecycle through destroy before a second is launched.
        AndroidHost.launch().pause().stop().destroy();
        final ActivityController<OMActivity> again = AndroidHost.launch();
        final ViewGroup content = again.get().findViewById(android.R.id.content);
        final View surfaceView = content.getChildAt(0);
        assertTrue(surfaceView instanceof OMSurfaceView);

        again.pause().resume();
        // Pausing and resuming keeps the same view as the content's first child; no new one is
        // added.
        assertSame(surfaceView, content.getChildAt(0));
    }

    @Test
    public void trimMemoryAndLayoutReachNativeCode() {
        final OMActivity activity = AndroidHost.launch().get();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // The trim level is forwarded as the call's only argument.
        assertArrayEquals(new Object[] { ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW }, NativeRuntime.calls("nativeOnTrimMemory").get(0));

        final Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The layout call carries the window's visible display frame as left, top, right and
        // bottom.
        assertArrayEquals(new Object[] { frame.left, frame.top, frame.right, frame.bottom },
                NativeRuntime.calls("nativeOnGlobalLayout").get(0));
    }

    @Test
    public void backPressAndLowMemoryAreKnownEvents() {
        final OMActivity activity = AndroidHost.launch().get();
        activity.onBackPressed();
        activity.onLowMemory();
        // These events have handlers if none of them logged the unknown-handler message under the
        // "jalsator" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalsator")) {
            assertFalse(item.msg, item.msg.startsWith("Unknown activity event handler"));
        }
    }

    @Test
    public void drawingWaitsForTheSurfaceThatIsHandedToNativeCode() {
        final OMActivity activity = AndroidHost.launch().get();
        final ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        OMApplication.takeSurface();
        final OMSurfaceView view = (OMSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // With no surface yet, pre-draw returns true, which cancels drawing.
        assertTrue("drawing is cancelled", observer.dispatchOnPreDraw());

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The fake holder does not fire its callbacks, so each registered callback is told of
            // the new surface by hand.
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
        // Once the surface has been created and sized, drawing goes ahead, and the surface and its
        // size reach native code.
        assertFalse(observer.dispatchOnPreDraw());
        assertArrayEquals(new Object[] { holder.getSurface(), 640, 480 }, NativeRuntime.calls("nativeOnSurfaceChanged").get(0));

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // After the surface is destroyed drawing is cancelled again, and exactly one destroy call
        // has been recorded.
        assertTrue(observer.dispatchOnPreDraw());
        assertEquals(1, NativeRuntime.calls("nativeOnSurfaceDestroyed").size());
    }
}
