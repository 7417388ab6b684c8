/*
 * Represents one routing attempt: the starting URL, every URL it was rewritten to, a hop count,
 * and a merged parameter map fed from each URL's attributes. Handlers read the parameters and the
 * current URL, while RewriteHandler appends new URLs through addUrl, which counts hops.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteRequest implements CommentAction<UriSpec> {

    private String source;
    private UriSpec initialUrl;

    /**
     * Never empty: the constructor adds the first URL, so getCurrentUrl always has an entry.
     */
    private List<UriSpec> history;
    private int hops;

    /**
     * Keyed by attribute key; a later attribute with the same key replaces the earlier one.
     */
    private Map<String, CommentAttribute> params;
    private int flags = 0;

    public RouteRequest(UriSpec url) {
        hops = 0;
        history = new ArrayList<UriSpec>();
        params = new HashMap<String, CommentAttribute>();
        putParams(url.getAttributes());
        this.initialUrl = url;
        this.history.add(url);
    }

    public void setSource(String src) {
        source = src;
    }

    public int getHops() {
        return hops;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void putParams(List<CommentAttribute> p) {
        if (!UrlUtils.isEmptyList(p)) {
            for (CommentAttribute attr : p) {
                params.put(attr.key, attr);
            }
        }
    }

    public CommentAttribute getParam(String name) {
        return params.get(name);
    }

    public List<CommentAttribute> getParams() {
        // Returns a new list on each call, in HashMap order, so callers can't change the map
        // through it and must not rely on the order.
        List<CommentAttribute> ret = new ArrayList<CommentAttribute>(params.values());
        return ret;
    }

    public String getSource() {
        return source;
    }

    public UriSpec getInitialUrl() {
        return initialUrl;
    }

    public UriSpec getCurrentUrl() {
        // Returns the latest rewrite, or the initial URL when there has been none.
        return history.get(history.size() - 1);
    }

    public void addUrl(UriSpec uri) {
        history.add(uri);
        // params are only dropped when "_keep_params" is explicitly false
        boolean keep = true;
        CommentAttribute attr = uri.getParam("_keep_params");
        if (attr != null && "boolean".equals(attr.tag)) {
            // Example: a rewrite URL with _keep_params=false clears pid and all other older
            // parameters before its own are added.
            keep = (boolean) attr.value;
        }
        if (!keep) {
            params.clear();
        }
        putParams(uri.getAttributes());
        // Counts rewrites only; the initial URL leaves hops at zero.
        hops++;
    }
}
