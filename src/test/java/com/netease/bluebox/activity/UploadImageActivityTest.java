/*
 * Robolectric tests cover UploadImageActivity's default path: during setup it starts a gallery
 * pick for a result, and the result it gets back decides how it finishes. pick builds the
 * activity, checks the gallery intent, feeds back the given result code and uri, and idles the
 * main looper once. It then returns the finished activity's shadow, whose result code and result
 * intent the tests read.
 */
package com.netease.bluebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Choosing a picture through UploadImageActivity (its default: from the gallery, no crop, no upload). */
@RunWith(RobolectricTestRunner.class)
public class UploadImageActivityTest {

    /** Opens the activity and answers the gallery it asks for; returns its shadow once it finished. */
    static ShadowActivity pick(int resultCode, Uri picked) {
        // By the end of setup the gallery request has already been started.
        Activity a = Robolectric.buildActivity(UploadImageActivity.class).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        // The activity is still open while the pick is pending, so any finishing that follows
        // comes from the result alone.
        assertFalse(a.isFinishing());
        // A null uri sends back a null data intent, as a cancelled picker does.
        shadowOf(a).receiveResult(gallery.intent, resultCode, picked == null ? null : new Intent().setData(picked));
        // One looper pass is enough for the result handling to finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        return shadowOf(a);
    }

    @Test
    public void aPictureChosenInTheGalleryIsHandedBack() throws Exception {
        Uri picked = Uri.fromFile(File.createTempFile("pic", ".jpg"));
        ShadowActivity a = pick(Activity.RESULT_OK, picked);
        assertEquals(Activity.RESULT_OK, a.getResultCode());
        // The uri comes back both as the result's data and as a string extra.
        assertEquals(picked, a.getResultIntent().getData());
        assertEquals(picked.toString(), a.getResultIntent().getStringExtra(UploadImageActivity.RESULT_IMAGE_URI));
    }

    @Test
    public void aCancelledChoiceOrAMissingFileEndsCancelledWithTheReason() {
        ShadowActivity cancelled = pick(Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, cancelled.getResultCode());
        assertEquals("选择图片取消或出错", cancelled.getResultIntent().getStringExtra(UploadImageActivity.RESULT_ERROR_INFO));

        // The result code is OK but the uri points at no file, so the activity ends cancelled and
        // still hands the uri back as data.
        Uri missing = Uri.fromFile(new File("/no/such/picture.jpg"));
        ShadowActivity gone = pick(Activity.RESULT_OK, missing);
        assertEquals(Activity.RESULT_CANCELED, gone.getResultCode());
        // Only the end of the error text is fixed.
        assertTrue(gone.getResultIntent().getStringExtra(UploadImageActivity.RESULT_ERROR_INFO).endsWith("no image file"));
        assertEquals(missing, gone.getResultIntent().getData());
    }
}
