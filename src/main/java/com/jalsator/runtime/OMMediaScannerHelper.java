/*
 * Asks the system media scanner to index a file and passes the result to the native runtime.
 * scanMedia starts the scan on the main thread, and the scanner later calls onScanCompleted with
 * this object as its listener.
 */
package com.jalsator.runtime;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class OMMediaScannerHelper implements MediaScannerConnection.OnScanCompletedListener {

    @SuppressWarnings("unused")
    private long mNativePtr = 0;

    @SuppressWarnings("unused")
    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnMediaScanned(long nativePtr, String path, Uri uri);

    public void onScanCompleted(String path, Uri uri) {
        Log.d("jalsator", "Media scan completed on path: " + path);
        // uri is null when the scan failed or the file was not added to the media database.
        nativeOnMediaScanned(mNativePtr, path, uri);
    }

    public void scanMedia(String path) {
        final File file = new File(path);
        Log.d("jalsator", "Media scan started on path: " + file.getAbsolutePath());

        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Null MIME types let the scanner infer the type from the file extension.
                MediaScannerConnection.scanFile(
                        OMApplication.getApplicationContext(),
                        new String[] { file.getAbsolutePath() }, null,
                        OMMediaScannerHelper.this);

            }
        });
    }
}
