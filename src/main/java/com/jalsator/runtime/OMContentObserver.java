/*
 * Forwards Android content-change notifications to native code, passing the stored native pointer,
 * the changed Uri and the self-change flag. The observer registers itself with a ContentResolver,
 * and the deliverSelfNotifications value chosen at registration is what the framework later reads
 * back. Callbacks carry whatever pointer setNativePtr last stored, and that pointer is 0 until it
 * is set.
 */
package com.jalsator.runtime;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

// Tracks registration so that register and unregister are only passed on once.
public class OMContentObserver extends ContentObserver {
    private boolean mIsRegistered;
    private long mNativePtr;
    private boolean mDeliverSelfNotifications;

    public OMContentObserver(Handler handler) {
        super(handler);
    }

    /**
     * The one-argument form calls the two-argument form with a null Uri, so native code has a
     * single entry point.
     */
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    public void onChange(boolean selfChange,  Uri uri) {
        nativeOnChange(mNativePtr, uri, selfChange);
    }
    private native void nativeOnChange(long nativePtr, Uri uri, boolean selfChange);

    public boolean deliverSelfNotifications() {
        return mDeliverSelfNotifications;
    }

    public void registerForContentResolver(ContentResolver contentResolver, Uri uri,
                                           boolean notifyForDescendents, boolean deliverSelfNotifications) {
        if (!mIsRegistered) {
            // This is stored before registering so that deliverSelfNotifications already reports
            // the requested value when the framework checks it.
            mDeliverSelfNotifications = deliverSelfNotifications;
            mIsRegistered = true;
            contentResolver.registerContentObserver(uri, notifyForDescendents, this);
        } else {
            android.util.Log.i("jalsator", "Not registering contentResolver for " +
                    "uri " + uri +
                    " since it was already mIsRegistered");
        }
    }

    public void setNativePtr(long nativePtr) {
        this.mNativePtr = nativePtr;
    }

    /**
     * Clearing the flag lets a later registerForContentResolver register again; a second
     * unregister only logs.
     */
    public void unregisterFromContentResolver(ContentResolver contentResolver) {
        if (mIsRegistered) {
            mIsRegistered = false;
            contentResolver.unregisterContentObserver(this);
        } else {
            android.util.Log.i("jalsator", "Not unregistering contentResolver since it " +
                    "was never mIsRegistered");
        }
    }
}
