/*
 * Robolectric tests check AlbumActivity against the albums BackendStub keeps for the signed-in
 * guest and for another user. Before each test the backend is started, the guest signs in, and
 * every picture left in the guest's album is deleted through the api. open builds the activity and
 * pumps until the title shows the count loaded from the backend. grid measures and lays out the
 * RecyclerView at 480x1600 so its view holders exist and can be clicked. The title counts pictures
 * out of nine, the album limit these tests exercise.
 */
package com.netease.bluebox.album;

import static com.netease.bluebox.fragment.ScoreFragmentTest.signInGuest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;
import com.netease.ypw.android.business.activity.ImagePagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import com.netease.bluebox.api.ApiService;

/** A user's album (AlbumActivity, from the profile screen) over the album the backend keeps. */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    private BackendStub backend;
    /**
     * The guest's user id, which is the same in every test.
     */
    private int me;

    @Before
    public void signIn() throws Exception {
        backend = BackendStub.start();
        me = signInGuest();
        // the guest user stays the same across tests: its album starts empty
        for (com.fasterxml.jackson.databind.JsonNode picture : backend.getAlbum(me)) {
            // Each delete blocks, so the album is empty before the test builds any activity.
            ApiService.getInstance().api.deleteAlbumImage(picture.get("id").asInt()).toBlocking().first();
        }
    }

    static void addPictures(BackendStub backend, int uid, int count) {
        for (int i = 0; i < count; i++) {
            Map<String, Object> picture = new HashMap<>();
            picture.put("url", "http://img/" + uid + "/" + i + ".jpg");
            picture.put("width", 40);
            picture.put("height", 30);
            backend.addAlbumImage(uid, picture);
        }
    }

    /**
     * Waits up to 100 rounds of 20 ms for the title to take its counted form, which shows the
     * album has loaded.
     */
    static AlbumActivity open(Intent intent) throws Exception {
        AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        TextView title = (TextView) a.findViewById(R.id.secondary_activity_appbar_title);
        for (int i = 0; i < 100 && !title.getText().toString().startsWith("相册("); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    static RecyclerView grid(Activity a) {
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.recyclerview);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid;
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.secondary_activity_appbar_title)).getText().toString();
    }

    @Test
    public void myAlbumShowsOpensTheViewerAndDeletesTheSelectedPicture() throws Exception {
        addPictures(backend, me, 2);
        // The second picture's id, which must be the only one left after the first is deleted.
        int kept = backend.getAlbum(me).get(1).get("id").asInt();
        AlbumActivity a = open(new Intent(Robolectric.setupActivity(Activity.class), AlbumActivity.class));
        // Two of nine pictures; the bottom bar stays visible while the album can still take more.
        assertEquals("相册(2/9)", title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_bar).getVisibility());

        // a picture opens the viewer on it, its report going to my album
        grid(a).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
        // The extras i, l and u carry the tapped index, the list of both pictures and the album
        // owner's id.
        assertEquals(1, viewer.getIntExtra("i", -1));
        assertEquals(2, viewer.getParcelableArrayListExtra("l").size());
        assertEquals(me, viewer.getIntExtra("u", 0));

        // edit, pick the first, delete it
        a.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        grid(a).findViewHolderForAdapterPosition(0).itemView.performClick();
        a.findViewById(R.id.submit_btn).performClick();
        // The delete goes through the backend, so the title is polled until the count drops.
        for (int i = 0; i < 100 && !"相册(1/9)".equals(title(a)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("相册(1/9)", title(a));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.getAlbum(me).size());
        // The surviving id confirms that position 0 was the one removed.
        assertEquals(kept, backend.getAlbum(me).get(0).get("id").asInt());
    }

    @Test
    public void aFullAlbumTakesNoMoreAndAnotherUsersAlbumIsViewOnly() throws Exception {
        addPictures(backend, me, 9);
        AlbumActivity mine = open(new Intent(Robolectric.setupActivity(Activity.class), AlbumActivity.class));
        assertEquals("相册(9/9)", title(mine));
        // At nine pictures the bottom bar is hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.bottom_bar).getVisibility());
        // the full album's tip follows the nine pictures
        assertEquals(10, grid(mine).getAdapter().getItemCount());

        Map<String, Object> fields = new HashMap<>();
        fields.put("nickname", "other");
        int other = backend.addUser(fields);
        addPictures(backend, other, 9);
        Activity from = Robolectric.setupActivity(Activity.class);
        // start with a user id opens that user's album rather than the signed-in user's.
        AlbumActivity.start(from, other);
        AlbumActivity theirs = open(shadowOf(from).getNextStartedActivity());
        assertEquals("相册(9/9)", title(theirs));
        assertEquals(View.GONE, theirs.findViewById(R.id.bottom_bar).getVisibility());
        // Another user's full album shows exactly its nine pictures, with no tip row after them.
        assertEquals(9, grid(theirs).getAdapter().getItemCount());
        // The empty button text means no edit mode is offered on someone else's album.
        assertEquals("", ((TextView) theirs.findViewById(R.id.secondary_activity_appbar_textbtn)).getText().toString());
        grid(theirs).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The viewer opened from another user's album carries that owner's id, not the signed-in
        // user's.
        assertEquals(other, shadowOf(theirs).getNextStartedActivity().getIntExtra("u", 0));
    }
}
