/*
 * Looks up a contact's photo by querying the contacts Data table through a ContentResolver,
 * filtering on the raw contact id and the photo MIME type. It returns the PHOTO blob from the
 * first matching row, or null when there is no cursor or no row.
 */
package com.jalsator.runtime;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

public class OMContactPhotoHelper {
    public static byte[] getImageFromContact(ContentResolver contentResolver, long contactId,
                                             boolean preferHighResImageVariant) {
        byte[] imageData = null;

        // Do a query to extract the photo for this contact
        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds
                        .Photo.PHOTO},
                ContactsContract.Data.RAW_CONTACT_ID + " = ?" + " AND " +
                        ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {Long.toString(contactId), ContactsContract.CommonDataKinds.
                        Photo.CONTENT_ITEM_TYPE}, null);
        // query may return null; the method then returns null without logging anything.
        if (cursor != null) {
            try {
                // Only the first matching row is read, and column 0 is the single projected PHOTO
                // column.
                if (cursor.moveToFirst()) {
                    imageData = cursor.getBlob(0);
                } else {
                    android.util.Log.d("jalsator", "ContactPhoto: Missing photo for contact: " +
                            contactId);
                }
            } finally {
                // Closing in finally releases the cursor even if getBlob throws.
                cursor.close();
            }
        }

        return imageData;
    }
}
