/*
 * Checks OMRemoteControl under Robolectric after it is attached to native handle 131 and set
 * listening. A media-button broadcast must reach the recorded native callback. Now-playing data
 * and playback state must land in its RemoteControlClient. Stopping must give up the audio focus
 * it asked for. Results are read back from NativeRuntime's call log, from private client fields
 * and from the shadow AudioManager.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class OMRemoteControlTest {
    /**
     * Sends one play/pause key event whose down time and event time are both set to time. It then
     * idles the main looper so the receiver has run before the caller checks the native calls;
     * without the idle the broadcast would still be queued.
     */
    private static void press(int action, long time) {
        final Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the owner's own runtime
     * class, so a field declared in a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void mediaButtonsReachNativeCodeAndTheClientFollowsThePlayer() throws ReflectiveOperationException {
        AndroidHost.install();
        AndroidHost.launch();
        final OMRemoteControl remote = new OMRemoteControl();
        // 131 is the native handle; it comes back, as a long, as the first argument of each
        // recorded call checked below.
        NativeRuntime.attach(remote, 131);
        remote.startListening();
        assertTrue(remote.isListening());

        press(KeyEvent.ACTION_DOWN, 1000);
        press(KeyEvent.ACTION_UP, 1100);
        // Each call carries the handle, the key code, true for key down or false for key up, and
        // the event time. The down at 1000 and the up at 1100 are told apart by order, flag and
        // time.
        assertArrayEquals(new Object[] { 131L, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true, 1000L },
                NativeRuntime.calls("nativeOnRemoteControlEvent").get(0));
        assertArrayEquals(new Object[] { 131L, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false, 1100L },
                NativeRuntime.calls("nativeOnRemoteControlEvent").get(1));

        // Only the title and the track number 3 are checked below; the other arguments are passed
        // as given.
        remote.setNowPlaying("Song", "Album", "Artist", null, null, 3, -1, 180000, null);
        remote.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        // what the client keeps for the system's media controls
        final Object client = field(remote, "mRemoteControlClient");
        final MediaMetadata metadata = (MediaMetadata) field(client, "mMediaMetadata");
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(3, metadata.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER));
        assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, field(client, "mPlaybackState"));

        remote.stopListening();
        assertFalse(remote.isListening());
        final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // stopListening must abandon focus with the very listener object passed to the last focus
        // request, compared by identity.
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
