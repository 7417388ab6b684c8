/*
 * Checks the rules the post screens depend on, using the same BackendStub set-up and
 * ThreadJobsTest's looper helpers. One test runs the edit presenter against a hand-made view, with
 * no activity at all. The rest open ThreadEditActivity or ThreadDetailActivity on posts seeded in
 * the stub and poll until the screen, a dialog, a popup or a toast changes. Before each test the
 * registered device's token is mapped back to a stub user id, so posts added with that id belong
 * to the signed-in user and can be edited or managed.
 */
package com.netease.bluebox.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.domain.model.ThreadEditInfo;
import com.netease.bluebox.domain.model.ThreadInfo;
import com.netease.bluebox.imageselect.ImageSelectActivity;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.team.TeamTest;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.netease.bluebox.thread.ui.ThreadEditActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import unnamed.AccountLoginManager;
import unnamed.ErrorReporter;
import unnamed.MessageCallback;
import unnamed.ThreadEditPresenterImpl;
import unnamed.ThreadEditorContract;

/** What the post jobs rest on: the editor's empty-body check, editing one's own post, the manage menu, a missing post. */
@RunWith(RobolectricTestRunner.class)
public class ThreadRulesTest {
    static BackendStub backend;
    /**
     * Stub user id behind the device token. Posts added with it are owned by the signed-in user.
     */
    int me;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @Before
    public void device() {
        me = backend.userOfToken(AccountLoginManager.getInstance().registerDevice().toBlocking().first().strToken);
    }

    @Test
    public void aPostWithoutAValidBodyIsRefusedBeforeAnythingIsSent() throws Exception {
        // One-element arrays let the anonymous classes below write results that the test reads
        // afterwards.
        final ThreadEditInfo[] shown = new ThreadEditInfo[1];
        final String[] error = new String[1];
        final MessageCallback errors = new ErrorReporter() {
            public void onCodeValue(int source, int code) {}
            // Joins source and message with a space, which is the exact form the final assert
            // compares: source 3 and the refusal text.
            public void onCodeMessage(int source, String message) { error[0] = source + " " + message; }
        };
        ThreadEditPresenterImpl presenter = new ThreadEditPresenterImpl(new ThreadEditorContract.ThreadEditView() {
            public void setPresenter(ThreadEditorContract.ThreadEditPresenter p) {}
            public MessageCallback getErrorHandler() { return errors; }
            public void showEditInfo(ThreadEditInfo info) { shown[0] = info; }
            public void setLoading(boolean loading) {}
            public void setSubmitEnabled(boolean enabled) {}
            // A publish also lands in error[0], as "published <id>". If the check let the body
            // through, the final assert would fail on that text.
            public void setStatus(int threadId) { error[0] = "published " + threadId; }
        }, 1, 0, -1, 2, new ArrayList<Integer>());
        // start() delivers the edit info through showEditInfo, and its life is expected to start
        // at 3600.
        presenter.start();
        assertEquals(3600, shown[0].life);
        shown[0].title = "Only a title";
        // The title is filled in, but the body holds only a script element, which the check must
        // not count as content.
        shown[0].content = "<script>alert(1)</script>";
        presenter.submit();
        ThreadJobsTest.idle(300);
        assertEquals("3 请输入有效内容", error[0]);
    }

