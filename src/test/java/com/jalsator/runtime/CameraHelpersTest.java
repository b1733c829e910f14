/*
 * Tests that the camera helpers pass camera events on to native code, for both the old
 * android.hardware.Camera API and camera2. Each check reads the calls that NativeRuntime has
 * recorded under a native method's name; the first argument is the pointer given to setNativePtr.
 * Robolectric does not fire some of these callbacks on its own. The tests reach them through
 * private fields or methods by reflection, or through a shadow session that completes each capture
 * as soon as it is asked for.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collections;

/** OMCameraHelper over android.hardware.Camera, OMCamera2Helper over camera2. */
@RunWith(RobolectricTestRunner.class)
public class CameraHelpersTest {
    /**
     * Runs before every test, so each one starts with the host installed and an activity launched.
     */
    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
    }

    @Test
    public void pictureFocusAndPreviewFramesReachNativeCode() throws ReflectiveOperationException {
        final Camera camera = Camera.open();
        final ShadowCamera shadowCamera = shadowOf(camera);
        final OMCameraHelper helper = new OMCameraHelper(camera, false);
        // The pointer is passed as an int, but the recorded calls carry it boxed as a Long, so the
        // assertions compare against 111L.
        helper.setNativePtr(111);

        helper.takePicture();
        // the camera hands the JPEG to the callback that takePicture gave it
        final Field jpegCallback = Camera.class.getDeclaredField("mJpegCallback");
        // The field is private to Camera, so it must be made accessible before the callback that
        // takePicture stored there can be read and fired.
        jpegCallback.setAccessible(true);
        ((Camera.PictureCallback) jpegCallback.get(camera)).onPictureTaken(new byte[] { (byte) 0xff, (byte) 0xd8 }, camera);
        // assertArrayEquals compares nested arrays by content, so the two-byte picture matches
        // even though it is a different array instance.
        assertArrayEquals(new Object[] { 111L, new byte[] { (byte) 0xff, (byte) 0xd8 } }, NativeRuntime.calls("nativeOnPictureTaken").get(0));

        helper.autoFocus();
        // The shadow fires the callback that autoFocus registered, with success set to true.
        shadowCamera.invokeAutoFocusCallback(true, camera);
        assertArrayEquals(new Object[] { 111L, true }, NativeRuntime.calls("nativeOnAutoFocused").get(0));

        // Asks for preview frames with buffers of 8 bytes; the first buffer the helper adds is
        // checked for that length.
        helper.enablePreviewCallback(8);
        final byte[] buffer = shadowCamera.getAddedCallbackBuffers().get(0);
        assertEquals(8, buffer.length);
        shadowCamera.invokePreviewCallback(buffer);
        final Object[] frame = NativeRuntime.calls("nativeOnPreviewCallback").get(0);
        // assertSame proves that the ByteBuffer handed to native code wraps the very array the
        // frame was delivered in, not a copy of it.
        assertSame(buffer, ((ByteBuffer) frame[1]).array());
        // The count of added buffers goes from one to three across the single delivered frame.
        assertEquals(3, shadowCamera.getAddedCallbackBuffers().size());
    }

    @Test
    public void frameRateIsTheIdealRangeForPhotoOrVideo() {
        final Camera.Parameters parameters = Camera.open().getParameters();
        // Sets the raw list of supported preview ranges as (min,max) pairs in thousandths of a
        // frame per second, which is where getSupportedPreviewFpsRange reads them from.
        parameters.set("preview-fps-range-values", "(30000,30000),(5000,30000),(15000,15000)");
        final int[] range = new int[2];

        // With false the helper picks (5000,30000), the range that ends at the top rate and has
        // the lowest minimum. With true it picks the fixed (30000,30000). The (15000,15000) entry
        // is never chosen.
        OMCameraHelper.setFrameRate(parameters, false);
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[] { 5000, 30000 }, range);
        OMCameraHelper.setFrameRate(parameters, true);
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[] { 30000, 30000 }, range);
    }

    /** Robolectric's session takes a capture and never ends it; this one completes it as the camera does. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class ShadowCompletingCaptureSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Robolectric injects the shadowed session here, so the completion can report the same
         * session that capture was called on.
         */
        @RealObject private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Completes the capture at once on the calling thread and ignores the handler. The
            // recorded call can therefore be asserted right after helper.capture returns.
            callback.onCaptureCompleted(session, request, new TotalCaptureResult(new CameraMetadataNative(), 0));
            // Stands in for the capture sequence id that capture returns.
            return 1;
        }
    }

    /**
     * The shadow applies only to this test; the other tests keep Robolectric's default session.
     */
    @Test
    @Config(shadows = ShadowCompletingCaptureSession.class)
    public void camera2DeviceAndSessionCallbacksReachNativeCode() throws ReflectiveOperationException, CameraAccessException {
        final CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Registers camera "0" with default characteristics so that the helper can open it by that
        // id.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        final OMCamera2Helper helper = new OMCamera2Helper("0", manager);
        helper.setNativePtr(121);

        helper.open();
        // Opening reports back asynchronously; idling the main looper delivers the open callback,
        // which forwards the device to native code.
        shadowOf(Looper.getMainLooper()).idle();
        final CameraDevice device = (CameraDevice) NativeRuntime.calls("nativeOnCameraOpened").get(0)[1];
        assertEquals("0", device.getId());

        // Robolectric's camera2 delivers a session only through a Handler, and the helper passes
        // none (the current thread's looper on a device): the session callback is reached as the
        // camera service reaches it.
        helper.createCaptureSession(Collections.<Surface>emptyList());
        // The helper keeps its session callback in a private field, so it is fetched by reflection
        // and fired by hand.
        final Field sessionCallback = OMCamera2Helper.class.getDeclaredField("mSessionStateCallback");
        sessionCallback.setAccessible(true);
        ((CameraCaptureSession.StateCallback) sessionCallback.get(helper)).onConfigured(null);
        // A null session is forwarded unchanged alongside the pointer.
        assertArrayEquals(new Object[] { 121L, null }, NativeRuntime.calls("nativeOnCaptureSessionConfigured").get(0));

        // native code starts the preview on a session, then asks for a single capture
        final CameraCaptureSession session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        final CaptureRequest request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).build();
        // setRepeatingRequest is private. Invoking it makes the helper hold this session, and the
        // later capture runs on it.
        final Method setRepeatingRequest = OMCamera2Helper.class.getDeclaredMethod("setRepeatingRequest", CaptureRequest.class, CameraCaptureSession.class);
        setRepeatingRequest.setAccessible(true);
        setRepeatingRequest.invoke(helper, request, session);
        helper.capture(request);
        final Object[] completed = NativeRuntime.calls("nativeOnCaptureCompleted").get(0);
        // The completed capture names the session handed to setRepeatingRequest, which shows that
        // capture used the session the helper kept.
        assertSame(session, completed[1]);
        assertSame(request, completed[2]);

        device.close();
        // Closing is also reported through the main looper, which must be idled before the closed
        // call is recorded with the device.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { 121L, device }, NativeRuntime.calls("nativeOnCameraClosed").get(0));
    }
}
