package com.jalsator.runtime;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Native wrapper for picking images from gallery, etc.
 */
public class OMImagePicker implements OMNativeUtil.IntentResultHandler {

    /**
     * Request code passed to startActivityForResult and matched again in onIntentResult.
     */
    static final int PICK_IMAGE = 1;

    /** pointer set by native code when the object is created */
    @SuppressWarnings("unused")
    private long mNativePtr = 0;

    /**
     * MIME type set on the ACTION_PICK intent, so it decides which content the picker offers.
     */
    private String mType;

    @SuppressWarnings("unused")
    private void setNativePtr(long nativePtr)
    {
        mNativePtr = nativePtr;
    }
    
    OMImagePicker(String type)
    {
        mType = type;
    }

    // Native function for processing a picked image
    private native void nativeOnImagePicked(long nativePtr, String path, Uri uri);
    
    // Implement the IntentResultHandler interface
    public void onIntentResult(int requestCode, int resultCode, Intent data)
    {
        // Every branch calls nativeOnImagePicked exactly once. Non-success outcomes pass null path
        // and URI, so the native side always gets one answer per pick.
        switch(requestCode)
        {
        case PICK_IMAGE:
            if(resultCode == Activity.RESULT_OK)
            {
                // The image was selected. Look up its file path and its ID in the
                // MediaStore, given the result of the intent
                final Uri resultUri = data.getData();
                // DATA supplies the file path, and _ID is used to rebuild a MediaStore content URI
                // below.
                final String[] imageColumns = { MediaStore.Images.ImageColumns.DATA,
                                          BaseColumns._ID };
                Cursor cursor = OMApplication.getApplicationContext().getContentResolver().query(
                                                                                 resultUri,
                                                                                 imageColumns,
                                                                                 null,
                                                                                 null,
                                                                                 null);
                // Only the first row of the result is read. A value that the provider has no row
                // or no column for stays unknown: no path, and no ID (-1).
                String filePath = null;
                long imageID = -1;
                try {
                    if (cursor.moveToFirst()) {
                        final int imagePathIndex = cursor.getColumnIndex(imageColumns[0]);
                        final int imageIDIndex = cursor.getColumnIndex(imageColumns[1]);

                        if (imagePathIndex >= 0)
                            filePath = cursor.getString(imagePathIndex);
                        if (imageIDIndex >= 0)
                            imageID = cursor.getLong(imageIDIndex);
                    }
                } finally {
                    cursor.close();
                }

                // For example, ID 42 gives EXTERNAL_CONTENT_URI with "/42" appended. The native
                // side gets this rebuilt URI rather than the one the picker returned, which it
                // gets only when the ID is unknown.
                final Uri contentUri = imageID < 0 ? resultUri : ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageID);
                
                nativeOnImagePicked(mNativePtr, filePath, contentUri);
            }
            else if(resultCode == Activity.RESULT_CANCELED)
            {
                Log.i("jalsator", "requestCode PICK_IMAGE with CANCELED result in ImagePicker onActivityResult");
                // Null path and URI tell the native side that no image was picked.
                nativeOnImagePicked(mNativePtr, null, null);
            }
            else
            {
                Log.i("jalsator", "requestCode PICK_IMAGE with unknown resultCode: "+resultCode+" in ImagePicker onActivityResult");
                nativeOnImagePicked(mNativePtr, null, null);    
            }
            break;
        default:
            Log.i("jalsator", "Unknown requestCode returned in ImagePicker onActivityResult: "+requestCode);
            nativeOnImagePicked(mNativePtr, null, null);
            break;
        }
    }

    
    /**
     * Registers this object as the result handler before the picker activity starts, so the result
     * is delivered to onIntentResult.
     */
    void startPicking()
    {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(mType);
        OMNativeUtil.startIntentWithResultHandler(
                OMActivityLifecycleHandler.getActivity(),
                this,
                intent,
                PICK_IMAGE);
    }
}