    @Test
    public void theAuthorEditsAPostAndTheChangeIsSaved() throws Exception {
        // Owned by the device user, so the editor opened in mode 2 on this id may load and save
        // it.
        int id = backend.addThread(me, 0, ThreadJobsTest.post("Cave guide", "<p>North cave</p>"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadEditActivity.class)
                .putExtra("mode", 2).putExtra("id", id);
        ThreadEditActivity edit = Robolectric.buildActivity(ThreadEditActivity.class, intent).setup().get();
        View page = edit.getSupportFragmentManager().getFragments().get(0).getView();
        EditText title = (EditText) page.findViewById(R.id.title);
        // Polls up to 5 s until the saved post's title fills the field, which shows the post has
        // loaded into the editor.
        for (int i = 0; i < 100 && title.getText().length() == 0; i++) ThreadJobsTest.idle(50);
        assertEquals("Cave guide", title.getText().toString());
        // The body must come back exactly as stored, before any change is made.
        assertEquals("<p>North cave</p>", ((RichEditor) page.findViewById(R.id.html)).getHtml());

        ((RichEditor) page.findViewById(R.id.html)).new Bridge().onTextChange("<p>North cave, east exit</p>");
        title.setText("Cave guide II");
        ThreadJobsTest.idle(100);
        edit.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        Intent opened = null;
        // The same polling as ThreadJobsTest.nextStarted, written inline.
        for (int i = 0; i < 100 && opened == null; i++) {
            ThreadJobsTest.idle(50);
            opened = shadowOf(edit).getNextStartedActivity();
        }
        assertNotNull("saving opens the post", opened);
        // Saving reopens the same post id rather than creating a new one.
        assertEquals(id, opened.getIntExtra("id", 0));
        ThreadInfo saved = ApiService.getInstance().threadSource.getThread(id, null).toBlocking().first();
        assertEquals("Cave guide II", saved.title);
        assertTrue(saved.getContent(), saved.getContent().contains("east exit"));
    }

    @Test
    public void backFromThePicturesWhoseUploadFailedReturnsToThePostBeingEdited() throws Exception {
        int id = backend.addThread(me, 0, ThreadJobsTest.post("Cave guide", "<p>North cave</p>"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadEditActivity.class)
                .putExtra("mode", 2).putExtra("id", id);
        ThreadEditActivity edit = Robolectric.buildActivity(ThreadEditActivity.class, intent).setup().get();
        View page = edit.getSupportFragmentManager().getFragments().get(0).getView();
        EditText title = (EditText) page.findViewById(R.id.title);
        for (int i = 0; i < 100 && title.getText().length() == 0; i++) ThreadJobsTest.idle(50);
        title.setText("Cave guide II");
        // a picture from the gallery is put in; the file host is out of reach, so its upload fails
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "cave.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/cam/");
        Cursor row = edit.getContentResolver().query(edit.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        File photo = new File(row.getString(0));
        // The parent folders named by the path may not exist yet, and FileOutputStream does not
        // create them.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 8x8 JPEG is written so the picker has a decodable image at that path.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        page.findViewById(R.id.picture).performClick();
        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class, ThreadJobsTest.nextStarted(edit)).setup().get();
        View grid = TeamTest.laidOut(picker.findViewById(R.id.recyclerview));
        ((RecyclerView) grid).findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.submit_btn).performClick();
        TextView tip = (TextView) page.findViewById(R.id.tip_text);
        // Polls up to 5 s for the tip text that offers the failed pictures' stage.
        for (int i = 0; i < 100 && !"图片上传失败，点击查看".equals(tip.getText().toString()); i++) ThreadJobsTest.idle(50);
        tip.performClick(); // the failed pictures' stage
        ThreadJobsTest.idle(300);
        // The failed-pictures stage has replaced the editor page.
        assertFalse(page.isShown());
        edit.onBackPressed();
        ThreadJobsTest.idle(300);
        // Back leaves that stage without closing the editor, and the title typed before the upload
        // is still there.
        assertFalse(edit.isFinishing());
        assertTrue(page.isShown());
        assertEquals("Cave guide II", title.getText().toString());
    }

    @Test
    public void aMissingPostShowsTheBackendsAnswerAndLeaves() throws Exception {
        // No thread with id 9999 is added to the stub, so the load fails and the screen shows the
        // backend's error message in a dialog.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadDetailActivity.class).putExtra("id", 9999);
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) ThreadJobsTest.idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ThreadJobsTest.texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(text, text.contains("no thread 9999"));
        // Dismissing the error dialog is what finishes the detail activity.
        dialog.dismiss();
        ThreadJobsTest.idle(100);
        assertTrue(detail.isFinishing());
    }

    /**
     * Opens a post and waits for "Cave guide", the title both posts in the manage test carry. It
     * returns the activity even if the title never appears.
     */
    static ThreadDetailActivity openLoaded(int id) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadDetailActivity.class).putExtra("id", id);
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        ThreadJobsTest.idleUntilShown(detail, "Cave guide");
        return detail;
    }

    @Test
    public void onlyWhoMayManageAPostGetsItsMenuAndDeletingThereRemovesIt() throws Exception {
        // Added by a fresh user with no fields, so the signed-in device user does not own it.
        int others = backend.addThread(backend.addUser(new java.util.HashMap<String, Object>()), 0,
                ThreadJobsTest.post("Cave guide", "<p>theirs</p>"));
        openLoaded(others).findViewById(R.id.secondary_activity_appbar_img3).performClick();
        ThreadJobsTest.idle(100);
        // Tapping the manage button on someone else's post opens no popup at all.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        int mine = backend.addThread(me, 0, ThreadJobsTest.post("Cave guide", "<p>mine</p>"));
        ThreadDetailActivity detail = openLoaded(mine);
        detail.findViewById(R.id.secondary_activity_appbar_img3).performClick();
        ThreadJobsTest.idle(100);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) menu.getContentView().findViewById(R.id.list);
        // The owner's menu has exactly two rows: edit first, delete second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("编辑", list.getAdapter().getItem(0));
        // The row view is built straight from the adapter and clicked, so deletion must hang on
        // the row's own click listener rather than the ListView's item click.
        TextView delete = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        ThreadJobsTest.idle(100);
        // Deletion goes through a confirm dialog, and only its positive button sends it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) ThreadJobsTest.idle(50);
        assertEquals("帖子删除成功", ShadowToast.getTextOfLatestToast());
        try {
            // toBlocking().first() rethrows the failed fetch as a RuntimeException, and its cause
            // must carry the 404 the stub gives for a deleted post.
            ApiService.getInstance().threadSource.getThread(mine, null).toBlocking().first();
            throw new AssertionError("the post is still there");
        } catch (RuntimeException gone) {
            assertTrue(String.valueOf(gone.getCause()), String.valueOf(gone.getCause()).contains("404"));
        }
    }
}
