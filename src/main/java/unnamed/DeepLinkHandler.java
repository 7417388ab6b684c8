/*
 * Turns app deep links into navigation. A string is parsed into a Uri and accepted only for the
 * "ypw" or "market" schemes. It is then dispatched on its host to open a web page, hand a URL to
 * an external viewer, open the account, thread or team screen, go back, or start loading paid
 * games. Path segments carry the payload, such as a Base64 URL or a numeric id, and query
 * parameters carry options. isKnownHost tests a link against the host list without acting on it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.netease.bluebox.activity.EditAvatarActivity;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.netease.bluebox.trace.TraceZone;

import java.util.List;
import java.util.Set;

import rx.functions.Action1;

public class DeepLinkHandler {

    /**
     * Hosts accepted by isKnownHost. Being listed does not mean handleUri acts on a host: it has
     * branches for only some of them, such as event, event_view and event_thread, and returns
     * false for the rest, such as share_game.
     */
    private static String[] knownHosts = {"share_game", "event_game", "event_product", "event_user", "event", "event_view", "event_address",
            "event_account", "event_back", "event_topic_detail", "event_vr_detail", "event_han_topic_detail", "event_game_paid", "event_game_paidlist", "event_buy_history", "event_thread", "event_group"};

    public static boolean open(Activity context, String uri) {
        return open(context, uri, null);
    }

    public static boolean open(Activity activity, String uri, TraceZone whereFrom) {
        if (CommonUtils.isEmpty(uri)) {
            return false;
        }
        return handleUri(activity, Uri.parse(uri), whereFrom);
    }

    /**
     * Takes a whole link despite the parameter name. Returns true only when the scheme is one of
     * the two accepted and the host exactly equals an entry of knownHosts, so a difference in case
     * fails.
     */
    public static boolean isKnownHost(String scheme) {
        if (CommonUtils.isEmpty(scheme)) {
            return false;
        }

        Uri uri = Uri.parse(scheme);

        if (null == uri) {
            return false;
        }

        String uriScheme = uri.getScheme();
        if (null == uriScheme || (!uriScheme.equals("ypw") && !uriScheme.equals("market"))) {
            return false;
        }

        String host = uri.getHost();
        if (CommonUtils.isEmpty(host)) {
            return false;
        }

        for (String knownHost : knownHosts) {
            if (knownHost.equals(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the link was acted on, and false when it is rejected or lacks the data its
     * host needs. A null host or path list ends it early, and each branch that reads paths.get(0)
     * first checks that the list is non-empty.
     */
    public static boolean handleUri(final Activity activity, Uri uri, final TraceZone whereFrom) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();

        if (scheme == null || (!scheme.equals("ypw") && !scheme.equals("market")))
            return false;

        String host = uri.getHost();
        List<String> paths = uri.getPathSegments();

        PayLogger.log("processUri: " + host + ", " + paths);

        if (host == null || paths == null) {
            return false;
        }

        if (host.equals("event_game_paidlist")) {
            // Starts the paid-games load and returns true at once. Both the result and any error
            // are ignored, so the caller cannot tell whether the load succeeded.
            GameDataManager.getInstance().loadPaidGames().subscribe(new Action1<Set<Integer>>() {
                @Override
                public void call(Set<Integer> gameKeys) {
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // nop
                }
            });
            return true;

        } else if (host.equals("event")) {
            if (paths.isEmpty()) {
                return false;
            }

            // Defaults to true: unless the link carries finish_activity=false, the current
            // activity is closed after the web page starts.
            boolean finishActivity = uri.getBooleanQueryParameter("finish_activity", true);

            String title = uri.getQueryParameter("title");
            if (title == null) {
                title = "";
            }

            String danmakuType = uri.getQueryParameter("danmaku_type");

            String danmakuIdStr = uri.getQueryParameter("danmaku_id");
            // A missing or non-numeric danmaku_id leaves 0, which turns danmaku off below; e.g.
            // danmaku_type set with no id gives danmakuAvailable false.
            int danmakuId = 0;
            try {
                danmakuId = Integer.parseInt(danmakuIdStr);
            } catch (Exception e) {
                //ignore
            }

            boolean danmakuAvailable = !CommonUtils.isEmpty(danmakuType) && danmakuId != 0;

            // The first path segment is the target URL in URL-safe Base64; a segment that decodes
            // to nothing rejects the link.
            String url = new String(Base64.decode(paths.get(0), Base64.URL_SAFE));

            if (CommonUtils.isEmpty(url)) {
                return false;
            }

            WebActivity.startWeb(activity, url, false, title, false, "", "", "", "", danmakuAvailable, danmakuType, danmakuId);

            if (finishActivity) {
                activity.finish();
            }
            return true;

        } else if (host.equals("event_view")) {
            if (paths.isEmpty()) {
                return false;
            }

            String url = new String(Base64.decode(paths.get(0), Base64.URL_SAFE));

            if (CommonUtils.isEmpty(url)) {
                return false;
            }

            // Hands the decoded URL to whatever app handles ACTION_VIEW for it instead of
            // WebActivity, and the current activity stays open.
            Uri webUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
            activity.startActivity(intent);
            return true;

        } else if (host.equals("event_account")) {
            activity.startActivity(new Intent(activity, EditAvatarActivity.class));
            return true;

        } else if (host.equals("event_back")) {
            activity.onBackPressed();
            return true;
        } else if (host.equals("event_thread")) {
            if (paths.isEmpty()) {
                return false;
            }
            // The segment must be numeric, otherwise Integer.parseInt throws NumberFormatException
            // out of this method; event_group behaves the same. The from query parameter may be
            // null.
            ThreadDetailActivity.start(activity, Integer.parseInt(paths.get(0)), uri.getQueryParameter("from"));
            return true;

        } else if (host.equals("event_group")) {
            if (paths.isEmpty()) {
                return false;
            }
            TeamIndexActivity.start(activity, Integer.parseInt(paths.get(0)));
            return true;
        }
        return false;
    }

    public static String appendFromParam(String url, String from) {
        // Plain concatenation with no encoding and no check for an existing query; e.g. url a/b
        // and from x give a/b?from=x.
        return url + "?from=" + from;
    }
}
