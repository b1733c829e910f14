/*
 * Keeps one frame callback posted to the Choreographer of the thread that runs maybeStart. The
 * callback re-posts itself from each doFrame until a stop is requested and passes each frame time
 * to native code. mIsRunning and mShouldStop are guarded by a lock shared by all instances, so
 * start and stop can be called from any thread. stop only sets a flag, and the next doFrame clears
 * both flags without re-posting or calling native code.
 */
package com.jalsator.runtime;

import android.util.Log;
import android.view.Choreographer;

/**
 * Forwards each vsync frame callback from the {@link android.view.Choreographer} to native code.
 */
public class OMChoreographerHelper {
  private boolean mIsRunning = false;
  private boolean mShouldStop = false;
  private long mNativePtr = 0;
  private long mLastFrameTimeNanos = 0;
  private static Object sSynchObject = new Object();

  private native void nativeOnVSync(long nativePtr, long frameTimeNanos);

  private Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
    @Override
    public void doFrame(long frameTimeNanos) {
      // mLastFrameTimeNanos starts at 0, so the first frame is never taken as a duplicate.
      if (mLastFrameTimeNanos != 0 && mLastFrameTimeNanos == frameTimeNanos) {
        Log.e("jalsator", "Received more than one vsync callback for frame: " + frameTimeNanos);
        return;
      }

      mLastFrameTimeNanos = frameTimeNanos;
      synchronized(sSynchObject) {
        if (mShouldStop) {
          mIsRunning = false;
          mShouldStop = false;
          return;
        }
        Choreographer choreographer = Choreographer.getInstance();
        // A Choreographer frame callback fires only once, so the callback posts itself again on
        // every frame to keep receiving vsyncs.
        choreographer.postFrameCallback(mFrameCallback);
      }

      long nativePtr = mNativePtr;
      if (nativePtr != 0) {
        nativeOnVSync(nativePtr, frameTimeNanos);
      }
    }
  };

  /**
   * Starts forwarding vsync callbacks, posting the start to the main thread.  Has no effect if
   * callbacks are already being forwarded.
   */
  public void start() {
    if (mNativePtr == 0) {
      throw new IllegalStateException("Can not start before native pointer has been set");
    }
    OMApplication.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        OMChoreographerHelper.this.maybeStart();
      }
    });

  }

  private void maybeStart() {
    synchronized(sSynchObject) {
      // Clearing mShouldStop lets a start that comes after a stop, but before the next frame,
      // cancel that stop. mIsRunning is still true at that point, so no second callback is posted.
      mShouldStop = false;
      if (!mIsRunning) {
        mIsRunning = true;
        Choreographer choreographer = Choreographer.getInstance();
        choreographer.postFrameCallback(mFrameCallback);
      }
    }
  }

  /**
   * Stops further forwarding of vsync callbacks after the next frame.
   */
  public void stop() {
    synchronized(sSynchObject) {
      if (mIsRunning) {
        mShouldStop = true;
      }
    }
  }

  public void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }
}
