/*
 * Static front end to one shared RouteMatcher, created on first use under a class lock. The
 * registration methods turn a screen name, a scheme, an action name or an alias into a URL pattern
 * paired with a handler. RouteBuilder wraps a URL in a RouteRequest and dispatches it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class Router {

    private static RouteMatcher dispatcher;

    private static synchronized RouteMatcher getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new RouteMatcher();
        }
        return dispatcher;
    }

    public static RouteBuilder builder() {
        return new RouteBuilder();
    }

    public static class RouteBuilder {
        String from;

        /**
         * No setter changes this value, so builder routes always pass -1, which Android treats as
         * a plain start with no result.
         */
        int requestCode = -1;
        int flags = 0;

        UriSpec uri = new UriSpec();

        /**
         * A placeholder built from an empty URL; open replaces it, so setters may be called in any
         * order before open.
         */
        RouteRequest request = new RouteRequest(uri);

        private RouteBuilder() {
        }

        public RouteBuilder setFrom(String f) {
            from = f;
            return this;
        }

        public RouteBuilder setUrl(String url) {
            uri = new UriSpec(url);
            return this;
        }

        public RouteBuilder setUri(Uri uri) {
            this.uri = new UriSpec(uri);
            return this;
        }

        public RouteBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public boolean open(Context src) {
            // Built here so it uses the last URL set; a builder with no URL dispatches an empty
            // one.
            request = new RouteRequest(uri);
            request.setSource(from);
            request.setFlags(flags);
            return getDispatcher().dispatch(src, requestCode, request);
        }

    }

    public static void open(String activityTag, Class<? extends Activity> activityClass) {
        open(activityTag, activityClass, null, null);
    }

    public static void open(String activityTag, Class<? extends Activity> activityClass, String paramType, String paramName) {
        UriSpec spec = UrlUtils.activityUrl(activityTag);
        if (paramType != null && paramName != null) {
            spec.addPathSegment(String.format("{%s:%s}", paramType, paramName));
        }
        getDispatcher().register(new CommentHandlerPair(spec, new ActivityRouteHandler(activityClass)));
    }

    public static void register(String scheme, CommentActionHandler<RouteRequest> handler) {
        UriSpec spec = new UriSpec(UrlUtils.buildSchemeUri(scheme));
        getDispatcher().register(new CommentHandlerPair(spec, handler));
    }

    public static void registerAction(String name, CommentActionHandler<RouteRequest> handler) {
        UriSpec spec = UrlUtils.actionUrl(name);
        getDispatcher().register(new CommentHandlerPair(spec, handler));
    }

    public static void registerAlias(String alias, String real) {
        UriSpec spec = new UriSpec(alias);
        UriSpec newUri = new UriSpec(real);
        // The rewrite goes back through the same dispatcher, so an alias target is matched against
        // all other registered routes.
        getDispatcher().register(new CommentHandlerPair(spec, new RewriteHandler(newUri, getDispatcher())));
    }

    public static void clear() {
        getDispatcher().clear();
    }
}
