/*
 * Runs native jobs on an Android looper thread, either the one behind a given Handler or a
 * HandlerThread this object creates and owns. scheduleJob posts a job ID for the native side, and
 * quit stops only an owned thread.
 */
package com.jalsator.runtime;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class OMLooper {
    @SuppressWarnings("unused")
    private long mNativePtr = 0;

    @SuppressWarnings("unused")
    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private final Handler mHandler;
    private final HandlerThread mHandlerThread;

    public OMLooper(Handler handler)
    {
        mHandler = handler;
        mHandlerThread = null;
    }

    public OMLooper(String name)
    {
        mHandlerThread = new HandlerThread(name);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public boolean isCurrentThread()
    {
        return mHandler.getLooper() == Looper.myLooper();
    }
    
    public void scheduleJob(final int jobId)
    {
        // Create a wrapper of nativeOnExecuteJob(jobId) so we can schedule it
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mNativePtr is read when the job runs, not when it is posted.
                nativeOnExecuteJob(mNativePtr, jobId);
            }
        });
    }

    public void quit()
    {
        // A wrapped Handler's thread is left running; quitting an owned thread's looper means jobs
        // still queued are not run.
        if(mHandlerThread != null)
            mHandlerThread.quit();
    }

    // Native callback for executing a scheduled job
    private native void nativeOnExecuteJob(long nativePtr, int jobId);
}
