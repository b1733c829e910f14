/*
 * Tests the classes that carry Android callbacks to a native peer: job loopers, vsync helpers, a
 * content observer, and listeners for the clipboard, surface textures, media players and
 * broadcasts. Each class is given a pointer through setNativePtr or NativeRuntime.attach, and the
 * recorded native calls are checked. Events on other threads or on loopers are flushed before
 * checking, by awaiting the call or idling the looper. For the choreographer, the clock is
 * advanced in frame-sized steps. The forwarders are also shown to stay silent until they have a
 * peer.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** The classes that carry Android's callbacks to a native peer. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgesTest {
    private Application mApplication;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
        // Every test here counts recorded calls from this point, so sizes and indexes start at
        // zero.
        NativeRuntime.clear();
        mApplication = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loopersRunJobsOnTheirThread() throws InterruptedException {
        // A looper built from a name runs on a thread of its own, so its job arrives
        // asynchronously.
        final OMLooper named = new OMLooper("native-jobs");
        NativeRuntime.attach(named, 141);
        named.scheduleJob(5);
        // Blocks until the job's call has been recorded by the looper thread.
        NativeRuntime.await("nativeOnExecuteJob");
        assertArrayEquals(new Object[] { 141L, 5 }, NativeRuntime.calls("nativeOnExecuteJob").get(0));
        // Asked from the test thread, which is not the looper's thread.
        assertFalse(named.isCurrentThread());
        named.quit();

        final HandlerThread thread = new HandlerThread("given");
        thread.start();
        // A looper built over a given handler; it is never attached, so its job reports pointer 0.
        final OMLooper given = new OMLooper(new Handler(thread.getLooper()));
        final AtomicBoolean onLooperThread = new AtomicBoolean();
        // Posted before the job, so when the looper is idled it runs on the looper thread and
        // records true there.
        new Handler(thread.getLooper()).post(() -> onLooperThread.set(given.isCurrentThread()));
        given.scheduleJob(6);
        shadowOf(thread.getLooper()).idle();
        assertTrue(onLooperThread.get());
        // Index 1 because the named looper's job was recorded first.
        assertArrayEquals(new Object[] { 0L, 6 }, NativeRuntime.calls("nativeOnExecuteJob").get(1));
        thread.quit();
    }

    /** Lets the clock run over frames, one frame at a time. */
    private static void runFrames(int frames) {
        for (int frame = 0; frame < frames; frame++) {
            // Each 17 ms step is about one frame at 60 frames per second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    @Test
    public void vsyncIsForwardedEachFrameUntilStopped() {
        final OMChoreographerHelper helper = new OMChoreographerHelper();
        // Starting before a native pointer is set throws IllegalStateException.
        try {
            helper.start();
            fail();
        } catch (IllegalStateException expected) {
        }
        helper.setNativePtr(151);
        // frames come as the clock moves, not as fast as they are asked for
        ShadowChoreographer.setPaused(true);
        helper.start();
        runFrames(3);
        final int frames = NativeRuntime.calls("nativeOnVSync").size();
        // At least two frames over three steps, not exactly three, because frame timing need not
        // line up with the 17 ms steps.
        assertTrue(frames >= 2);
        final Object[] first = NativeRuntime.calls("nativeOnVSync").get(0);
        assertEquals(151L, first[0]);
        // The second argument is the frame time, which rises from one frame to the next.
        assertTrue((Long) NativeRuntime.calls("nativeOnVSync").get(1)[1] > (Long) first[1]);

        helper.stop();
        runFrames(3);
        // After stop, three more frames add no calls.
        assertEquals(frames, NativeRuntime.calls("nativeOnVSync").size());
    }

    @Test
    public void twoHelpersEachGetEveryFrame() {
        final OMChoreographerHelper first = new OMChoreographerHelper();
        final OMChoreographerHelper second = new OMChoreographerHelper();
        first.setNativePtr(152);
        second.setNativePtr(153);
        ShadowChoreographer.setPaused(true);
        first.start();
        second.start();
        runFrames(3);
        first.stop();
        second.stop();

        final int[] frames = new int[2];
        for (Object[] call : NativeRuntime.calls("nativeOnVSync")) {
            // Uses the pointer as an index: 152 maps to 0 and 153 maps to 1.
            frames[(int) ((Long) call[0] - 152)]++;
        }
        assertTrue(frames[0] >= 2);
        // Both helpers, started on the same frames, see the same number of frames.
        assertEquals(frames[0], frames[1]);
    }

    @Test
    public void contentObserverRegistersOnceAndForwardsChanges() {
        final ContentResolver resolver = mApplication.getContentResolver();
        final Uri uri = Uri.parse("content://com.example.data/items");
        final OMContentObserver observer = new OMContentObserver(new Handler(Looper.getMainLooper()));
        observer.setNativePtr(161);
        observer.registerForContentResolver(resolver, uri, false, true);
        // A second registration on the same URI adds no observer. The self-notification setting of
        // the first registration, true, is still reported after the second passed false.
        observer.registerForContentResolver(resolver, uri, true, false);
        assertEquals(1, shadowOf(resolver).getContentObservers(uri).size());
        assertTrue(observer.deliverSelfNotifications());

        resolver.notifyChange(uri, null);
        // The observer's handler is on the main looper, so the change arrives only once that
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The change is forwarded with the URI and a false flag.
        assertArrayEquals(new Object[] { 161L, uri, false }, NativeRuntime.calls("nativeOnChange").get(0));
        observer.unregisterFromContentResolver(resolver);
        resolver.notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the second change adds nothing, and the count stays at one.
        assertEquals(1, NativeRuntime.calls("nativeOnChange").size());
    }

    @Test
    public void forwardersReachNativeCodeOnceTheyHaveAPeer() {
        final ClipboardManager clipboard = (ClipboardManager) mApplication.getSystemService(Context.CLIPBOARD_SERVICE);
        final OMClipboardChangedListener clipListener = new OMClipboardChangedListener();
        clipboard.addPrimaryClipChangedListener(clipListener);
        final OMSurfaceTextureListener frameListener = new OMSurfaceTextureListener(new SurfaceTexture(0));
        frameListener.startListening();
        final OMMediaPlayerListener playerListener = new OMMediaPlayerListener();
        final MediaPlayer player = new MediaPlayer();

        clipboard.setPrimaryClip(ClipData.newPlainText("label", "dropped"));
        frameListener.onFrameAvailable(null);
        playerListener.onPrepared(player);
        assertFalse(playerListener.onError(player, 1, 2));
        // Before any peer is attached, no event reaches the journal, and onError returns false.
        assertTrue(NativeRuntime.journal().isEmpty());

        // The same events sent after attaching are now forwarded, each carrying its own pointer.
        NativeRuntime.attach(clipListener, 171);
        NativeRuntime.attach(frameListener, 172);
        NativeRuntime.attach(playerListener, 173);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "copied"));
        frameListener.onFrameAvailable(null);
        playerListener.onPrepared(player);
        playerListener.onCompletion(player);
        playerListener.onError(player, 1, 2);
        assertArrayEquals(new Object[] { 171L }, NativeRuntime.calls("nativeOnPrimaryClipChanged").get(0));
        assertArrayEquals(new Object[] { 172L }, NativeRuntime.calls("nativeOnFrameAvailable").get(0));
        assertArrayEquals(new Object[] { 173L, player }, NativeRuntime.calls("nativeOnPrepared").get(0));
        assertArrayEquals(new Object[] { 173L, player }, NativeRuntime.calls("nativeOnCompletion").get(0));
        // onError passes the player and both of its integer codes through, in order.
        assertArrayEquals(new Object[] { 173L, player, 1, 2 }, NativeRuntime.calls("nativeOnError").get(0));

        final OMCustomBroadcastReceiver receiver = new OMCustomBroadcastReceiver();
        NativeRuntime.attach(receiver, 174);
        mApplication.registerReceiver(receiver, new IntentFilter("com.example.CUSTOM"));
        mApplication.sendBroadcast(new Intent("com.example.CUSTOM"));
        // Broadcasts are delivered on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(174L, NativeRuntime.calls("nativeOnReceive").get(0)[0]);
        // The intent is the third argument of the forwarded call.
        assertEquals("com.example.CUSTOM", ((Intent) NativeRuntime.calls("nativeOnReceive").get(0)[2]).getAction());
    }
}
