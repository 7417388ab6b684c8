package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.im.CustomMessage.CommentAttachment;
import com.netease.bluebox.im.CustomMessage.LikeAttachment;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** IMManager as AppContext.onCreate set it up (parser registered, observers on). */
@RunWith(RobolectricTestRunner.class)
public class IMManagerTest {
    private final IMManager im = IMManager.getInstance();
    private final List<String> told = new ArrayList<>();
    private final IMManager.CountListener listener = (type, count) -> told.add(type + "=" + count);
    private String account;

    @Before
    public void setUp() {
        account = "me" + System.nanoTime();
        im.logout();
        im.login(account, "token");
        im.addCountListener(listener);
    }

    @After
    public void tearDown() {
        im.removeCountListener(listener);
        im.logout();
    }

    /** A notice arriving from the server's IM account "from". */
    public static IMMessage arrive(String from, MsgAttachment attachment) {
        IMMessage m = MessageBuilder.createCustomMessage(from, SessionTypeEnum.P2P, "", attachment);
        NIMClient.getService(MsgService.class).sendMessage(m, false);
        shadowOf(Looper.getMainLooper()).idle();
        return latest(from);
    }

    public static IMMessage latest(String session) {
        final List<IMMessage> out = new ArrayList<>();
        NIMClient.getService(MsgService.class)
                .queryMessageListEx(MessageBuilder.createEmptyMessage(session, SessionTypeEnum.P2P, 0), QueryDirectionEnum.QUERY_OLD, 1, false)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    public void onSuccess(List<IMMessage> p) { out.addAll(p); }
                    public void onFailed(int code) { }
                    public void onException(Throwable e) { }
                });
        return out.get(0);
    }

    public static CommentAttachment comment(String text) {
        CommentAttachment a = new CommentAttachment();
        a.data = new CommentInfo();
        a.data.comment = text;
        a.data.subType = "comment";
        return a;
    }

    public static LikeAttachment like(long at) {
        LikeAttachment a = new LikeAttachment();
        a.data = new LikeAttachment.LikeData();
        a.data.createdAt = at;
        return a;
    }

    @Test
    public void aCommentOrLikeArrivingRaisesItsUnreadCountAndMarkingItReadLowersIt() {
        IMMessage c = arrive("sys_comment", comment("nice"));
        assertEquals("nice", ((CommentAttachment) c.getAttachment()).data.comment);
        IMMessage l = arrive("sys_like", like(5));
        assertEquals(1, im.getUnreadCommentCount());
        assertEquals(1, im.getUnreadLikeCount());

        im.markCommentRead(c);
        im.markLikeRead(l);
        im.markLikeRead(l);
        assertEquals(0, im.getUnreadCommentCount() + im.getUnreadLikeCount());
        assertFalse(im.isNewComment(latest("sys_comment")));
        assertEquals("[comment=1, comment_like=1, comment=0, comment_like=0]", told.toString());
    }

    @Test
    public void markAllReadCoversNoticesUpToItsTimeOnlyAndIsKeptForTheAccount() throws Exception {
        IMMessage first = arrive("sys_comment", comment("a"));
        Thread.sleep(2);
        IMMessage second = arrive("sys_comment", comment("b"));
        assertEquals(2, im.getUnreadCommentCount());

        im.markAllCommentRead(first.getTime());
        assertEquals(0, im.getUnreadCommentCount());
        assertFalse(im.isNewComment(first));
        assertTrue(im.isNewComment(second));
        // an older time does not move the mark back
        im.markAllCommentRead(first.getTime() - 1000);
        assertFalse(im.isNewComment(first));

        // signed out nothing is read; signed in again the account's mark is back
        im.logout();
        assertTrue(im.isNewComment(first));
        im.login(account, "token");
        assertFalse(im.isNewComment(first));
        assertTrue(im.isNewComment(second));
    }
}
