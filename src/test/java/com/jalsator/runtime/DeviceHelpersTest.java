/*
 * Tests the static device helpers against Robolectric's shadows of the system services and content
 * resolver, and against a content provider that answers only queries. Each test sets up the state
 * the helper reads, calls it once or a few times, and checks the return value, the resolver's
 * record of what was written or deleted, or the call passed on to native code. The checks cover
 * each network type and the absence of a network, a write that succeeds and one that fails, a scan
 * path and its completion, and a contact with photos and one without.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** The static device helpers: network reachability, media store, media scan, contact photos. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private Application mApplication;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
        // Kept so each test can reach the system services and the content resolver.
        mApplication = RuntimeEnvironment.getApplication();
    }

    @Test
    public void lanIsWifiOrEthernet() {
        final ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The two arrays run in step: wifi and ethernet count as LAN, mobile does not.
        final int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE };
        final boolean[] lan = { true, true, false };
        for (int i = 0; i < types.length; i++) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, types[i], 0, true,
                    NetworkInfo.State.CONNECTED));
            assertEquals(lan[i], OMNetworkReachability.isLANConnected());
        }
        // With no active network at all the helper answers false.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(OMNetworkReachability.isLANConnected());
    }

    @Test
    public void imageIsWrittenToItsRowOrTheRowIsDeleted() {
        final ContentResolver resolver = mApplication.getContentResolver();
        // The checks rely on the first insert into the images table returning row 1 and the second
        // returning row 2. The streams are registered on those row URIs so they receive what the
        // helper writes.
        final Uri first = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(first, written);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "cat");

        // On success the helper returns the inserted row's URI as a string and copies the bytes
        // into that row's stream.
        assertEquals(first.toString(), OMMediaStoreHelper.writeImageToMediaStore(resolver, new byte[] { 1, 2 }, values));
        assertArrayEquals(new byte[] { 1, 2 }, written.toByteArray());
        // The caller's content values reach the insert unchanged.
        assertEquals("cat", shadowOf(resolver).getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.TITLE));

        final Uri second = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2");
        // A stream that fails on every write, to drive the helper's failure path.
        shadowOf(resolver).registerOutputStream(second, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        // When writing fails the helper returns null and deletes the row it had just inserted,
        // which is row 2.
        assertNull(OMMediaStoreHelper.writeImageToMediaStore(resolver, new byte[] { 3 }, values));
        assertEquals(second, shadowOf(resolver).getDeletedUris().get(0));
    }

    @Test
    public void mediaScanOfTheAbsolutePathReportsItsEnd() {
        final OMMediaScannerHelper scanner = new OMMediaScannerHelper();
        // Gives the scanner peer pointer 51, which heads its forwarded call.
        NativeRuntime.attach(scanner, 51);
        final String path = new File("photo.jpg").getAbsolutePath();

        // The scanner is given a relative name, but the scan connection receives the path made
        // absolute against the working directory.
        scanner.scanMedia("photo.jpg");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        final Uri uri = Uri.parse("content://media/external/images/media/9");
        // Completion is driven by hand, as the scan connection would report it, with the absolute
        // path and a media URI.
        scanner.onScanCompleted(path, uri);
        assertArrayEquals(new Object[] { 51L, path, uri }, NativeRuntime.calls("nativeOnMediaScanned").get(0));
    }

    @Test
    public void contactPhotoIsTheFirstPhotoRowOfTheContact() {
        // Registering under the contacts authority routes the helper's contact queries to
        // ContactPhotos.
        Robolectric.setupContentProvider(ContactPhotos.class, ContactsContract.AUTHORITY);
        final ContentResolver resolver = mApplication.getContentResolver();

        // Contact 7 has two photo rows and the helper returns the first; contact 8 has no rows, so
        // the helper returns null.
        assertArrayEquals(new byte[] { 4, 2 }, OMContactPhotoHelper.getImageFromContact(resolver, 7, false));
        assertNull(OMContactPhotoHelper.getImageFromContact(resolver, 8, false));
    }

    /** Contact 7 has two photos. */
    public static class ContactPhotos extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor is built from the helper's own projection, so its single column carries
            // whatever name the helper asked for.
            final MatrixCursor cursor = new MatrixCursor(projection);
            // The contact id is expected in the first selection argument and the photo MIME type
            // in the second; any other query gets an empty cursor.
            if (selectionArgs[0].equals("7") && selectionArgs[1].equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                cursor.addRow(new Object[] { new byte[] { 4, 2 } });
                cursor.addRow(new Object[] { new byte[] { 9 } });
            }
            return cursor;
        }
    }
}
