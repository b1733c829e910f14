/*
 * Runs one Robolectric test through JUnitCore, exiting with 1 on any failure. The test installs
 * the host, clears the log, launches OMActivity and queries the security service. It then pauses,
 * stops and destroys the activity, printing the cache markers before and after, the runtime's own
 * log lines and the native journal.
 */
package com.jalsator.runtime;

import android.app.Application;

import com.jalsator.runtime.security.SecKeyConstant;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;

/**
 * The start: launches the app's OMActivity on Robolectric, the stand-in for Android, with the
 * native engine's stand-in, and prints what the runtime logged and what reached native code.
 * Robolectric runs only under its JUnit runner, so main runs this class through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        final Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        AndroidHost.install();
        ShadowLog.clear();
        final ActivityController<OMActivity> controller = AndroidHost.launch();
        final Application application = controller.get().getApplication();
        System.out.println("== launched " + controller.get().getIntent());
        printMarkers(application);
        System.out.println("security service answers an empty query: " + OMSecServiceHelper.copyMatching(
                Collections.<String, Object>singletonMap(SecKeyConstant.kSecClass.name(), SecKeyConstant.kSecClassGenericPassword.name())));

        controller.pause().stop().destroy();
        System.out.println("== paused, stopped and destroyed");
        printMarkers(application);

        System.out.println("== runtime log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("jalsator") && !item.tag.equals(NativeRuntime.TAG)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("== native journal");
        for (String call : NativeRuntime.journal()) {
            System.out.println(call);
        }
    }

    private static void printMarkers(Application application) {
        for (String marker : new String[] { "omactive", "ominactive" }) {
            final File file = new File(application.getCacheDir(), marker);
            System.out.println(marker + (file.exists() ? " written at " + file.lastModified() : " not written"));
        }
    }
}
