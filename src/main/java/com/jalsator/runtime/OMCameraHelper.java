/*
 * Wraps a legacy android.hardware.Camera for native code. The constructor builds callbacks that
 * forward JPEG pictures, autofocus results, autofocus motion and preview frames to native methods
 * along with mNativePtr, and takePicture and autoFocus start those operations. Preview frames use
 * two reusable buffers that are queued with the camera while the preview callback is enabled and
 * handed back after each frame. The static setFrameRate picks a preview fps range for a Parameters
 * object.
 */
package com.jalsator.runtime;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class OMCameraHelper {
  private final Camera.PictureCallback mJpegPictureTaken;
  private final Camera.ShutterCallback mShutterShuttered;
  private final Camera.AutoFocusCallback mAutoFocusCallback;
  private final Camera.PreviewCallback mPreviewCallback;

  private final Camera mCamera;
  /**
   * Forwarded unchanged to every native callback; it is 0 until setNativePtr is called.
   */
  private long mNativePtr = 0;

  private boolean mPreviewCallbackEnabled;
  private byte[] mPreviewBuffer1;
  private byte[] mPreviewBuffer2;

  private native void nativeOnPictureTaken(long nativePtr, byte[] jpegData);
  private native void nativeOnAutoFocused(long nativePtr, boolean success);
  private native void nativeOnAutoFocusMoved(long nativePtr, boolean moving);
  private native void nativeOnPreviewCallback(long nativePtr, ByteBuffer frame, long timeMs);

  public OMCameraHelper(Camera camera, boolean continuousAutoFocusEnabled) {
    mCamera = camera;

    mJpegPictureTaken = new Camera.PictureCallback() {
      @Override
      public void onPictureTaken(byte[] data, Camera camera) {
        Log.i("jalsator", "Jpeg picture taken.");
        nativeOnPictureTaken(mNativePtr, data);
      }
    };

    mShutterShuttered = new Camera.ShutterCallback() {
      @Override
      public void onShutter() {
        Log.d("jalsator", "Shutter shuttered.");
      }
    };

    mAutoFocusCallback = new Camera.AutoFocusCallback() {
      @Override
      public void onAutoFocus(boolean success, Camera camera) {
        Log.d("jalsator", success ? "Autofocus successful" : "Autofocus couldn't get a lock and gave up");
        nativeOnAutoFocused(mNativePtr, success);
      }
    };

    // ByteBuffer.wrap shares the array, and the array goes back to the camera right after the
    // native call, so a later frame may overwrite it. Native code must not keep the wrapped buffer
    // beyond the call.
    mPreviewCallback = new Camera.PreviewCallback() {
      @Override
      public void onPreviewFrame(byte[] data, Camera camera) {
        long timeMs = SystemClock.uptimeMillis();
        if (mPreviewCallbackEnabled) {
          nativeOnPreviewCallback(mNativePtr, ByteBuffer.wrap(data), timeMs);
        }
        // Only the two current buffers are requeued. A foreign array, or any frame that arrives
        // while the callback is disabled, is not handed back.
        if (mPreviewCallbackEnabled && (data == mPreviewBuffer1 || data == mPreviewBuffer2)) {
          camera.addCallbackBuffer(data);
        }
      }
    };

    // The move callback is registered only when continuous autofocus was requested and the
    // platform is Jelly Bean or newer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      if (continuousAutoFocusEnabled) {
        new AutoFocusMoveCallbackImpl().setupAutoFocusMoveCallback(mCamera);
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  protected class AutoFocusMoveCallbackImpl {
    void setupAutoFocusMoveCallback(Camera camera) {
      camera.setAutoFocusMoveCallback(
          new Camera.AutoFocusMoveCallback() {
              @Override
                public void onAutoFocusMoving(boolean moving, Camera camera) {
                  nativeOnAutoFocusMoved(mNativePtr, moving);
                }
          });
    }
  }

  /**
   * Fps values from getSupportedPreviewFpsRange are scaled by 1000, so 30000 means 30 fps.
   */
  private static final int IDEAL_FRAMERATE = 30000;

  private static int compare(int a, int b) {
    return a < b ? -1 : (a > b ? 1 : 0);
  }

  /**
   * The score is min + |max - 30000|, which favours a low minimum with a maximum near 30 fps. For
   * example, [7000,30000] scores 7000 and beats [15000,30000] at 15000 and [30000,30000] at 30000.
   */
  private static int[] getIdealFramerateForPhoto(List<int[]> list) {
    return Collections.min(list, new Comparator<int[]>() {
        @Override
        public int compare(int[] a, int[] b) {
          int distanceA =
              a[0] + Math.abs(a[1] - OMCameraHelper.IDEAL_FRAMERATE);
          int distanceB =
              b[0] + Math.abs(b[1] - OMCameraHelper.IDEAL_FRAMERATE);
          return OMCameraHelper.compare(distanceA, distanceB);
        }
      });
  }

  /**
   * The score is |min - 30000| + |max - 30000|. For example, [30000,30000] scores 0 and beats both
   * [24000,24000] at 12000 and [15000,30000] at 15000.
   */
  private static int[] getIdealFramerateForVideo(List<int[]> list) {
    return Collections.min(list, new Comparator<int[]>() {
        @Override
        public int compare(int[] a, int[] b) {
          int distanceA =
              Math.abs(a[0] - OMCameraHelper.IDEAL_FRAMERATE) +
              Math.abs(a[1] - OMCameraHelper.IDEAL_FRAMERATE);
          int distanceB =
              Math.abs(b[0] - OMCameraHelper.IDEAL_FRAMERATE) +
              Math.abs(b[1] - OMCameraHelper.IDEAL_FRAMERATE);
          return OMCameraHelper.compare(distanceA, distanceB);
        }
      });
  }

  public static void setFrameRate(Camera.Parameters params, boolean forVideo) {
    List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
    // A null or empty list leaves params unchanged.
    if (fpsRanges == null || fpsRanges.size() <= 0) {
      return;
    }

    // Video prefers a range whose bounds are both closest to 30fps; photo prefers a low minimum
    // with a maximum closest to 30fps.
    int[] frameRange = null;
    if (forVideo) {
      frameRange = getIdealFramerateForVideo(fpsRanges);
    } else {
      frameRange = getIdealFramerateForPhoto(fpsRanges);
    }
    params.setPreviewFpsRange(frameRange[0], frameRange[1]);
  }

  public void takePicture() {
    // The raw and postview callbacks are null, so only the shutter log and the JPEG data reach
    // this class.
    mCamera.takePicture(mShutterShuttered, null, null, mJpegPictureTaken);
  }

  public void autoFocus() {
    mCamera.autoFocus(mAutoFocusCallback);
  }

  public void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }

  public void disablePreviewCallback() {
    if (!mPreviewCallbackEnabled) {
      return;
    }
    mPreviewCallbackEnabled = false;
    mCamera.setPreviewCallbackWithBuffer(null);

    mPreviewBuffer1 = null;
    mPreviewBuffer2 = null;
  }

  /**
   * The size is fixed while the callback is enabled, so a repeat call with a different size
   * throws. Buffers are allocated and queued only when none exist, which happens on the first call
   * or after disablePreviewCallback cleared them.
   */
  public void enablePreviewCallback(int bufferSize) {
    if (mPreviewCallbackEnabled) {
      if (mPreviewBuffer1.length != bufferSize || mPreviewBuffer2.length != bufferSize) {
        throw new IllegalStateException("Can't change bufferSize while running");
      }
      return;
    }
    mPreviewCallbackEnabled = true;

    if (mPreviewBuffer1 == null) {
      mPreviewBuffer1 = new byte[bufferSize];
      mPreviewBuffer2 = new byte[bufferSize];
      mCamera.addCallbackBuffer(mPreviewBuffer1);
      mCamera.addCallbackBuffer(mPreviewBuffer2);
    }
    mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
  }
}
