package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** OMClassLoader, OMRuntimeInvoker and OMRuntimeHandler: how the runtime reaches its own classes. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeLinkingTest {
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
        assertSame(OMApplication.class, loader.forName("com/jalsator/runtime/OMApplication"));
        assertNull(loader.forName("com.jalsator.runtime.Missing"));
    }

    @Test
    public void invokerCallsTheHandlersEventsAndAnswersNullForOthers() {
        final OMRuntimeInvoker invoker = new OMRuntimeInvoker("com.jalsator.runtime.OMProcessServiceHandler",
                RuntimeEnvironment.getApplication(), Robolectric.buildService(OMProcessService0.class).get());

        assertEquals(Service.START_NOT_STICKY, invoker.invoke("onStartCommand", new Intent(), 1, 0));
        assertEquals(Boolean.FALSE, invoker.invoke("onUnbind", new Intent()));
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
        assertNull(handler.onEvent("src", "idle", null));
        assertEquals(0, errors());
        assertNull(handler.onEvent("src", "unbound", null));
        assertEquals(1, errors());
    }
}
