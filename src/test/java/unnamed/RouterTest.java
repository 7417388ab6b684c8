/*
 * Checks under Robolectric that Router turns a URL into a started Activity. It covers a registered
 * route with a typed segment, an alias that rewrites a web URL onto that route, the app's own
 * routes from RouteRegistry, and URLs that must be refused. Each test reads back the Intent that
 * the plain host Activity would have started, through its Robolectric shadow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Router holds its routes statically, so they are cleared before each test; otherwise a
        // route added by one test, or by RouteRegistry, would still match in the next.
        Router.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Pops the next Intent the host started, so each call consumes one; null means nothing was
     * started.
     */
    private Intent opened() {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void routeAndAliasOpenTheRegisteredScreenWithTheirTypedParameter() {
        // Declares route thread_detail with one segment typed int, which the assertions below read
        // back as the int extra named id.
        Router.open("thread_detail", Activity.class, "int", "id");
        // The alias maps the web URL's {int:gameId} onto the route's {gameId}, so /games/7 is
        // rewritten to thread_detail/7 and opens with id 7.
        Router.registerAlias("https://web.example/games/{int:gameId}", "ypwv2://activity/thread_detail/{gameId}");

        assertTrue(Router.builder().setUrl("ypwv2://activity/thread_detail/42").open(activity));
        assertEquals(42, opened().getIntExtra("id", -1));

        assertTrue(Router.builder().setUrl("https://web.example/games/7").open(activity));
        assertEquals(7, opened().getIntExtra("id", -1));
    }

    @Test
    public void theAppsRoutesOpenTheirScreensAndAWebLinkToAPostOpensThePost() {
        RouteRegistry.registerRoutes();

        assertTrue(Router.builder().setUrl("ypwv2://activity/home").open(activity));
        assertEquals(TopActivity.class.getName(), opened().getComponent().getClassName());

        // The pid query parameter of the post page ends up as the id extra of
        // ThreadDetailActivity, here 5.
        assertTrue(Router.builder().setUrl("https://web.example/evolution/pages/thread-m.html?pid=5").open(activity));
        Intent post = opened();
        assertEquals(ThreadDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(5, post.getIntExtra("id", -1));
    }

    @Test
    public void aSegmentThatIsNotOfTheDeclaredTypeOrAnUnknownRouteIsNotHandled() {
        Router.open("thread_detail", Activity.class, "int", "id");

        // 12a does not parse as the declared int, so the route does not match and open returns
        // false; nowhere was never registered at all.
        assertFalse(Router.builder().setUrl("ypwv2://activity/thread_detail/12a").open(activity));
        assertFalse(Router.builder().setUrl("ypwv2://activity/nowhere/1").open(activity));
        // Neither refused URL may have started anything.
        assertEquals(null, opened());
    }
}
