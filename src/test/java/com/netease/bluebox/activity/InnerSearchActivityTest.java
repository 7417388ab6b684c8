package com.netease.bluebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The picker the post editor opens (InnerSearchActivity.start) to @ a user or name a game. */
@RunWith(RobolectricTestRunner.class)
public class InnerSearchActivityTest {
    private static BackendStub backend;
    private static int alice;
    private static int game;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
        alice = backend.addUser(map("nickname", "AliceWonder"));
        backend.addUser(map("nickname", "Bob"));
        game = backend.addGame(map("name_cn", "StarSea"));
        backend.addGame(map("name_cn", "Ocean"));
    }

    static Map<String, Object> map(String key, Object value) {
        return new HashMap<>(Collections.singletonMap(key, value));
    }

    /** Opens the picker of a type for a result and searches the keyword. */
    static Activity search(int type, String keyword) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        InnerSearchActivity.start(from, type, 7);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(InnerSearchActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.edit)).setText(keyword);
        a.findViewById(R.id.search).performClick();
        list(a);
        return a;
    }

    /** The result list, laid out once the backend's answer arrived. */
    static RecyclerView list(Activity a) throws Exception {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerview);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Before
    public void deviceToken() {
        unnamed.AccountManager2.getInstance().registerDevice().toBlocking().first();
    }

    @Test
    public void aUserFoundByPartOfTheNameIsHandedBack() throws Exception {
        Activity a = search(2, "alice");
        RecyclerView list = list(a);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name);
        assertEquals("AliceWonder", name.getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(alice, ((User) shadow.getResultIntent().getSerializableExtra("user")).id);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aGameFoundIsHandedBackByItsId() throws Exception {
        Activity a = search(1, "star");
        RecyclerView list = list(a);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(game, shadowOf(a).getResultIntent().getIntExtra("gid", -1));
    }
}
