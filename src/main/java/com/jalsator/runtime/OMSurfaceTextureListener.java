/*
 * Forwards SurfaceTexture frame-available callbacks to a native object: startListening registers
 * this listener on the texture and stopListening removes it, and frames are passed on only once
 * setNativePtr has stored a non-zero pointer.
 */
package com.jalsator.runtime;

import android.graphics.SurfaceTexture;

public class OMSurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
	
	private long mNativePtr;
	private SurfaceTexture mSurfaceTexture;
	
	OMSurfaceTextureListener (SurfaceTexture texture) {
		mNativePtr = 0;
		mSurfaceTexture = texture;
	}
	
	void startListening() {
		mSurfaceTexture.setOnFrameAvailableListener(this);
	}
	
	void stopListening() {
		mSurfaceTexture.setOnFrameAvailableListener(null);
	}
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Zero means no native target yet, so the frame is dropped.
		if (mNativePtr != 0) {
			nativeOnFrameAvailable(mNativePtr);
		}
	}
	
	private native void nativeOnFrameAvailable(long nativePtr);
	
	private void setNativePtr(long ptr) {
		mNativePtr = ptr;
	}
}
