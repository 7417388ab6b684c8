/*
 * Rewrites a request to a template URL and dispatches it again. Each template path segment of the
 * form {name} is replaced by the request's parameter of that name. The new URL is appended to the
 * request's history, and the router is asked to handle it while the hop count stays at five or
 * below.
 */
package unnamed;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RewriteHandler implements CommentActionHandler<RouteRequest> {

    UriSpec template;
    RouteMatcher router;

    public RewriteHandler(UriSpec spec, RouteMatcher router) {
        template = spec;
        this.router = router;
    }

    @Override
    public boolean handle(Context src, int requestCode, RouteRequest request) {
        // Working on a copy keeps the template unchanged for later requests; only the path is
        // rebuilt.
        UriSpec newSpec = template.copy();

        newSpec.pathSegments.clear();
        for (String seg:template.pathSegments) {
            newSpec.addPathSegment(expandTemplate(seg, request));
        }

        request.addUrl(newSpec);

        boolean hitAny = false;
        // addUrl has already raised the hop count, so a chain of rewrites stops after the fifth
        // and returns false.
        if (router != null && request.getHops() <= 5) {
            hitAny = router.dispatch(src, requestCode, request);
        }
        return hitAny;
    }

    String expandTemplate(String seg, RouteRequest request) {
        // Matches only a whole segment of word characters in braces. "{int:id}" contains a colon
        // and stays literal, as does a name with no matching parameter.
        String regex = "^\\{([\\w]+)\\}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(seg);
        if (matcher.matches()) {
            String attrName = matcher.group(1);
            CommentAttribute param = request.getParam(attrName);
            if (param != null) {
                seg = param.value.toString();
            }
        }
        return seg;
    }
}
