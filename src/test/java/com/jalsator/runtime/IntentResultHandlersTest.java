/*
 * Tests the helpers that start an activity for a result and report how it ended: a mail composer,
 * an SMS composer and an image picker. Each test attaches a peer pointer, calls the helper, and
 * then answers the started activity through the launched activity's shadow, as the other app
 * would. It checks the intent that was started and the recorded native call. The picker also
 * resolves the returned URI through a test provider, so a found row, a row without a file path, a
 * missing row and a cancel are all covered.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The composers and the image picker: an activity started for a result that reaches native code. */
@RunWith(RobolectricTestRunner.class)
public class IntentResultHandlersTest {
    private ShadowActivity mActivity;

    @Before
    public void setUp() {
        AndroidHost.install();
        // Keeps the shadow of the launched activity, the one whose started activities and results
        // the tests drive.
        mActivity = shadowOf(AndroidHost.launch().get());
    }

    /** Answers the activity started last with the result, as the started activity would. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the next started-for-result intent from the shadow's queue, so each answer pairs
        // with the single start made just before it.
        final ShadowActivity.IntentForResult started = mActivity.getNextStartedActivityForResult();
        // Delivering the result runs the activity's result handling, which is how the helpers'
        // callbacks are reached.
        mActivity.receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    @Test
    public void mailComposerGetsOnlyTheGivenExtrasAndReportsItsEnd() {
        final OMMailSender sender = new OMMailSender();
        NativeRuntime.attach(sender, 11);
        // The CC and BCC arguments are null.
        sender.showEmail("Subject", new String[] { "a@example.com" }, null, null, "<b>Body</b>", false);

        final Intent intent = answer(Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/html", intent.getType());
        assertArrayEquals(new String[] { "a@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("<b>Body</b>", intent.getStringExtra(Intent.EXTRA_TEXT));
        // Null CC and BCC arrays produce no extras at all, not empty ones.
        assertFalse(intent.hasExtra(Intent.EXTRA_CC) || intent.hasExtra(Intent.EXTRA_BCC));
        // Native code receives 0 here although the answer was RESULT_OK, which is -1; the SMS test
        // answers RESULT_CANCELED and also sees 0.
        assertArrayEquals(new Object[] { 11L, 0 }, NativeRuntime.calls("nativeOnMailFinish").get(0));
    }

    @Test
    public void smsComposerGetsTheRecipientsAndBodyAndReportsItsEnd() {
        final OMMessageSender sender = new OMMessageSender();
        NativeRuntime.attach(sender, 12);
        sender.showSMS("Hello", new String[] { "123", "456" });

        final Intent intent = answer(Activity.RESULT_CANCELED, null);
        assertEquals("vnd.android-dir/mms-sms", intent.getType());
        // Each recipient is followed by a semicolon, so "123" and "456" become "123;456;".
        assertEquals("123;456;", intent.getStringExtra("address"));
        assertEquals("Hello", intent.getStringExtra("sms_body"));
        assertArrayEquals(new Object[] { 12L, 0 }, NativeRuntime.calls("nativeOnMessageFinish").get(0));
    }

    @Test
    public void imagePickerReportsThePickedImageOrNone() {
        Robolectric.setupContentProvider(PickedImages.class, "picked");
        final OMImagePicker picker = new OMImagePicker("image/*");
        NativeRuntime.attach(picker, 13);

        picker.startPicking();
        final Intent intent = answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        assertEquals(Intent.ACTION_PICK, intent.getAction());
        assertEquals("image/*", intent.getType());
        // The path comes from the row's DATA column. The URI is built from the row's _ID, 42,
        // under the external images table, not taken from the returned data URI.
        assertArrayEquals(new Object[] { 13L, "/sdcard/DCIM/cat.jpg", Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42") },
                NativeRuntime.calls("nativeOnImagePicked").get(0));

        picker.startPicking();
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled pick reports null for both the path and the URI.
        assertArrayEquals(new Object[] { 13L, null, null }, NativeRuntime.calls("nativeOnImagePicked").get(1));

        // a gallery that keeps no file path, and one that has no row for the pick
        picker.startPicking();
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/no-path")));
        // Without a DATA column the path is null, yet the URI is still built from _ID 42.
        assertArrayEquals(new Object[] { 13L, null, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42") },
                NativeRuntime.calls("nativeOnImagePicked").get(2));
        picker.startPicking();
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/none")));
        // With no row at all the path is null and the picked URI is passed on unchanged.
        assertArrayEquals(new Object[] { 13L, null, Uri.parse("content://picked/none") }, NativeRuntime.calls("nativeOnImagePicked").get(3));
    }

    /** A gallery holding one image, without its file path at "no-path", and nothing at "none". */
    public static class PickedImages extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI's last segment selects the case: "no-path" leaves out the DATA column, and
            // "none" returns no rows.
            final boolean withPath = !uri.getLastPathSegment().equals("no-path");
            final MatrixCursor cursor = new MatrixCursor(withPath
                    ? new String[] { BaseColumns._ID, MediaStore.Images.ImageColumns.DATA } : new String[] { BaseColumns._ID });
            if (!uri.getLastPathSegment().equals("none")) {
                cursor.addRow(withPath ? new Object[] { 42L, "/sdcard/DCIM/cat.jpg" } : new Object[] { 42L });
            }
            return cursor;
        }
    }
}
