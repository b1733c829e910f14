/*
 * Passes each primary clip change to native code, but only once a nonzero pointer has been set
 * through the private setNativePtr; until then changes are ignored.
 */
package com.jalsator.runtime;

import android.content.ClipboardManager;

/**
 * Forwards primary clip changes to the native object.
 */
public class OMClipboardChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {
  private long mNativePtr = 0;

  private native void nativeOnPrimaryClipChanged(long nativePtr);

  private void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }

  @Override
  public void onPrimaryClipChanged() {
    if (mNativePtr != 0) {
      nativeOnPrimaryClipChanged(mNativePtr);
    }
  }
}
