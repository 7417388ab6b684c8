package com.netease.bluebox.imageselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ImageItem;
import unnamed.ImageSelectManager;

/** The picker the post editor starts through ImageSelectManager, over the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {
    final List<ImageItem> confirmed = new ArrayList<>();
    boolean cancelled;

    /** Puts pictures (id, folder) in the media store the way its provider answers, starts the picker. */
    ImageSelectActivity open(int max, Object[]... pictures) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        for (Object[] picture : pictures) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, picture[0] + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.WIDTH, 40);
            values.put(MediaStore.Images.Media.HEIGHT, 30);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + picture[1] + "/");
            values.put(MediaStore.Images.Media.BUCKET_ID, (String) picture[1]);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, (Integer) picture[0]);
            from.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        ImageSelectManager.getInstance().setMaxCount(max).setCallback(new ImageSelectManager.Callback() {
            @Override
            public void onConfirm(List<ImageItem> list) {
                confirmed.addAll(list);
            }

            @Override
            public void onCancel() {
                cancelled = true;
            }
        }).start(from);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(ImageSelectActivity.class, next).setup().get();
    }

    static RecyclerView grid(Activity a) {
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.recyclerview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid;
    }

    static void tap(RecyclerView grid, int i) {
        grid.layout(0, 0, 480, 1600);
        grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoPicturesSelectedAndConfirmedAreHandedToTheCaller() throws Exception {
        ImageSelectActivity a = open(9, new Object[]{1, "cam"}, new Object[]{2, "cam"}, new Object[]{3, "shots"});
        RecyclerView grid = grid(a);
        assertEquals(3, grid.getAdapter().getItemCount());
        for (unnamed.ImageFolder f : (java.util.List<unnamed.ImageFolder>) new unnamed.LocalImageLoader(a.getContentResolver()).observeBuckets().toBlocking().first()) System.out.println("DBG " + f.name + " " + f.coverPath + " " + f.images.size() + " " + f.images.get(0).thumbnail + " " + f.images.get(0).uri);
        TextView submit = (TextView) a.findViewById(R.id.submit_btn);

        tap(grid, 2);
        tap(grid, 0);
        assertTrue(submit.isEnabled());
        submit.performClick();

        assertEquals(2, confirmed.size());
        // newest first in the grid: the oldest picked first, then the newest
        assertEquals("1.jpg", confirmed.get(0).displayName);
        assertEquals("3.jpg", confirmed.get(1).displayName);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + confirmed.get(1).id, confirmed.get(1).uri);
        assertTrue(a.isFinishing());
        assertNull(ImageSelectManager.getInstance().getView());
    }
}
