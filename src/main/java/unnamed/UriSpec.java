/*
 * Holds a parsed URI as scheme, authority, path segments, fragment and typed attributes, and
 * exposes them through the CommentActionData getters used in route matching. Parsing splits query
 * parameters two ways: the '_simple_params' parameter is read as a JSON object whose values become
 * typed attributes, and every other parameter becomes a string attribute tagged 'obj'. buildUri
 * reverses this, so a spec can be parsed, edited through the chained setters or a copy, and turned
 * back into a URI string. One Jackson ObjectMapper, held in a static field, does all the JSON
 * work.
 */
package unnamed;

import android.net.Uri;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UriSpec implements CommentActionData {

    /**
     * Kept only by specs built with the no-arg constructor; parsing replaces it with the URI's own
     * scheme.
     */
    String scheme = "ypwv2";
    String authority;
    /**
     * Keyed by attribute name, so a name that appears both as a plain query parameter and inside
     * '_simple_params' keeps only one entry.
     */
    Map<String, CommentAttribute> params = new HashMap<>();
    ArrayList<String> pathSegments = new ArrayList<>();
    String fragment;
    public static ObjectMapper mapper = new ObjectMapper();

    public UriSpec() {
    }

    public UriSpec(String ypwUri) {
        parseUri(Uri.parse(ypwUri));
    }

    public UriSpec(Uri ypwUri) {
        parseUri(ypwUri);
    }

    /**
     * The map and list are new, but the CommentAttribute objects in them are shared with this
     * spec.
     */
    public UriSpec copy() {
        UriSpec uriSpec = new UriSpec();
        uriSpec.authority = authority;
        uriSpec.params = new HashMap<>(params);
        uriSpec.pathSegments = new ArrayList<>(pathSegments);
        uriSpec.scheme = scheme;
        uriSpec.fragment = fragment;
        return uriSpec;
    }

    public UriSpec setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public UriSpec setAuthority(String authority) {
        this.authority = authority;
        return this;
    }

    public UriSpec addPathSegment(String pathSegment) {
        pathSegments.add(pathSegment);
        return this;
    }

    public CommentAttribute getParam(String param) {
        return params.get(param);
    }

    public String toUriString() {
        Uri uri = buildUri();
        return uri == null ? null : uri.toString();
    }

    public Uri buildUri() {
        Uri.Builder uriBuilder = new Uri.Builder();
        // encodedAuthority treats the text as already encoded, so it is inserted without escaping.
        uriBuilder.scheme(scheme).encodedAuthority(authority);
        if (!UrlUtils.isEmptyString(fragment)) {
            uriBuilder.fragment(fragment);
        }
        if (!UrlUtils.isEmptyList(pathSegments)) {
            for (String path : pathSegments) {
                uriBuilder.appendPath(path);
            }
        }
        if (params != null) {
            Map<String, Object> objectParams = new HashMap<>();
            for (CommentAttribute param : params.values()) {
                // 'obj' attributes came from plain query parameters and go back out as such; their
                // value is cast to String.
                if ("obj".equals(param.tag)) {
                    uriBuilder.appendQueryParameter(param.key, (String) param.value);
                } else {
                    objectParams.put(param.key, param.value);
                }
            }
            try {
                // This runs whenever params is non-null, so even a spec with no typed attributes
                // gets '_simple_params={}'. A long 5 written here comes back from parseUri as an
                // Integer tagged 'int'. Jackson reads decimals as Double, so 'float' attributes
                // return as 'double'.
                uriBuilder.appendQueryParameter("_simple_params", getMapper().writeValueAsString(objectParams));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return uriBuilder.build();
    }

    @Override
    public String getType() {
        //这里按照规定的类型定义
        return new Uri.Builder().scheme(scheme).authority(UrlUtils.isEmptyString(authority) ? "*" : authority)
                .appendPath(UrlUtils.isEmptyString(getFirstPathSegment()) ? "*" : getFirstPathSegment())
                .build().toString();
    }

    @Override
    public List<CommentAttribute> getAttributes() {
        // Returns a new list each time, so callers cannot change params through it.
        return new ArrayList<>(params.values());
    }

    /**
     * Unlike getAttributes, this hands out the live list.
     */
    @Override
    public ArrayList<String> getTags() {
        return pathSegments;
    }

    @Override
    public String getLabel() {
        return scheme;
    }

    @Override
    public String getHint() {
        return fragment;
    }

    @Override
    public String getSubtitle() {
        return authority;
    }

    public String getFirstPathSegment() {
        return UrlUtils.isEmptyList(pathSegments) ? null : pathSegments.get(0);
    }

    private void parseUri(Uri ypwUri) {
        scheme = ypwUri.getScheme();
        authority = ypwUri.getAuthority();
        // Appends to the current list; the constructors call this once, on a fresh spec.
        pathSegments.addAll(ypwUri.getPathSegments());
        fragment = ypwUri.getFragment();
        Set<String> args = ypwUri.getQueryParameterNames();
        if (args != null) {
            for (String key : args) {
                String value = ypwUri.getQueryParameter(key);
                if (key.equals("_simple_params")) {
                    Map simple_params = null;
                    try {
                        // A JSON failure is printed and skipped, which leaves the other parameters
                        // in place.
                        simple_params = getMapper().treeToValue(getMapper().readTree(value), Map.class);
                        params.putAll(convertParams(simple_params));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Every other query value stays a String tagged 'obj'.
                    params.put(key, new CommentAttribute(key, value, "obj"));
                }
            }
        }
    }

    /**
     * Tags each value by its Java type; values of any other type, such as null, nested objects or
     * lists, are dropped.
     */
    private Map<String, CommentAttribute> convertParams(Map<String, Object> simple_params) {
        Map<String, CommentAttribute> params = new HashMap<>();

        for (String key : simple_params.keySet()) {
            Object object = simple_params.get(key);
            if (object instanceof Integer) {
                params.put(key, new CommentAttribute(key, object, "int"));
            } else if (object instanceof String) {
                params.put(key, new CommentAttribute(key, object, "string"));
            } else if (object instanceof Boolean) {
                params.put(key, new CommentAttribute(key, object, "boolean"));
            } else if (object instanceof Double) {
                params.put(key, new CommentAttribute(key, object, "double"));
            } else if (object instanceof Long) {
                params.put(key, new CommentAttribute(key, object, "long"));
            } else if (object instanceof Float) {
                params.put(key, new CommentAttribute(key, object, "float"));
            }
        }

        return params;
    }

    /**
     * Recreates the mapper if the public static field has been set to null.
     */
    private synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        return mapper;
    }

    /**
     * Compares all five parts, with two null strings counting as equal; the params maps are
     * compared through CommentAttribute.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof UriSpec) {
            return UrlUtils.equalsNullSafe(scheme, ((UriSpec) o).getLabel()) &&
                    UrlUtils.equalsNullSafe(fragment, ((UriSpec) o).getHint()) &&
                    UrlUtils.equalsNullSafe(authority, ((UriSpec) o).getSubtitle()) &&
                    UrlUtils.listsEqual(pathSegments, ((UriSpec) o).getTags()) &&
                    params.equals(((UriSpec) o).params);
        } else {
            return false;
        }
    }
}
