/*
 * Drives the image picker end to end under Robolectric. open stores pictures through the content
 * resolver, sets the max count and a callback on the ImageSelectManager singleton, starts the
 * picker from a throwaway activity, and builds ImageSelectActivity from the intent that start
 * fired. The grid, tap and badge helpers lay the picker's RecyclerView out at a fixed 480x1600 so
 * that every position has a bound view holder before it is read or clicked. Each test checks what
 * reached the callback fields, and that the manager gives up its view once the picker ends.
 */
package com.netease.bluebox.imageselect;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ImageItem;
import unnamed.ImageSelectManager;

/** The picker the post editor starts through ImageSelectManager, over the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {
    /**
     * Filled by onConfirm. JUnit makes a new instance for each test, so this list and cancelled
     * start empty and false in every test.
     */
    final List<ImageItem> confirmed = new ArrayList<>();
    boolean cancelled;

    /** Puts pictures (id, folder) in the media store the way its provider answers, starts the picker. */
    ImageSelectActivity open(int max, Object[]... pictures) throws Exception {
        // Serves only as the context for the inserts and start, and as the shadow whose started
        // intents are read.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        for (Object[] picture : pictures) {
            ContentValues values = new ContentValues();
            // The first element of a picture gives both its file name and its DATE_MODIFIED, so a
            // larger id is a newer picture. The second element is the folder, used as both the
            // relative path and the bucket id.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, picture[0] + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.WIDTH, 40);
            values.put(MediaStore.Images.Media.HEIGHT, 30);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + picture[1] + "/");
            // Each picture must be {Integer, String}; any other element types make these casts
            // throw ClassCastException.
            values.put(MediaStore.Images.Media.BUCKET_ID, (String) picture[1]);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, (Integer) picture[0]);
            from.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The max count and callback are set on the shared singleton, so every test overwrites
        // whatever the previous test left there.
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
        // Polls rather than reading the next intent once: up to 100 rounds of a 20 ms sleep plus a
        // main-looper flush, about two seconds. If no intent turns up, next stays null and
        // building the activity below fails.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(ImageSelectActivity.class, next).setup().get();
    }

    static RecyclerView grid(Activity a) {
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.recyclerview);
        // Robolectric runs no real layout pass, so the grid is measured and laid out by hand;
        // without this, findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid;
    }

    static void tap(RecyclerView grid, int i) {
        // Lays the grid out again before each tap so that holders changed by an earlier click are
        // bound again.
        grid.layout(0, 0, 480, 1600);
        grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        // Flushes work posted by the click so the selection and badges are updated before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoPicturesSelectedAndConfirmedAreHandedToTheCaller() throws Exception {
        ImageSelectActivity a = open(9, new Object[]{1, "cam"}, new Object[]{2, "cam"}, new Object[]{3, "shots"});
        RecyclerView grid = grid(a);
        assertEquals(3, grid.getAdapter().getItemCount());
        TextView submit = (TextView) a.findViewById(R.id.submit_btn);

        // With ids 1, 2 and 3, the grid holds 3.jpg, 2.jpg, 1.jpg, so position 2 is 1.jpg and
        // position 0 is 3.jpg.
        tap(grid, 2);
        tap(grid, 0);
        assertTrue(submit.isEnabled());
        submit.performClick();

        assertEquals(2, confirmed.size());
        // newest first in the grid: the oldest picked first, then the newest
        assertEquals("1.jpg", confirmed.get(0).displayName);
        assertEquals("3.jpg", confirmed.get(1).displayName);
        // The expected uri is the external images content URI with the row id appended.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + confirmed.get(1).id, confirmed.get(1).uri);
        assertTrue(a.isFinishing());
        // After a confirm, the manager no longer holds the picker's view.
        assertNull(ImageSelectManager.getInstance().getView());
    }

    static String badge(RecyclerView grid, int i) {
        grid.layout(0, 0, 480, 1600);
        // Reads the checkbox text, which holds the picture's place in the selection order and is
        // empty when the picture is unselected.
        return ((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkbox)).getText().toString();
    }

    @Test
    public void selectionStopsAtTheMaxBadgesRenumberFoldersFilterAndBackCancels() throws Exception {
        ImageSelectActivity a = open(2, new Object[]{1, "cam"}, new Object[]{2, "cam"}, new Object[]{3, "shots"});
        RecyclerView grid = grid(a);
        tap(grid, 0);
        tap(grid, 1);
        // With a max of 2, this third pick is refused: a toast shows the limit and the badge stays
        // empty.
        tap(grid, 2);
        assertEquals("您最多只能一次选择2张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("", badge(grid, 2));
        // Unselecting the first pick renumbers the one left, so position 1 goes from "2" to "1".
        tap(grid, 0);
        assertEquals("", badge(grid, 0));
        assertEquals("1", badge(grid, 1));

        // the folder list: all pictures first, then each folder; picking one shows its pictures
        a.findViewById(R.id.select_bucket_btn).performClick();
        RecyclerView buckets = (RecyclerView) a.findViewById(R.id.buckets).findViewById(R.id.recyclerview);
        buckets.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        buckets.layout(0, 0, 480, 800);
        // Three rows: the all-pictures entry, then one row for each of the two folders.
        assertEquals(3, buckets.getAdapter().getItemCount());
        TextView all = (TextView) buckets.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name);
        assertEquals("所有图片（3）", all.getText().toString());
        // The folder row at position 2 holds the two cam pictures, as the grid count of 2 shows
        // after the click.
        buckets.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());

        // Back ends the picker through onCancel, and nothing is confirmed even though one picture
        // was still selected.
        a.onBackPressed();
        assertTrue(cancelled);
        assertTrue(confirmed.isEmpty());
        assertNull(ImageSelectManager.getInstance().getView());
    }

    @Test
    public void thePreviewPagesThroughTheSelectionAndUncheckingLeavesOneToSend() throws Exception {
        ImageSelectActivity a = open(9, new Object[]{1, "cam"}, new Object[]{2, "cam"});
        RecyclerView grid = grid(a);
        tap(grid, 0);
        tap(grid, 1);
        // The app-bar text button opens the preview of the current selection.
        a.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        ImageSelectPreviewActivity preview = Robolectric.buildActivity(ImageSelectPreviewActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        TextView title = (TextView) preview.findViewById(R.id.secondary_activity_appbar_title);
        TextView submit = (TextView) preview.findViewById(R.id.submit_btn);
        // The title reads page/total, and the send button reads selected/max.
        assertEquals("1/2", title.getText().toString());
        assertEquals("发送(2/9)", submit.getText().toString());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) preview.findViewById(R.id.viewpager);
        // Jumps without a smooth scroll, so the page change and the title update happen at once.
        pager.setCurrentItem(1, false);
        assertEquals("2/2", title.getText().toString());

        // unchecking the shown picture takes it out of the selection, in the grid too
        preview.findViewById(R.id.check).performClick();
        assertEquals("发送(1/9)", submit.getText().toString());
        // Picks were grid position 0 (2.jpg), then position 1 (1.jpg), so preview page 2 is 1.jpg;
        // unchecking it clears badge 1 and leaves 2.jpg to send.
        assertEquals("", badge(grid, 1));
        submit.performClick();
        assertEquals(1, confirmed.size());
        assertEquals("2.jpg", confirmed.get(0).displayName);
        assertTrue(preview.isFinishing());
    }
}
