/*
 * Saves encoded image bytes as a new external MediaStore image and returns the new row's URI as a
 * string, or null on failure.
 */
package com.jalsator.runtime;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class OMMediaStoreHelper {

    public static String writeImageToMediaStore(ContentResolver cr, byte[] image, ContentValues cv) {
        // cv holds the row's column values; a null URI from insert skips straight to the null
        // return.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

        if (uri != null) {
            OutputStream fos = null;
            try {
                try {
                    fos = cr.openOutputStream(uri);
                    fos.write(image);
                    // The finally block closes the stream before this value is returned; a close
                    // that throws still ends in the catch, which deletes the row.
                    return uri.toString();
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
            } catch (IOException e) {
                Log.e("jalsator", "Error writing image to media store: " + e.toString());
                // When the write fails, the inserted row is left empty in the database,
                // so delete that empty row.
                cr.delete(uri, null, null);
            }
        }
        return null;
    }
}
