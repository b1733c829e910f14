package com.jalsator.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import com.jalsator.runtime.security.SecService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * Stand-in for what Android's system does for the app and Robolectric does not: the installer's
 * part (native library folder, signing certificate, the name of the app's uid), a fresh process
 * for each start (its id, and the runtime's static state set anew), and the services that the
 * runtime binds.
 */
public final class AndroidHost {
    /** The host's signing certificate for the app. */
    private static final Signature SIGNATURE = new Signature("jalsator host certificate".getBytes());

    /** Classes whose static state belongs to the app's process, set afresh for each start. */
    private static final Class<?>[] PROCESS_STATE = {
        OMApplication.class, OMActivityLifecycleHandler.class, OMSecServiceHelper.class, OMSurfaceView.class,
    };

    private AndroidHost() {
    }

    /** Installs the app as the system would and starts its process; call before the app runs. */
    public static void install() {
        final Application application = RuntimeEnvironment.getApplication();
        final String packageName = application.getPackageName();
        final ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        final PackageInfo info = packageManager.getInternalMutablePackageInfo(packageName);
        info.applicationInfo.nativeLibraryDir = System.getProperty("jalsator.nativeLibraryDir");
        info.signatures = new Signature[] { SIGNATURE };
        packageManager.setNameForUid(Process.myUid(), packageName);
        // Every start in one JVM gets the JVM's own pid, whereas Android gives each new process a
        // pid of its own.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());

        try {
            // Only these classes get fresh static state here, whereas every class starts afresh in
            // a real new process.
            for (Class<?> processState : PROCESS_STATE) {
                RobolectricInternals.performStaticInitialization(processState);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        NativeRuntime.clear();

        serve(SecService.class);
        serve(OMPriorityBackgroundService.class);
        for (int slot = 0; slot < info.applicationInfo.metaData.getInt("com.jalsator.runtime.NUM_PROCESS_SERVICES"); slot++) {
            try {
                serve(Class.forName(OMProcessServiceHelper.JALSATOR_PROCESSSERVICE_ID + slot).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Launches OMActivity as the launcher does: create, start, resume and a layout pass. */
    public static ActivityController<OMActivity> launch() {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        final ActivityController<OMActivity> controller = Robolectric.buildActivity(OMActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Creates the service and hands its binder to whoever binds it. */
    public static <T extends Service> T serve(Class<T> serviceClass) {
        final Application application = RuntimeEnvironment.getApplication();
        final T service = Robolectric.buildService(serviceClass).create().get();
        final Intent intent = new Intent(application, serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }
}
