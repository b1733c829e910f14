/*
 * Bridges the camera2 API to native code. It opens one camera by id, creates a capture session on
 * the given surfaces, and issues single or repeating capture requests, passing every device,
 * session and capture callback to a native method along with mNativePtr. Calls follow the camera2
 * lifecycle: open first, then createCaptureSession once onOpened has stored the device, then
 * capture or stopRepeating only after setRepeatingRequest has stored the session. Each step
 * catches any exception and only logs it, so a call made out of order is logged instead of thrown.
 */
package com.jalsator.runtime;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;
import android.view.Surface;

import java.util.List;

public class OMCamera2Helper {
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraSession;
    /**
     * This value is handed back to each native callback. It stays 0 until setNativePtr, and each
     * callback forwards whatever value is current when it fires.
     */
    private long mNativePtr;
    private String mCameraId;

    public OMCamera2Helper(String cameraId, CameraManager cameraManager) {
      mNativePtr = 0;
      mCameraId = cameraId;
      mCameraManager = cameraManager;
    }

    public void setNativePtr(long nativePtr) {
      mNativePtr = nativePtr;
    }

    private native void nativeOnCameraOpened(long nativePtr, CameraDevice camera);

    private native void nativeOnCameraClosed(long nativePtr, CameraDevice camera);
    private native void nativeOnCameraDisconnected(long nativePtr, CameraDevice camera);
    private native void nativeOnCameraError(long nativePtr, CameraDevice camera, int error);

    private native void nativeOnCaptureSessionActive(long nativePtr, CameraCaptureSession session);
    private native void nativeOnCaptureSessionClosed(long nativePtr, CameraCaptureSession session);
    private native void nativeOnCaptureSessionConfigureFailed(long nativePtr, CameraCaptureSession session);
    private native void nativeOnCaptureSessionConfigured(long nativePtr, CameraCaptureSession session);
    private native void nativeOnCaptureSessionReady(long nativePtr, CameraCaptureSession session);

    private native void nativeOnCaptureCompleted(long nativePtr, CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result);
    private native void nativeOnCaptureFailed(long nativePtr, CameraCaptureSession session, CaptureRequest request, CaptureFailure failure);
    private native void nativeOnCaptureProgressed(long nativePtr, CameraCaptureSession session, CaptureRequest request, CaptureResult result);
    private native void nativeOnCaptureSequenceAborted(long nativePtr, CameraCaptureSession session, int sequenceId);
    private native void nativeOnCaptureSequenceCompleted(long nativePtr, CameraCaptureSession session, int sequenceId, long frameNumber);
    private native void nativeOnCaptureStarted(long nativePtr, CameraCaptureSession session, CaptureRequest request, long timestamp);

    /**
     * onOpened stores the device that createCaptureSession needs. onDisconnected and onError clear
     * it, while onClosed leaves the field as it is.
     */
    private final CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {
      @Override
      public void onClosed(CameraDevice camera) {
        nativeOnCameraClosed(mNativePtr, camera);
      }

      @Override
      public void onDisconnected(CameraDevice camera) {
        // Clearing the field makes a later createCaptureSession end in a logged exception rather
        // than use the lost device.
        mCameraDevice = null;
        nativeOnCameraDisconnected(mNativePtr, camera);
      }

      @Override
      public void onError(CameraDevice camera, int error) {
        mCameraDevice = null;
        nativeOnCameraError(mNativePtr, camera, error);
      }

      @Override
      public void onOpened(CameraDevice camera) {
        mCameraDevice = camera;
        nativeOnCameraOpened(mNativePtr, camera);
      }
    };

