package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Native wrapper for handling broadcast Intents.
 */
public class OMNativeBroadcastReceiver extends OMBroadcastReceiverHandler {
    /** pointer set by native code when the object is created */
    @SuppressWarnings("unused")
    private long mNativePtr = 0;

    @Override
    public void onReceive(BroadcastReceiver receiver, Context context, Intent intent) {
        // Intents received before the native pointer is set are logged and dropped.
        if(mNativePtr == 0)
        {
            Log.e("jalsator", 
                    "Received message in broadcast receiver (action=" 
                            + intent.getAction() 
                            + ", but don't have native function to forward to");
            return;
        }
        
        nativeOnReceive(mNativePtr, receiver, context, intent);
    }
    
    /**
     * Public, unlike the other native-pointer setters in this package.
     */
    public void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }
    
    // Native function for processing a Intent
    private native void nativeOnReceive(
            long nativePtr,
            BroadcastReceiver receiver,
            Context context,
            Intent intent);
}
