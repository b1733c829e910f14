/*
 * Exercises OMNativeUtil against Robolectric shadows of a launched activity. The tests cover
 * opening URLs only when some activity resolves them, the fixed vibration, display size and
 * rotation, accessibility announcements, keeping the screen on, and the custom view, which is
 * added to the activity content once and only from the main thread. The last test drives the soft
 * keyboard editor inside that view through its InputConnection and reads the edits that
 * NativeRuntime recorded. setUp launches a fresh activity and makes a new OMNativeUtil for each
 * test.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowDisplay;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OMNativeUtilTest {
    private Activity mActivity;
    private OMNativeUtil mUtil;

    @Before
    public void setUp() {
        AndroidHost.install();
        mActivity = AndroidHost.launch().get();
        mUtil = new OMNativeUtil();
    }

    @Test
    public void urlsOpenWhenSomethingHandlesThem() {
        final String url = "https://example.com/page";
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A null URL is refused outright.
        assertFalse(mUtil.openURL(null));
        assertFalse(mUtil.canOpenURL(url));
        // Once the shadow application checks that a started activity resolves, openURL returns
        // false while nothing handles the view intent.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        assertFalse(mUtil.openURL(url));

        // An empty ResolveInfo is enough for the view intent to count as handled, for both
        // canOpenURL and openURL.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        assertTrue(mUtil.canOpenURL(url));
        assertTrue(mUtil.openURL(url));
        final Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }

    @Test
    public void deviceQueriesFollowTheDevice() {
        mUtil.vibrate();
        // vibrate asks for a fixed 400 ms.
        assertEquals(400, shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        final Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final ShadowDisplay shadowDisplay = shadowOf(display);
        shadowDisplay.setRealWidth(1080);
        shadowDisplay.setRealHeight(1920);
        shadowDisplay.setWidth(1080);
        // the app's height leaves a navigation bar of 1920 - 1794, taken off the longer side
        shadowDisplay.setHeight(1794);
        final DisplayMetrics metrics = mUtil.getDisplayMetrics();
        assertEquals(1080, metrics.widthPixels);
        // The metrics give the app's area, 1080 x 1794, not the real height of 1920.
        assertEquals(1794, metrics.heightPixels);
        shadowDisplay.setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, mUtil.getRotation());

        // In this setup a bundled runtime is reported, and unknown packages yield neither an asset
        // manager nor a data path.
        assertTrue(mUtil.hasBundledRuntime());
        assertNull(mUtil.getAssetManager("com.example.unknown"));
        assertNull(mUtil.dataPathForPackageKey("com.example.unknown"));
    }

    @Test
    public void announcementsAreSentOnlyWhileAccessibilityIsOn() {
        final ShadowAccessibilityManager accessibility =
                shadowOf((AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE));
        // While accessibility is off, even a non-empty message sends nothing.
        mUtil.sendAccessibilityEvent("ignored");
        assertTrue(accessibility.getSentAccessibilityEvents().isEmpty());

        accessibility.setEnabled(true);
        mUtil.sendAccessibilityEvent("Level two");
        final AccessibilityEvent event = accessibility.getSentAccessibilityEvents().get(0);
        // The message goes out as an announcement event whose first text entry is the message
        // itself.
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, event.getEventType());
        assertEquals("Level two", event.getText().get(0).toString());
    }

    @Test
    public void screenStaysOnAndTestExceptionsAreThrown() {
        mUtil.setKeepScreenOn(true);
        // Keeping the screen on is applied to the custom view.
        assertTrue(mUtil.getCustomView().getKeepScreenOn());
        try {
            mUtil.throwTestException();
            fail();
        } catch (IllegalStateException expected) {
            // throwTestException raises an IllegalStateException caused by an ArithmeticException.
            assertTrue(expected.getCause() instanceof ArithmeticException);
        }
    }

    @Test
    public void customViewIsMadeOnceOnTheMainThreadOnly() throws InterruptedException {
        final OMCustomView view = mUtil.getCustomView();
        // A second call returns the same view rather than making another one.
        assertSame(view, mUtil.getCustomView());
        final ViewGroup content = mActivity.findViewById(android.R.id.content);
        // The view sits in the activity content, where it can be found by the tag
        // com.jalsator.osmetaview.
        assertSame(view, content.findViewWithTag("com.jalsator.osmetaview"));

        final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        // The failure is captured and checked after join, because an assertion error thrown inside
        // another thread would not fail the test.
        final Thread other = new Thread(() -> {
            try {
                mUtil.getCustomView();
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        other.start();
        other.join();
        assertTrue(thrown.get() instanceof IllegalStateException);
    }

    @Test
    public void softKeyboardEditsReachNativeCode() {
        final OMCustomView view = mUtil.getCustomView();
        // The arguments are the input type, the IME action and a selection from 2 to 4.
        view.showSoftInput(EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, 2, 4);
        // showSoftInput adds the editor as the view's first child and gives it focus.
        final View editor = view.getChildAt(0);
        assertTrue(editor.hasFocus());
        final EditorInfo info = new EditorInfo();
        // The new connection fills info with the values given to showSoftInput.
        final InputConnection connection = editor.onCreateInputConnection(info);
        assertEquals(EditorInfo.TYPE_CLASS_TEXT, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions);
        assertEquals(2, info.initialSelStart);
        assertEquals(4, info.initialSelEnd);

        connection.commitText("hi", 1);
        connection.deleteSurroundingText(1, 0);
        connection.setComposingText("wor", 1);
        connection.setSelection(3, 3);
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        connection.finishComposingText();
        // Each connection call is passed on with its own arguments under a matching
        // onInputConnection name, and finishComposingText is recorded once.
        assertArrayEquals(new Object[] { "hi", 1 }, NativeRuntime.calls("onInputConnectionCommitText").get(0));
        assertArrayEquals(new Object[] { 1, 0 }, NativeRuntime.calls("onInputConnectionDeleteSurroundingText").get(0));
        assertArrayEquals(new Object[] { "wor", 1 }, NativeRuntime.calls("onInputConnectionSetComposingText").get(0));
        assertArrayEquals(new Object[] { 3, 3 }, NativeRuntime.calls("onInputConnectionSetSelection").get(0));
        assertArrayEquals(new Object[] { EditorInfo.IME_ACTION_DONE }, NativeRuntime.calls("onInputConnectionPerformEditorAction").get(0));
        assertEquals(1, NativeRuntime.calls("onInputConnectionFinishComposing").size());

        // Batch edits nest, and endBatchEdit reports whether a batch is still open: after two
        // begins, the first end leaves depth 1 and returns true, and the second leaves depth 0 and
        // returns false.
        assertTrue(connection.beginBatchEdit());
        assertTrue(connection.beginBatchEdit());
        assertTrue(connection.endBatchEdit());
        assertFalse(connection.endBatchEdit());

        view.hideSoftInput();
        // hideSoftInput removes the editor from the view.
        assertEquals(0, view.getChildCount());
    }
}
