/*
 * Feeds MiMessageReceiver intents shaped the way the push SDK delivers them, and checks the
 * effects: cancelled notifications, broadcasts, started activities, and the registration id saved
 * on the signed-in user in BackendStub. The trace tests read EventTracker uploads back from
 * BackendStub. newTracker clears the tracker singleton before every test, and each upload check
 * only scans the uploads added after a count taken at its start.
 */
package com.netease.bluebox.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.netease.bluebox.activity.SettingActivity;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.backend.BackendStub;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push messages as the push service delivers them, and screen visits uploaded as trace logs. */
@RunWith(RobolectricTestRunner.class)
public class MiMessageReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the test application, so these are the notifications that Robolectric's shadow
     * records.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @BeforeClass
    public static void backend() throws Exception {
        BackendStub.start();
    }

    /**
     * A fresh tracker: the app's one lives for the process, and an earlier test's upload whose answer
     * was still queued on the main looper when that test ended would keep it waiting for good.
     */
    @Before
    public void newTracker() throws Exception {
        // Reaches the private static field by its name through reflection; if the field were
        // renamed, this would throw NoSuchFieldException.
        java.lang.reflect.Field instance = unnamed.EventTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target object is null because the field is static; clearing it makes getInstance
        // build a new tracker.
        instance.set(null, null);
    }

    private void deliver(String action, String content, int notifyId) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setNotifyId(notifyId);
        // The message is wrapped in EXTRA_MESSAGE, where the SDK's receiver reads it. content is a
        // query string of ntype, message_id and nid, and notifyId is the id of the system
        // notification it belongs to.
        new MiMessageReceiver().onReceive(app, new Intent(action).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }

    private void notify(int id) {
        // Notification.Builder with a channel id needs the channel to exist first; both tests use
        // the same "push" channel.
        notifications.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
        notifications.notify(id, new Notification.Builder(app, "push").setContentTitle("t").build());
    }

    @Test
    public void anArrivedCommentCancelsItsNotificationAndTellsTheScreensWhileACollectionIsKept() {
        notify(7);
        notify(8);
        deliver(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, "ntype=comment&message_id=3&nid=5", 7);
        deliver(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, "ntype=collection&message_id=4&nid=6", 8);

        // The comment's arrival cancels notification 7, while the collection's notification 8
        // stays.
        assertNull(shadowOf(notifications).getNotification(7));
        assertTrue(shadowOf(notifications).getNotification(8) != null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last two broadcasts, in delivery order: the comment's, then the collection's.
        assertEquals("push_message", sent.get(sent.size() - 2).getAction());
        assertEquals("push_new_subject", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void aClickOpensTheMainScreenOnTheTabItsTypeNamesButNotForAComment() {
        deliver(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, "ntype=collection&message_id=4&nid=6", 8);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), opened.getComponent().getClassName());
        // A collection click opens TopActivity with the "fragment" extra set to 2.
        assertEquals(2, opened.getIntExtra("fragment", 0));

        deliver(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, "ntype=comment&message_id=3&nid=5", 7);
        // A comment click starts nothing, so the queue of started activities is empty and returns
        // null.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String registered(String id, long resultCode) throws Exception {
        com.xiaomi.mipush.sdk.MiPushCommandMessage command = new com.xiaomi.mipush.sdk.MiPushCommandMessage();
        command.setCommand("register");
        command.setResultCode(resultCode);
        command.setCommandArguments(java.util.Collections.singletonList(id));
        new MiMessageReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, command));
        String saved = null;
        // Polls up to 60 rounds until the stored id equals the requested one, and returns the last
        // value read, which may be an older id.
        for (int i = 0; i < 60 && !id.equals(saved); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            int me = unnamed.AccountManager.getCurrentUserId();
            // A negative id means no user is signed in, so nothing is read and saved stays null.
            saved = me < 0 ? null : (String) BackendStub.get().getUser(me).get("mpush_regid");
        }
        return saved;
    }

    @Test
    public void aSuccessfulRegistrationSavesItsIdToTheUserAndAFailedOneNothing() throws Exception {
        // nanoTime makes the id unique to this run, so an id saved by an earlier run cannot match
        // by chance.
        String id = "reg-" + System.nanoTime();
        assertEquals(id, registered(id, 0));
        // The non-zero result code leaves the earlier id in place, so the loop runs all 60 rounds
        // and returns the id saved on the line above.
        assertEquals(id, registered("reg-failed", 70000001));
    }

    @Test
    public void aScreenVisitIsUploadedToTheLogEndpoint() throws Exception {
        int before = BackendStub.get().getTraceUploads().size();
        Robolectric.buildActivity(SettingActivity.class).setup().get();
        JsonNode screen = null;
        // A screen record may be marked through either sub_type or type.
        for (int i = 0; i < 150 && screen == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            List<JsonNode> uploads = BackendStub.get().getTraceUploads();
            // subList(before, ...) skips uploads from earlier tests, which stay in the shared
            // stub.
            for (JsonNode upload : uploads.subList(before, uploads.size())) {
                for (JsonNode log : upload.path("datas")) {
                    if ("screen".equals(log.path("sub_type").asText()) || "screen".equals(log.path("type").asText())) {
                        screen = log;
                    }
                }
            }
        }
        assertTrue(screen != null);
        assertEquals("Settings", screen.path("data").path("enter_view").asText());
    }

    private static JsonNode uploadedScreen(String name, int from) throws Exception {
        // Checks before it idles, so uploads already present are found at once; returns that log's
        // data node, or null after 150 rounds.
        for (int i = 0; i < 150; i++) {
            List<JsonNode> uploads = BackendStub.get().getTraceUploads();
            for (JsonNode upload : uploads.subList(from, uploads.size())) {
                for (JsonNode log : upload.path("datas")) {
                    if (name.equals(log.path("data").path("enter_view").asText())) {
                        return log.path("data");
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void eachScreenRecordNamesTheOneBeforeAndABackReentersTheOneBeneath() throws Exception {
        int from = BackendStub.get().getTraceUploads().size();
        unnamed.EventTracker tracker = unnamed.EventTracker.getInstance();
        // Entering B after A records B with from_view A; exiting with C records C with from_view
        // B.
        tracker.enterScreen("ScreenA");
        tracker.enterScreen("ScreenB");
        tracker.exitScreen("ScreenC");
        assertEquals("ScreenA", uploadedScreen("ScreenB", from).path("from_view").asText());
        assertEquals("ScreenB", uploadedScreen("ScreenC", from).path("from_view").asText());

        from = BackendStub.get().getTraceUploads().size();
        // goBack reenters A, the screen beneath, with from_view C and a from_zone that contains
        // "back".
        tracker.goBack();
        JsonNode back = uploadedScreen("ScreenA", from);
        assertEquals("ScreenC", back.path("from_view").asText());
        assertTrue(back.path("from_zone").asText().contains("back"));
    }
}