    /**
     * The same callback object is passed by both capture and setRepeatingRequest, so native code
     * gets results for single and repeating requests through the same methods.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
      @Override
      public void onCaptureCompleted(CameraCaptureSession session,
                                     CaptureRequest request, TotalCaptureResult result) {
        nativeOnCaptureCompleted(mNativePtr, session, request, result);
      }

      @Override
      public void onCaptureFailed(CameraCaptureSession session,
                                  CaptureRequest request,
                                  CaptureFailure failure) {
        nativeOnCaptureFailed(mNativePtr, session, request, failure);
      }

      @Override
      public void onCaptureProgressed(CameraCaptureSession session,
                                      CaptureRequest request,
                                      CaptureResult partialResult) {
        nativeOnCaptureProgressed(mNativePtr, session, request, partialResult);
      }

      @Override
      public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        nativeOnCaptureSequenceAborted(mNativePtr, session, sequenceId);
      }

      @Override
      public void onCaptureSequenceCompleted(CameraCaptureSession session,
                                             int sequenceId,
                                             long frameNumber) {
        nativeOnCaptureSequenceCompleted(mNativePtr, session, sequenceId, frameNumber);
      }

      // Only the timestamp reaches native code; frameNumber is not forwarded.
      @Override
      public void onCaptureStarted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   long timestamp,
                                   long frameNumber) {

        nativeOnCaptureStarted(mNativePtr, session, request, timestamp);
      }
    };

    /**
     * This callback is passed to createCaptureSession. Native code first sees the new session in
     * onConfigured, while this class keeps the session only once setRepeatingRequest is called
     * with it.
     */
    private final CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {
      @Override
      public void onActive(CameraCaptureSession session) {
        nativeOnCaptureSessionActive(mNativePtr, session);
      }

      @Override
      public void onClosed(CameraCaptureSession session) {
        nativeOnCaptureSessionClosed(mNativePtr, session);
      }

      @Override
      public void onConfigureFailed(CameraCaptureSession session) {
        nativeOnCaptureSessionConfigureFailed(mNativePtr, session);
      }

      @Override
      public void onConfigured(CameraCaptureSession session) {
        nativeOnCaptureSessionConfigured(mNativePtr, session);
      }

      @Override
      public void onReady(CameraCaptureSession session) {
        nativeOnCaptureSessionReady(mNativePtr, session);
      }
    };

    /**
     * The session is stored before the request is started, so capture and stopRepeating target it
     * even if the repeating request fails to start.
     */
    private void setRepeatingRequest(CaptureRequest request, CameraCaptureSession session) {
        mCameraSession = session;
        try {
          // A null handler delivers capture callbacks on the calling thread's Looper. On a thread
          // without a Looper the call throws, and the exception is logged.
          session.setRepeatingRequest(request, mCaptureCallback, null);
        } catch(Exception e) {
          Log.e("jalsator", "Exception while setRepeatingRequest: " + e);
        }
    }

    public void capture(CaptureRequest request) {
      Log.d("jalsator", "Received request in capture: " + request);
      try {
        // This needs a session stored by setRepeatingRequest; if there is none, the resulting
        // exception is caught and logged.
        mCameraSession.capture(request, mCaptureCallback, null);
      } catch(Exception e) {
        Log.e("jalsator", "Exception while capture: " + e);
      }
    }

    public void createCaptureSession(List<Surface> targets) {
          try {
          // This needs the device stored by onOpened. The created session arrives through
          // mSessionStateCallback.
          mCameraDevice.createCaptureSession(targets, mSessionStateCallback, null);
        } catch (Exception e) {
          Log.e("jalsator", "Exception while setRepeatingRequest: " + e);
        }
    }

    public void open() {
      try {
        // Opening is asynchronous and succeeds only when onOpened fires, so the device is not
        // usable when this returns. Failures such as a missing camera permission are only logged.
        mCameraManager.openCamera(mCameraId, mDeviceStateCallback, null);
      } catch (Exception e) {
        Log.e("jalsator", "Exception while opening the camera: " + e);
      }
    }

    public void stopRepeating() {
      try {
        // stopRepeating runs before close. If it throws, close is skipped and the field keeps the
        // session.
        mCameraSession.stopRepeating();
        mCameraSession.close();
        mCameraSession = null;
      } catch(Exception e) {
        Log.e("jalsator", "Exception while stopRepeating: " + e);
      }
    }
}
