/*
 * Checks how the runtime finds its code and dispatches events. OMClassLoader resolves classes and
 * the runtime path, OMRuntimeInvoker calls a named handler class, and OMRuntimeHandler routes
 * events to bound lambdas. Unhandled events show up as logged Unknown event handler messages,
 * counted by errors().
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** OMClassLoader, OMRuntimeInvoker and OMRuntimeHandler: how the runtime reaches its own classes. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeLinkingTest {
    /**
     * Counts jalsator-tagged log entries starting with Unknown event handler. Robolectric keeps
     * the log per test, so the count grows across calls within one test.
     */
    private static int errors() {
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalsator")) {
            errors += item.msg.startsWith("Unknown event handler") ? 1 : 0;
        }
        return errors;
    }

    @Test
    public void classLoaderFindsTheBundledRuntime() {
        final Application application = RuntimeEnvironment.getApplication();
        final OMClassLoader loader = new OMClassLoader(application);

        assertSame(application, loader.getOMContext());
        assertEquals(application.getPackageName(), loader.getRuntimePackageName());
        // Slash-separated names resolve to the loaded class itself; an unknown name gives null
        // instead of throwing.
        assertSame(OMApplication.class, loader.forName("com/jalsator/runtime/OMApplication"));
        assertNull(loader.forName("com.jalsator.runtime.Missing"));
    }

    /** The runtime path that a fresh process finds, with an updated runtime package signed so. */
    private static String runtimePathWithUpdateSignedBy(Signature[] signatures) throws ReflectiveOperationException {
        final Application application = RuntimeEnvironment.getApplication();
        final PackageInfo runtime = new PackageInfo();
        runtime.packageName = OMClassLoader.JALSATOR_RUNTIME_ID;
        runtime.versionCode = 2;
        runtime.signatures = signatures;
        runtime.applicationInfo = new ApplicationInfo();
        runtime.applicationInfo.packageName = runtime.packageName;
        // The runtime package's data directory lies in the cache, and its updates folder for the
        // package is created so there is an update to find.
        runtime.applicationInfo.dataDir = new File(application.getCacheDir(), "runtime").getPath();
        new File(runtime.applicationInfo.dataDir, "updates/" + runtime.packageName).mkdirs();
        shadowOf(application.getPackageManager()).installPackage(runtime);
        // Re-running the static initializer makes OMClassLoader set up its statics with this
        // package installed. The finally block runs it again after the path is read, even if
        // reading throws.
        RobolectricInternals.performStaticInitialization(OMClassLoader.class);
        try {
            return new OMClassLoader(application).getRuntimePath();
        } finally {
            RobolectricInternals.performStaticInitialization(OMClassLoader.class);
        }
    }

    @Test
    public void updatesComeOnlyFromARuntimeSignedLikeTheApp() throws Exception {
        AndroidHost.install();
        final Application application = RuntimeEnvironment.getApplication();
        final Signature[] own = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        // With the app's own signatures, the path is the update folder under the runtime's data
        // directory; another certificate gives null.
        assertEquals(new File(application.getCacheDir(), "runtime/updates/" + OMClassLoader.JALSATOR_RUNTIME_ID).getPath(),
                runtimePathWithUpdateSignedBy(own));
        assertNull(runtimePathWithUpdateSignedBy(new Signature[] { new Signature("another certificate".getBytes()) }));
    }

    @Test
    public void invokerCallsTheHandlersEventsAndAnswersNullForOthers() {
        // Built from the handler's class name, the application and a created but not started
        // OMProcessService0.
        final OMRuntimeInvoker invoker = new OMRuntimeInvoker("com.jalsator.runtime.OMProcessServiceHandler",
                RuntimeEnvironment.getApplication(), Robolectric.buildService(OMProcessService0.class).get());

        assertEquals(Service.START_NOT_STICKY, invoker.invoke("onStartCommand", new Intent(), 1, 0));
        assertEquals(Boolean.FALSE, invoker.invoke("onUnbind", new Intent()));
        // An event the handler lacks answers null and logs one error.
        assertNull(invoker.invoke("onSomethingElse"));
        assertEquals(1, errors());
    }

    @Test
    public void handlerRoutesBoundIdleAndUnboundEvents() {
        final OMRuntimeHandler handler = new OMRuntimeHandler() {
            {
                bindHandler("bound", (source, args) -> source + ":" + args[0]);
                bindIdleHandler("idle");
                bindHandler("unbound", (source, args) -> "never");
                unbindHandler("unbound");
            }
        };

        assertEquals("src:1", handler.onEvent("src", "bound", new Object[] { 1 }));
        // An idle handler answers null yet logs no error, unlike the unbound event below.
        assertNull(handler.onEvent("src", "idle", null));
        assertEquals(0, errors());
        assertNull(handler.onEvent("src", "unbound", null));
        assertEquals(1, errors());
    }
}
