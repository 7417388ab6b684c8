package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.netease.bluebox.activity.EditNameActivity;
import com.netease.bluebox.activity.MedalExpActivity;
import com.netease.bluebox.activity.MessageListTabActivity;
import com.netease.bluebox.im.P2PMessageActivity;
import com.netease.bluebox.activity.SettingActivity;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.activity.UserDeliverActivity;
import com.netease.bluebox.activity.UserPostsActivity;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.netease.bluebox.thread.ui.ThreadEditActivity;
import com.netease.bluebox.thread.ui.ThreadLifeBoardActivity;

public class RouteRegistry {
    public static void registerRoutes() {
        Router.clear();

        // "home" and "topic" open the same Activity, as do "phone_edit" and "name_edit".
        Router.open("home", TopActivity.class);
        Router.open("group_index", TeamIndexActivity.class);
        Router.open("topic", TopActivity.class);
        Router.open("my_delievery", UserDeliverActivity.class);
        Router.open("phone_edit", EditNameActivity.class);
        Router.open("name_edit", EditNameActivity.class);
        Router.open("settings", SettingActivity.class);
        Router.open("my_exp", MedalExpActivity.class);
        Router.open("message", MessageListTabActivity.class);
        Router.open("p2pmessage", P2PMessageActivity.class);
        Router.open("user_threads", UserPostsActivity.class);
        Router.open("thread_edit", ThreadEditActivity.class);
        // Adds the segment {int:id} after thread_detail; thread_life_board gets {int:t} the same
        // way.
        Router.open("thread_detail", ThreadDetailActivity.class, "int", "id");
        Router.open("thread_life_board", ThreadLifeBoardActivity.class, "int", "t");

        CommentActionHandler<RouteRequest> appHandler = new CommentActionHandler<RouteRequest>() {
            @Override
            public boolean handle(Context src, int requestCode, RouteRequest request) {
                // Only an Activity context can be passed on; any other context leaves the URL
                // unhandled and returns false.
                if (src != null && src instanceof Activity) {
                    return DeepLinkHandler.handleUri((Activity) src, request.getCurrentUrl().buildUri(), null);
                }
                return false;
            }
        };
        CommentActionHandler<RouteRequest> webHandler = new CommentActionHandler<RouteRequest>() {
            @Override
            public boolean handle(Context src, int requestCode, RouteRequest request) {
                // Looks up the parameter named exactly "_web_ouside". When it is absent or not
                // tagged boolean, the page opens outside the app.
                CommentAttribute attr = request.getParam("_web_ouside");
                boolean open_out_side = true;
                if (attr != null && "boolean".equals(attr.tag)) {
                    open_out_side = (boolean) attr.value;
                }
                if (open_out_side) {
                    // Opens the URL with whatever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(request.getCurrentUrl().buildUri());
                    src.startActivity(intent);
                } else {
                    // Otherwise the page loads in the in-app WebActivity.
                    WebActivity.startWeb(src, request.getCurrentUrl().buildUri().toString(), false);
                }
                // Both branches report the URL as handled.
                return true;
            }
        };

        // Every URL with these schemes goes to appHandler, whatever its host or path.
        Router.register("ypw", appHandler);
        Router.register("market", appHandler);

        Router.register("http", webHandler);
        Router.register("https", webHandler);
        //网页游戏详情路由
        Router.registerAlias("https://web.example/w/games/{int:gameId}", "ypwv2://activity/game_detail/{gameId}");
        // With the line above, http and https URLs with or without /w/ all rewrite to the same
        // game route, whose {gameId} is filled from the request's gameId parameter.
        Router.registerAlias("http://web.example/w/games/{int:gameId}", "ypwv2://activity/game_detail/{gameId}");
        Router.registerAlias("https://web.example/games/{int:gameId}", "ypwv2://activity/game_detail/{gameId}");
        Router.registerAlias("http://web.example/games/{int:gameId}", "ypwv2://activity/game_detail/{gameId}");

        //帖子详情路由
        Router.registerAlias("https://web.example/evolution/pages/thread-m.html", "ypwv2://activity/thread_detail/{pid}");
        // These page URLs have no pid in their paths, so {pid} is filled from a request parameter
        // named pid collected from the URL's attributes. It stays literal if there is no such
        // parameter.
        Router.registerAlias("http://web.example/evolution/pages/thread-m.html", "ypwv2://activity/thread_detail/{pid}");
        Router.registerAlias("https://web.example/evolution/pages/thread.html", "ypwv2://activity/thread_detail/{pid}");
        Router.registerAlias("http://web.example/evolution/pages/thread.html", "ypwv2://activity/thread_detail/{pid}");

        //首页路由
        Router.registerAlias("https://web.example/evolution/pages/square-m.html", "ypwv2://activity/home/");
        // Both schemes of the square page rewrite to the home route, which has no placeholder to
        // fill.
        Router.registerAlias("http://web.example/evolution/pages/square-m.html", "ypwv2://activity/home/");

        Router.registerAction("im_debugmode", new CommentActionHandler<RouteRequest>() {
            @Override
            public boolean handle(Context src, int requestCode, RouteRequest request) {
                CommentAttribute attr = request.getParam("enabledebug");
                if (attr != null && "boolean".equals(attr.tag)) {
                    boolean enableDebug = (boolean) attr.value;
                    IMManager.getInstance().setDebugMode(enableDebug);
                }
                return true;
            }
        });
    }


}
