/*
 * Exercises SearchActivity against a BackendStub started once for the class. An empty keyword
 * changes nothing, while a keyword fills a roles tab and a users tab, and a user row opens that
 * user's page. The keyword history keeps the latest five without duplicates, and a newer keyword
 * wins over a search still in flight. tab polls until the pager has given the wanted fragment a
 * view, and search types a keyword and presses the button. Both helpers lean on helpers from
 * ScoreFragmentTest and TeamTest.
 */
package com.netease.bluebox.boxsearch;

import static com.netease.bluebox.fragment.ScoreFragmentTest.idleUntil;
import static com.netease.bluebox.fragment.ScoreFragmentTest.map;
import static com.netease.bluebox.fragment.ScoreFragmentTest.signIn;
import static com.netease.bluebox.team.TeamTest.find;
import static com.netease.bluebox.team.TeamTest.laidOutShows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.otheruser.OtherUserActivity;
import com.netease.bluebox.thread.ThreadJobsTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SearchHistoryStore;

/** The box search (SearchActivity): roles and users by keyword, the keyword history, an empty keyword. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private static BackendStub backend;

    @BeforeClass
    public static void start() throws Exception {
        backend = BackendStub.start();
    }

    /** The view of a result tab, once the pager has laid it out. */
    private static View tab(Activity a, Class<?> type) throws Exception {
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // hand the found view back.
        View[] found = new View[1];
        idleUntil(() -> {
            // Called each round with an empty text, and its answer is ignored, before the
            // fragments are scanned.
            laidOutShows(a, "");
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                // Fragments without a view yet are skipped, and the last matching fragment that
                // has a view wins.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void search(Activity a, String keyword) {
        ((EditText) a.findViewById(R.id.edit)).setText(keyword);
        a.findViewById(R.id.search).performClick();
    }

    @Test
    public void findsRolesAndUsersKeepsTheLastFiveKeywordsAndIgnoresAnEmptyOne() throws Exception {
        // Both the role name and the fan's nickname contain the keyword QxHunter, so each tab gets
        // one hit.
        backend.addRole(map("role_id", "7001", "sid", "1", "role_name", "QxHunter"));
        int fan = backend.addUser(map("nickname", "QxHunterFan"));
        // The fan's bound role is what the user row shows next to the nickname.
        backend.addBoundRole(fan, map("role_id", "7002", "sid", "1", "role_name", "FanRole", "rating", 1500));
        signIn("searcher", map());
        Activity a = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        ListView history = (ListView) a.findViewById(R.id.history);

        // an empty keyword does nothing
        search(a, "");
        // An empty keyword leaves the results hidden and adds nothing to the history, whose
        // adapter stays at zero.
        assertEquals(View.GONE, a.findViewById(R.id.result_layout).getVisibility());
        assertEquals(0, history.getAdapter().getCount());

        // the role tab finds the role, the user tab the user with their main role; a user opens their page
        search(a, "QxHunter");
        assertEquals(View.VISIBLE, a.findViewById(R.id.result_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.history_layout).getVisibility());
        View roles = tab(a, SearchGameRoleFragment.class);
        // idleUntil keeps running the looper until the activity shows the count text and the roles
        // tab's view holds the role name.
        idleUntil(() -> laidOutShows(a, "总场次 0") && find(roles, "QxHunter") != null);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        View userTab = tab(a, SearchBoxUserFragment.class);
        idleUntil(() -> laidOutShows(a, "QxHunterFan") && find(userTab, "FanRole") != null);
        RecyclerView users = (RecyclerView) userTab.findViewById(R.id.recyclerview);
        assertEquals(1, users.getAdapter().getItemCount());
        users.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), page.getComponent().getClassName());
        // The uid extra carries the id that addUser returned; -1 would mean the extra is missing.
        assertEquals(fan, page.getIntExtra("uid", -1));

        // six more keywords (one of them again): only the last five stay, the latest first
        for (String k : new String[]{"k1", "k2", "k3", "k2", "k4", "k5"}) {
            search(a, k);
        }
        // The store is read back directly under bind_history and bind_split, which checks what is
        // persisted and not just what the list shows.
        assertArrayEquals(new String[]{"k5", "k4", "k2", "k3", "k1"}, SearchHistoryStore.loadArray("bind_history", "bind_split"));
        assertEquals(5, history.getAdapter().getCount());
        assertEquals("k5", history.getAdapter().getItem(0));
    }

    @Test
    public void aNewKeywordReplacesTheUsersOfTheSearchStillRunning() throws Exception {
        // Five users match ZxOld and one matches ZxNew, so a stale ZxOld result would show five
        // rows instead of one.
        for (int i = 0; i < 5; i++) {
            backend.addUser(map("nickname", "ZxOld" + i));
        }
        backend.addUser(map("nickname", "ZxNew"));
        signIn("switcher", map());
        Activity a = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        // No seeded user matches ZxNone; the search opens the results so that the users tab exists
        // before the searches under test.
        search(a, "ZxNone");
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        View userTab = tab(a, SearchBoxUserFragment.class);
        ThreadJobsTest.idle(500);

        // the user types another keyword before the first one's users (and their roles) arrived
        search(a, "ZxOld");
        search(a, "ZxNew");
        idleUntil(() -> laidOutShows(a, "ZxNew"));
        // time enough for the first search to end, had it not been dropped
        ThreadJobsTest.idle(1000);
        RecyclerView users = (RecyclerView) userTab.findViewById(R.id.recyclerview);
        // One row means the ZxOld users, arriving later, did not replace the ZxNew ones.
        assertEquals(1, users.getAdapter().getItemCount());
        assertTrue(laidOutShows(a, "ZxNew"));
    }
}
