/*
 * Links Android media-button and remote control client APIs to a native listener. Each constructed
 * instance replaces the static primaryRemoteControl, and the broadcast receiver forwards
 * media-button key downs and ups to that instance, which passes them to native code with its
 * stored pointer. startListening requests audio focus and registers the receiver and a
 * RemoteControlClient; stopListening undoes this. setNowPlaying and setPlaybackState update that
 * client and are ignored with a warning while it is absent. A non-null mRemoteControlClient is the
 * listening state that every method checks.
 */
package com.jalsator.runtime;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Bindings to the Android remote control API.
 */
public class OMRemoteControl {
    /**
     * The instance that receives the remote control events.
     */
    public static OMRemoteControl primaryRemoteControl;

    /**
     * Created by the system for each media-button broadcast; events before any instance exists are
     * dropped with a warning, and other actions are ignored.
     */
    public static class RemoteControlEventReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (primaryRemoteControl == null) {
                Log.w("jalsator", "Warning: Remote control singleton not set, but we got an event");
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                // ACTION_DOWN is forwarded as pressed true, ACTION_UP as false, both with the
                // event's time; other actions are only logged.
                KeyEvent ev = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                switch (ev.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                    primaryRemoteControl.onRemoteControlEvent(ev.getKeyCode(),
                                                                true,
                                                                ev.getEventTime());
                    break;

                    case KeyEvent.ACTION_UP:
                    primaryRemoteControl.onRemoteControlEvent(ev.getKeyCode(),
                                                                false,
                                                                ev.getEventTime());
                    break;

                    default:
                    Log.w("jalsator", "Unknown key event in RemoteControlEventReceiver");
                }
            }
        }
    }

    /**
     * 0 until setNativePtr runs; every forwarded event passes it as it stands.
     */
    private long mNativePtr = 0;
    private RemoteControlClient mRemoteControlClient;
    private ComponentName mEventReceiverName;
    private AudioManager.OnAudioFocusChangeListener mFocusListener;

    /**
     * Constructor.
     */
    public OMRemoteControl() {
        // A second construction only warns; the newest instance becomes primary and receives all
        // later events.
        if (primaryRemoteControl != null) {
            Log.w("jalsator", "Warning: OMRemoteControl constructor is being called multiple times");
        }

        Context c = OMApplication.getApplicationContext();
        // Names the receiver above; used both to register it and as the explicit target of the
        // media-button PendingIntent.
        mEventReceiverName = new ComponentName(c, RemoteControlEventReceiver.class.getName());
        primaryRemoteControl = this;
    }

    private void setNativePtr(long val) {
        mNativePtr = val;
    }

    public boolean isListening() {
        return mRemoteControlClient != null;
    }

    /**
     * Set the intent handler to receive the device's input.
     */
    public void startListening() {
        Log.i("jalsator", "Start listening: " + mEventReceiverName);

        if (primaryRemoteControl == null) {
            Log.w("jalsator", "WARNING: Primary Remote control not set, ignoring startListening().");
            return;
        }

        // A second start is ignored, so only one focus request and one client are outstanding.
        if (mRemoteControlClient != null) {
            Log.w("jalsator", "WARNING: Already started listening, ignoring");
            return;
        }

        Context c = OMApplication.getApplicationContext();
        AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);

        // The listener is kept so that stopListening can abandon the focus again.
        mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.w("jalsator", "WARNING: Audio focus has changed: " + focusChange);
            }
        };
        // A refused focus request is only logged; registration goes ahead anyway.
        int result = audioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                                                    AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.w("jalsator", "WARNING: Audio focus request unsuccessful");
        }

        // The receiver is registered first, then a client whose PendingIntent targets the same
        // component, so button presses reach RemoteControlEventReceiver.
        audioManager.registerMediaButtonEventReceiver(mEventReceiverName);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mEventReceiverName);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(c, 0, mediaButtonIntent, 0);
        mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        audioManager.registerRemoteControlClient(mRemoteControlClient);

        // The client starts in the playing state, and the flags advertise which transport keys it
        // handles.
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_REWIND         |
                                                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY           |
                                                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE     |
                                                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE          |
                                                        RemoteControlClient.FLAG_KEY_MEDIA_STOP           |
                                                        RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD   |
                                                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS       |
                                                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
    }

    /**
     * Stop listening.
     */
    public void stopListening() {
        Log.i("jalsator", "Stop listening");

        Context c = OMApplication.getApplicationContext();
        AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);

        // abandonAudioFocus needs the same listener object that was used in the request; clearing
        // the client makes isListening false and allows startListening again.
        if (mRemoteControlClient != null) {
            audioManager.unregisterRemoteControlClient(mRemoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(mEventReceiverName);
            audioManager.abandonAudioFocus(mFocusListener);
            mRemoteControlClient = null;
        } else {
            Log.w("jalsator", "Start not called, ignoring stop call");
        }
    }

    /**
     * Forwards a remote control key event to the native listener.
     * @param nativePtr the native listener
     * @param keyCode key code of the event
     * @param pressed whether the key went down
     * @param timestamp event time
     */
    private native void nativeOnRemoteControlEvent(long nativePtr, int keyCode, boolean pressed, long timestamp);

    public void onRemoteControlEvent(int keyCode, boolean pressed, long timestamp) {
        // Runs on whatever thread the receiver delivered on.
        nativeOnRemoteControlEvent(mNativePtr, keyCode, pressed, timestamp);
    }

    /**
     * Null objects and -1 numbers mean leave the field out; since editMetadata(true) clears
     * earlier data, omitted fields become absent rather than stale, e.g. trackNumber 3 with
     * discNumber -1 stores only the track number.
     */
    public void setNowPlaying(String title, String album, String artist, String composer, String genre, long trackNumber, long discNumber, long duration, Bitmap albumArt) {
        if (mRemoteControlClient == null) {
            Log.w("jalsator", "Unable to set now playing status, client unavailable, skipping");
            return;
        }

        RemoteControlClient.MetadataEditor metaEditor = mRemoteControlClient.editMetadata(true); //removes previous data

        if (title != null) {
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }

        if (album != null) {
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        }

        if (artist != null) {
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        }

        if (composer != null) {
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_COMPOSER, composer);
        }

        if (genre != null) {
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        }

        if (trackNumber != -1) {
            metaEditor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, trackNumber);
        }

        if (discNumber != -1) {
            metaEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, discNumber);
        }

        if (duration != -1) {
            metaEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        }
        
        if (albumArt != null) {
            metaEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
        }
        
        metaEditor.apply();
    }

    /**
     * Ignored while not listening; startListening already sets the playing state.
     */
    public void setPlaybackState(int state) {
        if (mRemoteControlClient == null) {
            Log.w("jalsator", "Have not started listening to remote control events, ignoring setting playback state");
            return;
        }
        mRemoteControlClient.setPlaybackState(state);
    }
}
