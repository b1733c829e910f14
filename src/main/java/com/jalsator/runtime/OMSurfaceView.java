package com.jalsator.runtime;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view whose surface the native renderer draws to. The surface is valid from surfaceCreated
 * until surfaceDestroyed; the flag is static, as the activity's pre-draw check is.
 */
public class OMSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Volatile, so a read on another thread sees the value set by the latest holder callback.
     */
    private static volatile boolean sIsValidSurface = false;

    /**
     * Static native entry points, as in OMLifecycleEvents: no native pointer exists for a view
     * that Java creates.
     */
    private static native void nativeOnSurfaceChanged(Surface surface, int width, int height);
    private static native void nativeOnSurfaceDestroyed();

    public OMSurfaceView(Context context) {
        super(context);
        // Without this registration none of the three callbacks below run, and the native side
        // never hears of the surface.
        getHolder().addCallback(this);
    }

    public static boolean getIsValidSurface() {
        return sIsValidSurface;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        sIsValidSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceCreated sends nothing native. The renderer gets the surface and its size only
        // here, again on each change.
        nativeOnSurfaceChanged(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before the native call, so the pre-draw check already fails while the native
        // side lets go of the surface.
        sIsValidSurface = false;
        nativeOnSurfaceDestroyed();
    }
}
