package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OMActivityTest {
    @Before
    public void setUp() {
        AndroidHost.install();
    }

    @Test
    public void launchLoadsTheRuntimeAndHandsOverIntents() {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ActivityController<OMActivity> controller = Robolectric.buildActivity(OMActivity.class, launch).create().start();
        final File cache = controller.get().getCacheDir();
        new File(cache, "omactive").delete();

        final List<Object[]> loads = NativeRuntime.calls("faultyLoad");
        assertEquals(2, loads.size());
        assertEquals("libSystem_jalsator.so", loads.get(0)[2]);
        assertEquals("libRuntime_jalsator.so", loads.get(1)[2]);
        assertTrue(NativeRuntime.calls("_handleIntent").isEmpty());

        controller.resume();
        assertEquals(launch, NativeRuntime.calls("_handleIntent").get(0)[0]);
        assertEquals(true, NativeRuntime.calls("_handleIntent").get(0)[1]);
        assertTrue(new File(cache, "omactive").exists());
        assertFalse(new File(cache, "ominactive").exists());
        controller.pause();
        assertTrue(new File(cache, "ominactive").exists());

        final Intent next = new Intent("com.example.NEXT");
        controller.newIntent(next).resume();
        assertEquals(next, NativeRuntime.calls("_handleIntent").get(1)[0]);
        assertEquals(false, NativeRuntime.calls("_handleIntent").get(1)[1]);
    }
}
