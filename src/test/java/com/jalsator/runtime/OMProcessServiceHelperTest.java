/*
 * Checks OMProcessServiceHelper, which runs programs in a limited number of process service slots.
 * A start binds a slot and answers native code through nativeOnProcessCreate with the controller
 * id and either a positive pid or -1, when the slot cannot be bound or its binder is dead. A stop
 * answers through nativeOnProcessDestroy and unbinds. The last test sends each call of the
 * OMIProcessService and OMIProcessServiceCallback interfaces through a Binder that only forwards
 * transactions, so the arguments and answers must survive being written to parcels. Where the
 * answer comes back later, tests idle the main looper and call NativeRuntime.await before reading
 * it.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OMProcessServiceHelperTest {
    private Application mApplication;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
        mApplication = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startSpawnsTheProgramInAServiceSlotAndStopEndsIt() throws InterruptedException {
        // The controller id 31 and the one-byte message are what the assertions follow; the
        // message reaches nativeStart as its second argument.
        OMProcessServiceHelper.start(31L, 0, true, null, new byte[] { 7 });
        // Idling runs the bind work posted on the main looper; await then waits until the create
        // answer has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        NativeRuntime.await("nativeOnProcessCreate");

        final Object[] created = NativeRuntime.calls("nativeOnProcessCreate").get(0);
        assertEquals(31L, created[0]);
        // The pid is the second argument of the create answer and is positive on success.
        final int pid = (Integer) created[1];
        assertTrue(pid > 0);
        assertArrayEquals(new byte[] { 7 }, (byte[]) NativeRuntime.calls("nativeStart").get(0)[1]);

        OMProcessServiceHelper.stop(pid);
        assertArrayEquals(new Object[] { 31L }, NativeRuntime.calls("nativeOnProcessDestroy").get(0));
        // stop answers with only the controller id and unbinds exactly one service connection.
        assertEquals(1, shadowOf(mApplication).getUnboundServiceConnections().size());
    }

    @Test
    public void aSlotThatCannotBeBoundAnswersAtOnceAndIsFreed() {
        // Every slot is made unbindable; a slot's component name is JALSATOR_PROCESSSERVICE_ID
        // followed by its number.
        final int slots = OMProcessServiceHelper.getLimitOfProcessService();
        for (int slot = 0; slot < slots; slot++) {
            shadowOf(mApplication).declareComponentUnbindable(
                    new ComponentName(mApplication, OMProcessServiceHelper.JALSATOR_PROCESSSERVICE_ID + slot));
        }

        // One more start than there are slots: each is answered at once with -1, without idling,
        // and because failed slots are freed, even the extra start does not log "No available
        // ProcessService".
        for (int start = 0; start <= slots; start++) {
            OMProcessServiceHelper.start(40L + start, -1, false, null, null);
            assertArrayEquals(new Object[] { 40L + start, -1 }, NativeRuntime.calls("nativeOnProcessCreate").get(start));
        }
        assertTrue(ShadowLog.getLogsForTag("jalsator/ProcessService/APP").toString(), ShadowLog.getLogsForTag("jalsator/ProcessService/APP")
                .stream().noneMatch(item -> item.msg.equals("No available ProcessService")));
    }

    @Test
    public void aSpawnThatFailsIsAnsweredAndTheNextStartIsStillServed() throws InterruptedException {
        // Every transaction on this binder throws DeadObjectException, as a binder of a dead
        // process does.
        final IBinder dead = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        };
        // Binding any slot yields that dead binder.
        for (int slot = 0; slot < OMProcessServiceHelper.getLimitOfProcessService(); slot++) {
            final Intent intent = new Intent().setComponent(
                    new ComponentName(mApplication, OMProcessServiceHelper.JALSATOR_PROCESSSERVICE_ID + slot));
            shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), dead);
        }

        // Two starts in a row each get -1; the second shows that the slot freed by the first
        // failure can be used again. Clearing before each start makes get(0) that start's answer.
        for (long start = 50; start < 52; start++) {
            NativeRuntime.clear();
            OMProcessServiceHelper.start(start, 0, true, null, null);
            shadowOf(Looper.getMainLooper()).idle();
            NativeRuntime.await("nativeOnProcessCreate");
            assertArrayEquals(new Object[] { start, -1 }, NativeRuntime.calls("nativeOnProcessCreate").get(0));
        }
    }

    /** A binder of another process: the calls reach the object only through transact. */
    private static IBinder remote(final IBinder binder) {
        // A plain Binder has no local interface, so Stub.asInterface returns a proxy, and every
        // call is written to a Parcel and read back through onTransact.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void binderProtocolCarriesArgumentsAndAnswers() throws RemoteException {
        final List<Object> calls = new ArrayList<Object>();
        final OMIProcessServiceCallback.Stub callback = new OMIProcessServiceCallback.Stub() {
            @Override
            public void indirectSpawn(long rmiController, int result, boolean segfaulted, ParcelFileDescriptor[] handles, byte[] message) {
                // The handle array's length is recorded, since the unparcelled array is a new
                // object.
                calls.addAll(Arrays.asList(rmiController, result, segfaulted, handles.length, message));
            }

            @Override
            public void done() {
                calls.add("done");
            }
        };
        final OMIProcessService service = OMIProcessService.Stub.asInterface(remote(new OMIProcessService.Stub() {
            @Override
            public int spawn(OMIProcessServiceCallback audienceCallback, boolean shouldBlock, ParcelFileDescriptor[] handles, byte[] flags) {
                calls.addAll(Arrays.asList(audienceCallback, shouldBlock, handles.length, flags));
                return 1234;
            }

            @Override
            public void indirectSpawnResult(long rmiController, int pid) {
                calls.addAll(Arrays.asList(rmiController, pid));
            }

            @Override
            public boolean killable() {
                return true;
            }
        }));
        final byte[] data = { 1, 2 };

        // spawn's 1234 comes back through the reply parcel; the callback binder, unparcelled in
        // the same process, comes back as the very object that was sent.
        assertEquals(1234, service.spawn(callback, true, new ParcelFileDescriptor[0], data));
        assertSame(callback, calls.get(0));
        // The blocking flag and an empty handle array, of length 0, arrive intact.
        assertEquals(Arrays.asList(true, 0), calls.subList(1, 3));
        assertArrayEquals(data, (byte[]) calls.get(3));
        service.indirectSpawnResult(5L, 6);
        // indirectSpawnResult appends its two arguments at positions 4 and 5.
        assertEquals(Arrays.<Object>asList(5L, 6), calls.subList(4, 6));
        assertTrue(service.killable());

        final OMIProcessServiceCallback callbackProxy = OMIProcessServiceCallback.Stub.asInterface(remote(callback));
        // The proxy is a different object from the callback it reaches.
        assertNotSame(callback, callbackProxy);
        callbackProxy.indirectSpawn(7L, 8, true, new ParcelFileDescriptor[0], data);
        callbackProxy.done();
        // The callback's arguments fill positions 6 to 10, and done adds its marker at 11.
        assertEquals(Arrays.<Object>asList(7L, 8, true, 0), calls.subList(6, 10));
        assertArrayEquals(data, (byte[]) calls.get(10));
        assertEquals("done", calls.get(11));
    }
}
