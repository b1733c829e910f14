/*
 * Forwards MediaPlayer prepared, completion and error callbacks to the native runtime, each one
 * only while the native handle is nonzero.
 */
package com.jalsator.runtime;

import android.media.MediaPlayer;

public class OMMediaPlayerListener implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    // Set by the native code.
    @SuppressWarnings("unused")
    private long mNativePtr = 0;

    @SuppressWarnings("unused")
    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnPrepared(long nativePtr, MediaPlayer mp);
    private native void nativeOnCompletion(long nativePtr, MediaPlayer mp);
    private native boolean nativeOnError(long nativePtr, MediaPlayer mp, int what, int extra);

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mNativePtr != 0) {
            nativeOnPrepared(mNativePtr, mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mNativePtr != 0) {
            nativeOnCompletion(mNativePtr, mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mNativePtr != 0) {
            // The native result decides whether the error counts as handled.
            return nativeOnError(mNativePtr, mp, what, extra);
        }
        // With no native handle the error is reported as unhandled; by MediaPlayer's contract, a
        // false return makes the player then call its completion listener.
        return false;
    }

}
