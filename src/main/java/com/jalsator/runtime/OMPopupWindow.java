/*
 * Shows a single image in a PopupWindow, built from raw four-byte pixels, whose position, size,
 * alpha and visibility are set from outside. Each public setter posts its work through
 * OMApplication.runOnMainThread to an underscore-prefixed method, which changes the view directly.
 * mCurrentX and mCurrentY keep the last position so size-only updates and showing reuse it.
 * mVisible ensures repeated show or hide calls do nothing. Touches on the image are forwarded to
 * native code with the pointer id, screen coordinates and a timestamp in seconds, along with
 * mNativePtr.
 */
package com.jalsator.runtime;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

public class OMPopupWindow extends PopupWindow
{
  private int mCurrentX;
  private int mCurrentY;
  private ImageView mContentView;
  private boolean mVisible;
  /**
   * Stays 0 until setNativePtr assigns it; it is passed unchanged with every touch.
   */
  private long mNativePtr;
  private static boolean sHasImageAlphaAPI;
  
  /**
   * width and height describe the pixel array, while windowWidth and windowHeight size the popup;
   * it starts hidden at xPos, yPos with clipping off, so it may extend past the screen edges.
   */
  public OMPopupWindow(byte[] drawableArray, int width, int height, boolean bgra, int xPos, int yPos, int windowWidth, int windowHeight) {
    super(windowWidth, windowHeight);
    
    mCurrentX = xPos;
    mCurrentY = yPos;
    mVisible = false;
    mNativePtr = 0;
    mContentView = new ImageView(OMApplication.getApplicationContext());
    
    mContentView.setScaleType(ImageView.ScaleType.FIT_XY);
    setContentView(mContentView);
    
    Drawable drawable = new BitmapDrawable(OMPopupWindow.bitmapFromBytes(drawableArray, width, height, bgra));
    
    _setWindowDrawable(drawable);
    setClippingEnabled(false);
    setupGestureRecognizers();
  }

  /**
   * bytes must hold at least 4*width*height values, laid out B,G,R,A when bgra is true and R,G,B,A
   * otherwise. For example, 0x10,0x20,0x30,0xFF with bgra true becomes 0xFF302010.
   */
  private static Bitmap bitmapFromBytes(byte[] bytes, int width, int height, boolean bgra) {
    int[] pixels = new int[width * height];
        
    for (int i = 0; i < width * height; i++) {
      int b = bytes[4*i + 0];
      int g = bytes[4*i + 1];
      int r = bytes[4*i + 2];
      int a = bytes[4*i + 3];
      if (!bgra) {
        int temp = r;
        r = b;
        b = temp;
      }
      // The long fits in 32 bits, and the cast keeps alpha in the top byte, including the sign
      // bit.
      pixels[i] = (int)getARGBFromComponents(a, r, g, b);
    }
    
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  /**
   * Adds the view's on-screen origin to view-relative coordinates in place.
   */
  private void convertCoordinatesToScreenSpace(int[] coordinates) {
    int[] location ={0, 0};
    mContentView.getLocationOnScreen(location);
    
    coordinates[0] += location[0];
    coordinates[1] += location[1];
  }
  
  private static long getARGBFromComponents(int a, int r, int g, int b) {
    return ((a & 0xFFL) << 24) | ((r & 0xFFL) << 16) | ((g & 0xFFL) << 8) | (b & 0xFFL);
  }
  
  private static View getActivityContentView() {
    return OMApplication.getApplicationActivity().findViewById(android.R.id.content);
  }
  
  /**
   * Without the image-alpha API the view's 0..1 alpha is scaled to 0..255, the same range
   * setImageViewAlpha accepts.
   */
  private static int getImageViewAlpha(ImageView imageView) {
    if (sHasImageAlphaAPI) {
      return imageView.getImageAlpha();
    } else {
      return (int)(255.0f * imageView.getAlpha());
    }
  }
  
  private native void nativeOnTouchEvent(long nativePtr, int action, int pointerId, int x, int y, double timestamp);
  
  private static void setImageViewAlpha(ImageView imageView, int alpha) {
    if (sHasImageAlphaAPI) {
      imageView.setImageAlpha(alpha);
    } else
      imageView.setAlpha(alpha / 255.0f);
  }
  
  private void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }
  
