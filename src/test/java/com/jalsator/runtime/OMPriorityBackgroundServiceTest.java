/*
 * Drives OMPriorityBackgroundService through create, a start command with a null intent, low
 * memory and destroy. It checks that the start returns START_NOT_STICKY and that no log line under
 * the jalsator tag begins with "Couldn't" or "Unhandled" after these events.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OMPriorityBackgroundServiceTest {
    @Test
    public void lifecycleEventsReachTheHandlerAndTheServiceIsNotSticky() {
        final ServiceController<OMPriorityBackgroundService> controller = Robolectric.buildService(OMPriorityBackgroundService.class).create();

        // A null intent with start id 1 must still be answered as not sticky.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1));
        controller.get().onLowMemory();
        controller.destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalsator")) {
            // The log message is used as the assertion text, so a failure shows the offending
            // line.
            assertTrue(item.msg, !item.msg.startsWith("Couldn't") && !item.msg.startsWith("Unhandled"));
        }
    }
}
