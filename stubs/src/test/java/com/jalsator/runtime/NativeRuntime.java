/*
 * Keeps every intercepted native call as a name plus its argument array in one static list,
 * guarded by the class lock. calls filters that list by name, journal renders it as text, and
 * clear empties it, which AndroidHost.install does at each start. await polls calls every 10 ms,
 * up to 3000 times, and returns without throwing if the call never comes. attach reaches a peer's
 * declared setNativePtr(long) by reflection. Three shadows do more than record: faultyLoad really
 * loads the library, the batch nesting level is a running total per view, and nativeStart reports
 * creation and then blocks its thread until interrupted. Every other shadow records the call and
 * returns nothing or a fixed false, 0 or null.
 */
package com.jalsator.runtime;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowPopupWindow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine, the C/C++ side of the runtime, which is not rebuilt here. Its
 * shadows (listed in robolectric.properties) answer every native method of the runtime's classes:
 * each call is kept in a journal, in order, as the method's name with its arguments, and logged
 * under the tag "jalsator-native". A shadow of an Android subclass extends Robolectric's shadow of
 * its superclass, as Robolectric requires. Answers are the type's default, except where a shadow says
 * otherwise. {@link #attach} does the engine's other side: handing a Java peer its native pointer.
 */
public final class NativeRuntime {
    public static final String TAG = "jalsator-native";

    private static final List<Object[]> sJournal = new ArrayList<Object[]>();

    private NativeRuntime() {
    }

    static synchronized void record(String nativeMethod, Object... args) {
        sJournal.add(new Object[] { nativeMethod, args });
        Log.d(TAG, nativeMethod + Arrays.deepToString(args));
    }

    /** The arguments of each call of the native method, in order. */
    public static synchronized List<Object[]> calls(String nativeMethod) {
        final List<Object[]> calls = new ArrayList<Object[]>();
        for (Object[] entry : sJournal) {
            if (entry[0].equals(nativeMethod)) {
                calls.add((Object[]) entry[1]);
            }
        }
        return calls;
    }

    /** Every call in order, as name(arguments). */
    public static synchronized List<String> journal() {
        final List<String> lines = new ArrayList<String>();
        for (Object[] entry : sJournal) {
            lines.add(entry[0] + Arrays.deepToString((Object[]) entry[1]));
        }
        return lines;
    }

    /** Waits up to thirty seconds, longer than a spawn's own wait, for a call that another thread makes. */
    public static void await(String nativeMethod) throws InterruptedException {
        for (int wait = 0; wait < 3000 && calls(nativeMethod).isEmpty(); wait++) {
            Thread.sleep(10);
        }
    }

    public static synchronized void clear() {
        sJournal.clear();
    }

    /** Calls the peer's setNativePtr, as the engine does through JNI after creating the peer. */
    public static void attach(Object peer, long nativePtr) {
        try {
            final Method setter = peer.getClass().getDeclaredMethod("setNativePtr", long.class);
            setter.setAccessible(true);
            setter.invoke(peer, nativePtr);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No setNativePtr(long) in " + peer.getClass(), e);
        }
    }

    @Implements(value = OMApplication.class, isInAndroidSdk = false)
    public static class ShadowOMApplication {
        @Implementation protected static void _handleIntent(Intent intent, boolean isLaunchIntent) { record("_handleIntent", intent, isLaunchIntent); }
        /** Really loads the library, so a missing one fails as it would on a device. */
        @Implementation protected static void faultyLoad(String libDir, String apkPath, String lib, boolean skip) {
            record("faultyLoad", libDir, apkPath, lib, skip);
            System.load(new File(libDir, lib).getPath());
        }
    }

    @Implements(value = OMBluetoothHelper.class, isInAndroidSdk = false)
    public static class ShadowOMBluetoothHelper {
        @Implementation protected void nativeOnGattCharacteristicChanged(long nativePtr, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { record("nativeOnGattCharacteristicChanged", nativePtr, gatt, characteristic); }
        @Implementation protected void nativeOnGattCharacteristicRead(long nativePtr, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { record("nativeOnGattCharacteristicRead", nativePtr, gatt, characteristic, status); }
        @Implementation protected void nativeOnGattConnectionStateChange(long nativePtr, BluetoothGatt gatt, int status, int newState) { record("nativeOnGattConnectionStateChange", nativePtr, gatt, status, newState); }
        @Implementation protected void nativeOnGattDescriptorWrite(long nativePtr, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { record("nativeOnGattDescriptorWrite", nativePtr, gatt, descriptor, status); }
        @Implementation protected void nativeOnGattServicesDiscovered(long nativePtr, BluetoothGatt gatt, int status) { record("nativeOnGattServicesDiscovered", nativePtr, gatt, status); }
        @Implementation protected void nativeOnLeScanCallback(long nativePtr, BluetoothDevice device, int rssi, byte[] scanRecord) { record("nativeOnLeScanCallback", nativePtr, device, rssi, scanRecord); }
    }

    @Implements(value = OMCamera2Helper.class, isInAndroidSdk = false)
    public static class ShadowOMCamera2Helper {
        @Implementation protected void nativeOnCameraOpened(long nativePtr, CameraDevice camera) { record("nativeOnCameraOpened", nativePtr, camera); }
        @Implementation protected void nativeOnCameraClosed(long nativePtr, CameraDevice camera) { record("nativeOnCameraClosed", nativePtr, camera); }
        @Implementation protected void nativeOnCameraDisconnected(long nativePtr, CameraDevice camera) { record("nativeOnCameraDisconnected", nativePtr, camera); }
        @Implementation protected void nativeOnCameraError(long nativePtr, CameraDevice camera, int error) { record("nativeOnCameraError", nativePtr, camera, error); }
        @Implementation protected void nativeOnCaptureSessionActive(long nativePtr, CameraCaptureSession session) { record("nativeOnCaptureSessionActive", nativePtr, session); }
        @Implementation protected void nativeOnCaptureSessionClosed(long nativePtr, CameraCaptureSession session) { record("nativeOnCaptureSessionClosed", nativePtr, session); }
        @Implementation protected void nativeOnCaptureSessionConfigureFailed(long nativePtr, CameraCaptureSession session) { record("nativeOnCaptureSessionConfigureFailed", nativePtr, session); }
        @Implementation protected void nativeOnCaptureSessionConfigured(long nativePtr, CameraCaptureSession session) { record("nativeOnCaptureSessionConfigured", nativePtr, session); }
        @Implementation protected void nativeOnCaptureSessionReady(long nativePtr, CameraCaptureSession session) { record("nativeOnCaptureSessionReady", nativePtr, session); }
        @Implementation protected void nativeOnCaptureCompleted(long nativePtr, CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) { record("nativeOnCaptureCompleted", nativePtr, session, request, result); }
        @Implementation protected void nativeOnCaptureFailed(long nativePtr, CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) { record("nativeOnCaptureFailed", nativePtr, session, request, failure); }
        @Implementation protected void nativeOnCaptureProgressed(long nativePtr, CameraCaptureSession session, CaptureRequest request, CaptureResult result) { record("nativeOnCaptureProgressed", nativePtr, session, request, result); }
        @Implementation protected void nativeOnCaptureSequenceAborted(long nativePtr, CameraCaptureSession session, int sequenceId) { record("nativeOnCaptureSequenceAborted", nativePtr, session, sequenceId); }
        @Implementation protected void nativeOnCaptureSequenceCompleted(long nativePtr, CameraCaptureSession session, int sequenceId, long frameNumber) { record("nativeOnCaptureSequenceCompleted", nativePtr, session, sequenceId, frameNumber); }
        @Implementation protected void nativeOnCaptureStarted(long nativePtr, CameraCaptureSession session, CaptureRequest request, long timestamp) { record("nativeOnCaptureStarted", nativePtr, session, request, timestamp); }
    }

    @Implements(value = OMCameraHelper.class, isInAndroidSdk = false)
    public static class ShadowOMCameraHelper {
        @Implementation protected void nativeOnPictureTaken(long nativePtr, byte[] jpegData) { record("nativeOnPictureTaken", nativePtr, jpegData); }
        @Implementation protected void nativeOnAutoFocused(long nativePtr, boolean success) { record("nativeOnAutoFocused", nativePtr, success); }
        @Implementation protected void nativeOnAutoFocusMoved(long nativePtr, boolean moving) { record("nativeOnAutoFocusMoved", nativePtr, moving); }
        @Implementation protected void nativeOnPreviewCallback(long nativePtr, ByteBuffer frame, long timeMs) { record("nativeOnPreviewCallback", nativePtr, frame, timeMs); }
    }

    @Implements(value = OMChoreographerHelper.class, isInAndroidSdk = false)
    public static class ShadowOMChoreographerHelper {
        @Implementation protected void nativeOnVSync(long nativePtr, long frameTimeNanos) { record("nativeOnVSync", nativePtr, frameTimeNanos); }
    }

    @Implements(value = OMClipboardChangedListener.class, isInAndroidSdk = false)
    public static class ShadowOMClipboardChangedListener {
        @Implementation protected void nativeOnPrimaryClipChanged(long nativePtr) { record("nativeOnPrimaryClipChanged", nativePtr); }
    }

    @Implements(value = OMContentObserver.class, isInAndroidSdk = false)
    public static class ShadowOMContentObserver {
        @Implementation protected void nativeOnChange(long nativePtr, Uri uri, boolean selfChange) { record("nativeOnChange", nativePtr, uri, selfChange); }
    }

    @Implements(value = OMCustomBroadcastReceiver.class, isInAndroidSdk = false)
    public static class ShadowOMCustomBroadcastReceiver extends ShadowBroadcastReceiver {
        @Implementation protected void nativeOnReceive(long nativePtr, Context context, Intent intent) { record("nativeOnReceive", nativePtr, context, intent); }
    }

    @Implements(value = OMCustomView.class, isInAndroidSdk = false)
    public static class ShadowOMCustomView extends ShadowViewGroup {
        @Implementation protected static boolean onInputConnectionCommitText(String text, int newCursorPosition) { record("onInputConnectionCommitText", text, newCursorPosition); return false; }
        @Implementation protected static boolean onInputConnectionDeleteSurroundingText(int beforeLength, int afterLength) { record("onInputConnectionDeleteSurroundingText", beforeLength, afterLength); return false; }
        @Implementation protected static boolean onInputConnectionFinishComposing() { record("onInputConnectionFinishComposing"); return false; }
        private static final Map<OMCustomView, Integer> sBatchNestingLevels = new HashMap<OMCustomView, Integer>();

        /** Keeps the view's batch nesting level, which starts at 0, and returns it. */
        @Implementation protected static int onInputConnectionChangeBatchNestingLevel(int delta, boolean assumeZeroInitially, OMCustomView view) {
            record("onInputConnectionChangeBatchNestingLevel", delta, assumeZeroInitially, view);
            final Integer level = sBatchNestingLevels.get(view);
            final int newLevel = (level == null ? 0 : level) + delta;
            sBatchNestingLevels.put(view, newLevel);
            return newLevel;
        }
        @Implementation protected static int onInputConnectionGetCursorCapsMode(int reqModes) { record("onInputConnectionGetCursorCapsMode", reqModes); return 0; }
        @Implementation protected static String onInputConnectionGetSelectedText(int unusedFlag) { record("onInputConnectionGetSelectedText", unusedFlag); return null; }
        @Implementation protected static String onInputConnectionGetTextAfterCursor(int length, int unusedFlag) { record("onInputConnectionGetTextAfterCursor", length, unusedFlag); return null; }
        @Implementation protected static String onInputConnectionGetTextBeforeCursor(int length, int unusedFlag) { record("onInputConnectionGetTextBeforeCursor", length, unusedFlag); return null; }
        @Implementation protected static boolean onInputConnectionPerformEditorAction(int actionCode) { record("onInputConnectionPerformEditorAction", actionCode); return false; }
        @Implementation protected static boolean onInputConnectionSetComposingRegion(int start, int end) { record("onInputConnectionSetComposingRegion", start, end); return false; }
        @Implementation protected static boolean onInputConnectionSetComposingText(String text, int newCursorPosition) { record("onInputConnectionSetComposingText", text, newCursorPosition); return false; }
        @Implementation protected static boolean onInputConnectionSetSelection(int start, int end) { record("onInputConnectionSetSelection", start, end); return false; }
        @Implementation protected static void onInputConnectionKeyboardShowHideResult(int resultCode) { record("onInputConnectionKeyboardShowHideResult", resultCode); }
    }

    @Implements(value = OMImagePicker.class, isInAndroidSdk = false)
    public static class ShadowOMImagePicker {
        @Implementation protected void nativeOnImagePicked(long nativePtr, String path, Uri uri) { record("nativeOnImagePicked", nativePtr, path, uri); }
    }

    @Implements(value = OMLifecycleEvents.class, isInAndroidSdk = false)
    public static class ShadowOMLifecycleEvents {
        @Implementation protected static void nativeOnGlobalLayout(int left, int top, int right, int bottom) { record("nativeOnGlobalLayout", left, top, right, bottom); }
        @Implementation protected static void nativeOnTrimMemory(int level) { record("nativeOnTrimMemory", level); }
    }

    @Implements(value = OMLocationSource.class, isInAndroidSdk = false)
    public static class ShadowOMLocationSource {
        @Implementation protected void nativeOnLocationChanged(long nativePtr, Location location) { record("nativeOnLocationChanged", nativePtr, location); }
        @Implementation protected void nativeOnImmediateLocationUnavailableError(long nativePtr) { record("nativeOnImmediateLocationUnavailableError", nativePtr); }
    }

    @Implements(value = OMLooper.class, isInAndroidSdk = false)
    public static class ShadowOMLooper {
        @Implementation protected void nativeOnExecuteJob(long nativePtr, int jobId) { record("nativeOnExecuteJob", nativePtr, jobId); }
    }

    @Implements(value = OMMailSender.class, isInAndroidSdk = false)
    public static class ShadowOMMailSender {
        @Implementation protected void nativeOnMailFinish(long nativePtr, int result) { record("nativeOnMailFinish", nativePtr, result); }
    }

    @Implements(value = OMMediaPlayerListener.class, isInAndroidSdk = false)
    public static class ShadowOMMediaPlayerListener {
        @Implementation protected void nativeOnPrepared(long nativePtr, MediaPlayer mp) { record("nativeOnPrepared", nativePtr, mp); }
        @Implementation protected void nativeOnCompletion(long nativePtr, MediaPlayer mp) { record("nativeOnCompletion", nativePtr, mp); }
        @Implementation protected boolean nativeOnError(long nativePtr, MediaPlayer mp, int what, int extra) { record("nativeOnError", nativePtr, mp, what, extra); return false; }
    }

    @Implements(value = OMMediaScannerHelper.class, isInAndroidSdk = false)
    public static class ShadowOMMediaScannerHelper {
        @Implementation protected void nativeOnMediaScanned(long nativePtr, String path, Uri uri) { record("nativeOnMediaScanned", nativePtr, path, uri); }
    }

    @Implements(value = OMMessageSender.class, isInAndroidSdk = false)
    public static class ShadowOMMessageSender {
        @Implementation protected void nativeOnMessageFinish(long nativePtr, int result) { record("nativeOnMessageFinish", nativePtr, result); }
    }

    @Implements(value = OMNativeBroadcastReceiver.class, isInAndroidSdk = false)
    public static class ShadowOMNativeBroadcastReceiver {
        @Implementation protected void nativeOnReceive(long nativePtr, BroadcastReceiver receiver, Context context, Intent intent) { record("nativeOnReceive", nativePtr, receiver, context, intent); }
    }

    @Implements(value = OMPopupWindow.class, isInAndroidSdk = false)
    public static class ShadowOMPopupWindow extends ShadowPopupWindow {
        @Implementation protected void nativeOnTouchEvent(long nativePtr, int action, int pointerId, int x, int y, double timestamp) { record("nativeOnTouchEvent", nativePtr, action, pointerId, x, y, timestamp); }
    }

    @Implements(value = OMProcessServiceHandler.class, isInAndroidSdk = false)
    public static class ShadowOMProcessServiceHandler {
        /** A spawned program: reports its creation, then runs until its thread is interrupted. */
        @Implementation protected static int nativeStart(int[] fds, byte[] data) {
            record("nativeStart", fds, data);
            OMProcessServiceHandler.creationResult(true);
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // stopped by preOnDestroy
            }
            return 0;
        }
    }

    @Implements(value = OMProcessServiceHelper.class, isInAndroidSdk = false)
    public static class ShadowOMProcessServiceHelper {
        @Implementation protected static void TEST() { record("TEST"); }
        @Implementation protected static void nativeOnProcessCreate(long handler, int pid) { record("nativeOnProcessCreate", handler, pid); }
        @Implementation protected static void nativeOnProcessDestroy(long handler) { record("nativeOnProcessDestroy", handler); }
    }

    @Implements(value = OMRemoteControl.class, isInAndroidSdk = false)
    public static class ShadowOMRemoteControl {
        @Implementation protected void nativeOnRemoteControlEvent(long nativePtr, int keyCode, boolean pressed, long timestamp) { record("nativeOnRemoteControlEvent", nativePtr, keyCode, pressed, timestamp); }
    }

    @Implements(value = OMSpellChecker.class, isInAndroidSdk = false)
    public static class ShadowOMSpellChecker {
        @Implementation protected void nativeOnGetSuggestions(long nativePointer, String[] result, boolean not_in_dictionary) { record("nativeOnGetSuggestions", nativePointer, result, not_in_dictionary); }
    }

    @Implements(value = OMSurfaceTextureListener.class, isInAndroidSdk = false)
    public static class ShadowOMSurfaceTextureListener {
        @Implementation protected void nativeOnFrameAvailable(long nativePtr) { record("nativeOnFrameAvailable", nativePtr); }
    }

    @Implements(value = OMSurfaceView.class, isInAndroidSdk = false)
    public static class ShadowOMSurfaceView extends ShadowSurfaceView {
        @Implementation protected static void nativeOnSurfaceChanged(Surface surface, int width, int height) { record("nativeOnSurfaceChanged", surface, width, height); }
        @Implementation protected static void nativeOnSurfaceDestroyed() { record("nativeOnSurfaceDestroyed"); }
    }
}