  /**
   * Returning true consumes every event, so the listener keeps receiving the whole gesture.
   */
  private void setupCalloutRecognizer()
  {
    View.OnTouchListener listener = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        onWindowReceivedTouchEvent(event);
    
        return true;
      }
    };
    mContentView.setOnTouchListener(listener);
  }
  
  private void setupGestureRecognizers() {
    setupCalloutRecognizer();
  }
  
  /**
   * Alpha 0..1 maps to 0..255 and duration is in seconds; for example, 0.5 over 0.25 s animates
   * from the current alpha to 127 in 250 ms. A zero or negative duration applies the value at
   * once.
   */
  public void _setWindowAlphaWithDuration(float alpha, float duration) {
    int nativeAlpha = (int)(255.0f * alpha);
    if (duration > 0.0f) {
      int currentAlpha = getImageViewAlpha(mContentView);
      
      IntEvaluator evaluator = new IntEvaluator();
      ValueAnimator animator = ValueAnimator.ofObject(evaluator, currentAlpha, nativeAlpha);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          OMPopupWindow.setImageViewAlpha(mContentView, ((Integer)valueAnimator.getAnimatedValue()).intValue());
        }
      });
      int animationDuration = (int)(1000.0f * duration);
      animator.setDuration(animationDuration);
      animator.start();
    } else {
      setImageViewAlpha(mContentView, nativeAlpha);
    }
  }

  public void _setWindowDrawable(Drawable drawable) {
    mContentView.setImageDrawable(drawable);
  }
  
  public void _setWindowFrame(int xPos, int yPos, int width, int height) {
    update(xPos, yPos, width, height);
    mCurrentX = xPos;
    mCurrentY = yPos;
  }
  
  public void _setWindowPosition(int xPos, int yPos) {
    // -1 tells PopupWindow.update to keep the current width and height.
    update(xPos, yPos, -1, -1);
    mCurrentX = xPos;
    mCurrentY = yPos;
  }
  
  public void _setWindowSize(int width, int height) {
    // Reuses the remembered position, since update needs coordinates as well as a size.
    update(mCurrentX, mCurrentY, width, height);
  }
  
  public void _setWindowVisible(boolean visible) {
    // A call that matches the current state does nothing, so the window is never shown twice or
    // dismissed while hidden.
    if (visible != mVisible) {
      mVisible = visible;
      
      // With no gravity the position is taken as absolute coordinates.
      if (mVisible)
        super.showAtLocation(getActivityContentView(), Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
      else
        super.dismiss();
    }
  }
  
  /**
   * Safe to call from any thread; the dismissal runs on the main thread.
   */
  public void destroyWindow() {
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        OMPopupWindow.this.dismiss();
      }
    });
  }
  
  /**
   * Routes dismissal through visibility tracking, so mVisible stays in step and super.dismiss runs
   * only while shown.
   */
  public void dismiss() {
    _setWindowVisible(false); 
  }
  
  public void onWindowReceivedTouchEvent(MotionEvent event) { 
    // TODO: we should really process all of the pointers here, if we decide to support multi-touch on the popup
    int action = event.getActionMasked();
    switch (action) {
      // Secondary pointer down and up are mapped to plain down and up.
      case MotionEvent.ACTION_POINTER_DOWN:
        action = MotionEvent.ACTION_DOWN;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        action = MotionEvent.ACTION_UP;
    }
    
    // For move events the action index is 0, so the first pointer is reported.
    int pointerIndex = event.getActionIndex();
    int pointerId = event.getPointerId(pointerIndex);
    
    int[] coordinates = { 0, 0 };
    // Move events use raw screen coordinates, while the others are made screen-relative from the
    // view position.
    if (action == MotionEvent.ACTION_MOVE)
    {
      coordinates[0] = (int)event.getRawX();
      coordinates[1] = (int)event.getRawY();
    } else { 
      coordinates[0] = (int)event.getX(pointerIndex);
      coordinates[1] = (int)event.getY(pointerIndex);
      convertCoordinatesToScreenSpace(coordinates);
    }
    
    // Event time is in milliseconds since boot; for example, 12345 ms becomes 12.345 s.
    double timeStampSeconds = event.getEventTime() / 1000.0D;
    
    nativeOnTouchEvent(mNativePtr, action, pointerId, coordinates[0], coordinates[1], timeStampSeconds);
  }
  
  static {
    // ImageView's image-alpha getter and setter exist from Jelly Bean on; older systems use the
    // view alpha instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      sHasImageAlphaAPI = true;
    else
      sHasImageAlphaAPI = false;
  }
  
  public void setWindowAlpha(final float alpha) {
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        OMPopupWindow.this._setWindowAlphaWithDuration(alpha, 0.0F);
      }
    });
  }
  
  public void setWindowAlphaWithDuration(final float alpha, final float duration) {
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        OMPopupWindow.this._setWindowAlphaWithDuration(alpha, duration);
      }
    });
  }
  
  public void setWindowDrawable(byte[] drawableArray, int width, int height, boolean bgra) {
    // The pixel conversion runs on the calling thread, and only the drawable swap is posted.
    final Bitmap bitmap = bitmapFromBytes(drawableArray, width, height, bgra);
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        Drawable drawable = new BitmapDrawable(bitmap);
        OMPopupWindow.this._setWindowDrawable(drawable);
      }
    });
  }
  
  public void setWindowFrame(final int xPos, final int yPos, final int width, final int height) {
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        OMPopupWindow.this._setWindowFrame(xPos, yPos, width, height);
      }
    });
  }
  
  public void setWindowPosition(final int xPos, final int yPos) {
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        OMPopupWindow.this._setWindowPosition(xPos, yPos);
      }
    });
  }
  
  public void setWindowSize(final int width, final int height) {
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        OMPopupWindow.this._setWindowSize(width, height);
      }
    });
  }
  
  public void setWindowVisible(final boolean visible) {
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        OMPopupWindow.this._setWindowVisible(visible);
      }
    });
  }
  
  /**
   * parent and gravity are ignored; the window is shown over the activity content view at x, y. If
   * it is already visible, the new position is only stored, not applied.
   */
  public void showAtLocation(View parent, int gravity, int x, int y) {
    mCurrentX = x;
    mCurrentY = y;
    _setWindowVisible(true);
  }
  
  public void toggleWindowVisible() {
    // mVisible is read on the main thread, after any visibility change queued before this toggle.
    OMApplication.runOnMainThread(new Runnable() {
      public void run() {
        OMPopupWindow.this._setWindowVisible(!mVisible);
      }
    });
  }
}
