/*
 * Checks that OMPopupWindow turns a raw pixel buffer into the bitmap of its image view, reading
 * the bytes as BGRA or RGBA. It also checks that the window appears at the coordinates it is
 * given, follows later position, frame, size, alpha and visibility changes, and passes touches to
 * native code in screen coordinates. The constructor takes the pixels, their width and height, a
 * BGRA flag, then the window's x and y and two further sizes. The helpers read the bitmap from the
 * content ImageView and the window layout from the root view.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OMPopupWindowTest {
    /** Two pixels, four bytes each: 10 20 30 FF, then 40 50 60 80. */
    private static final byte[] PIXELS = { 0x10, 0x20, 0x30, (byte) 0xff, 0x40, 0x50, 0x60, (byte) 0x80 };

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
    }

    private static Bitmap bitmapOf(OMPopupWindow window) {
        return ((BitmapDrawable) ((ImageView) window.getContentView()).getDrawable()).getBitmap();
    }

    private static WindowManager.LayoutParams layoutOf(OMPopupWindow window) {
        return (WindowManager.LayoutParams) window.getContentView().getRootView().getLayoutParams();
    }

    @Test
    public void pixelsAreReadAsBgraOrRgba() {
        final Bitmap bgra = bitmapOf(new OMPopupWindow(PIXELS, 2, 1, true, 0, 0, 100, 50));
        // As BGRA, the bytes 10 20 30 FF are read as blue, green, red and alpha, giving argb(FF,
        // 30, 20, 10).
        assertEquals(Color.argb(0xff, 0x30, 0x20, 0x10), bgra.getPixel(0, 0));
        // The second pixel keeps its alpha of 0x80, so alpha is not forced to opaque.
        assertEquals(Color.argb(0x80, 0x60, 0x50, 0x40), bgra.getPixel(1, 0));
        final Bitmap rgba = bitmapOf(new OMPopupWindow(PIXELS, 2, 1, false, 0, 0, 100, 50));
        // As RGBA, the same bytes are read as red, green and blue, in that order.
        assertEquals(Color.argb(0xff, 0x10, 0x20, 0x30), rgba.getPixel(0, 0));
    }

    @Test
    public void windowIsShownWhereItIsSetAndHidden() {
        final OMPopupWindow window = new OMPopupWindow(PIXELS, 2, 1, true, 610, 720, 100, 50);
        window.setWindowVisible(true);
        assertTrue(window.isShowing());
        assertEquals(610, layoutOf(window).x);
        assertEquals(720, layoutOf(window).y);
        // Moving a shown window updates its layout directly.
        window.setWindowPosition(10, 20);
        assertEquals(10, layoutOf(window).x);
        assertEquals(20, layoutOf(window).y);

        // setWindowFrame sets position and size together; the later setWindowSize changes only the
        // size, so y stays at the frame's 40.
        window.setWindowFrame(30, 40, 200, 80);
        assertEquals(30, layoutOf(window).x);
        assertEquals(200, layoutOf(window).width);
        window.setWindowSize(60, 70);
        assertEquals(40, layoutOf(window).y);
        assertEquals(70, layoutOf(window).height);
        window.setWindowAlpha(0.5f);
        // An alpha of 0.5 maps to an image alpha of 127, since 0.5 x 255 = 127.5 is truncated.
        assertEquals(127, ((ImageView) window.getContentView()).getImageAlpha());

        // Each toggle flips the window between shown and hidden.
        window.toggleWindowVisible();
        assertFalse(window.isShowing());
        window.toggleWindowVisible();
        assertTrue(window.isShowing());
    }

    @Test
    public void touchesReachNativeCodeInScreenCoordinates() {
        final OMPopupWindow window = new OMPopupWindow(PIXELS, 2, 1, true, 0, 0, 100, 50);
        // 71 becomes the first argument of the native touch call.
        NativeRuntime.attach(window, 71);
        window.setWindowPosition(10, 20);
        window.setWindowVisible(true);
        // The content view's screen origin is needed to work out the expected coordinates.
        final int[] origin = new int[2];
        window.getContentView().getLocationOnScreen(origin);

        window.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_DOWN, 5, 6, 0));
        // A touch at view-local (5, 6) arrives as the origin plus 5 and 6, and the event time of
        // 1500 ms arrives as 1.5 seconds.
        assertArrayEquals(new Object[] { 71L, MotionEvent.ACTION_DOWN, 0, origin[0] + 5, origin[1] + 6, 1.5 },
                NativeRuntime.calls("nativeOnTouchEvent").get(0));
    }
}
