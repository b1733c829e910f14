/*
 * Broadcast receiver that passes every received intent, together with its context, to native code
 * along with the stored native pointer, which is 0 until setNativePtr runs.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OMCustomBroadcastReceiver extends BroadcastReceiver {
    private long mNativePtr = 0;

    /**
     * Declared final so subclasses cannot replace the forwarding to native code.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        nativeOnReceive(mNativePtr, context, intent);
    }
    private native void nativeOnReceive(long nativePtr, Context context, Intent intent);

    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }
}
