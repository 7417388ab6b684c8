/*
 * Picks the handler for a route request by comparing the request URL with registered URI patterns.
 * On a match, it copies the values taken from typed path placeholders into the request.
 * findHandler looks up candidate lists in handlerMap by type string, first by the URL's full type
 * and then by the type of a spec built from the scheme alone, and tries each list in order. Each
 * candidate goes through matchSpec, which checks scheme, authority, fragment, path segments and
 * attributes in turn; matchPathSegments and matchParam do the work for each segment. The first
 * match wins.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMatcher extends CommentActionDispatcher<RouteRequest> {

    /**
     * 先按请求url的完整类型查找处理器，匹配不到再退化为只按scheme的通用类型查找。
     *
     * @param target 待匹配的请求
     * @return 匹配到的处理器，没有匹配则返回null
     */
    @Override
    protected CommentHandlerPair findHandler(RouteRequest target) {
        List<CommentHandlerPair> list = handlerMap.get(target.getCurrentUrl().getType());
        if (!UrlUtils.isEmptyList(list)) {
            for (CommentHandlerPair specAndAction : list) {
                MatchResult res = null;
                res = matchSpec(specAndAction.getData(), target.getCurrentUrl());
                if (res.matched) {
                    // Params are written to the request only for the winning pattern; rejected
                    // candidates leave the request unchanged.
                    target.putParams(res.params);
                    return specAndAction;
                }
            }
        }
        // Falls back to patterns stored under a scheme-level key; the full comparison still runs
        // against the current URL.
        UriSpec commonUriSpec = new UriSpec(UrlUtils.buildSchemeUri(target.getCurrentUrl().getLabel()));
        List<CommentHandlerPair> typeHandlers = handlerMap.get(commonUriSpec.getType());
        if (!UrlUtils.isEmptyList(typeHandlers)) {
            for (CommentHandlerPair specAndAction : typeHandlers) {
                MatchResult res = null;
                res = matchSpec(specAndAction.getData(), target.getCurrentUrl());

                if (res.matched) {
                    target.putParams(res.params);
                    return specAndAction;
                }
            }
        }
        // Null when neither list yields a match.
        return null;
    }

    /**
     * Holds the outcome of one comparison; params holds the attributes pulled from placeholders,
     * in segment order.
     */
    public static class MatchResult {
        public boolean matched;
        public List<CommentAttribute> params = new ArrayList<>();
    }

    /**
     * prot is the registered pattern and data is the request URL. A '*' in scheme or authority
     * matches anything; otherwise both must be equal, and two nulls count as equal. A null
     * fragment in the pattern also matches any fragment.
     */
    private MatchResult matchSpec(CommentActionData prot, CommentActionData data) {
        MatchResult result = new MatchResult();
        //1.比较scheme
        if ("*".equals(prot.getLabel()) || UrlUtils.equalsNullSafe(prot.getLabel(), data.getLabel())) {
            //2.比较authority
            if ("*".equals(prot.getSubtitle()) || UrlUtils.equalsNullSafe(prot.getSubtitle(), data.getSubtitle())) {
                //3.比较fragment
                if ("*".equals(prot.getHint()) || prot.getHint() == null || UrlUtils.equalsNullSafe(prot.getHint(), data.getHint())) {
                    MatchResult res = matchPathSegments(prot.getTags(), data.getTags());
                    if (res.matched) {
                        // Path params stay on the result even if the attribute check below fails,
                        // but findHandler reads them only on a match.
                        result.params = res.params;
                        //4.比较params
                        if (UrlUtils.containsAllSafe(data.getAttributes(), prot.getAttributes())) {
                            result.matched = true;
                            return result;
                        } else {
                            result.matched = false;
                            return result;
                        }
                    } else {
                        // There is no early return here; control reaches the final return with
                        // matched false.
                        result.matched = false;
                    }
                } else {
                    result.matched = false;
                    return result;
                }
            } else {
                result.matched = false;
                return result;
            }
        } else {
            result.matched = false;
            return result;
        }
        return result;
    }

    /**
     * Segments are compared by position, and the URL may have more segments than the pattern.
     * Pattern [detail, {int:id}] matches [detail, 42, more] and yields id = 42, but fails against
     * [detail].
     */
    private MatchResult matchPathSegments(List<String> prot, List<String> data) {
        MatchResult result = new MatchResult();
        //没有声明路径时匹配一切
        if (UrlUtils.isEmptyList(prot)) {
            result.matched = true;
        } else {
            //无论如何，格子都要匹配一致的
            if (data == null || data.size() < prot.size()) {
                result.matched = false;
            } else {
                result.matched = true;
                for (int i = 0; i < prot.size(); i++) {
                    String path = prot.get(i);
                    MatchResult res = null;
                    res = matchParam(path, data.get(i));
                    if (!res.matched) {
                        result.matched = false;
                        return result;
                    } else {
                        // Params gather across segments; the first failing segment drops them by
                        // returning a fresh failed result.
                        result.params.addAll(res.params);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 匹配参数，在匹配参数的时候我们支持声明性的内容，但是实际上我们依然需要规范。
     */
    private MatchResult matchParam(String prot, String param) {
        MatchResult result = new MatchResult();
        // A null or '*' segment matches any value and adds no param.
        if (prot == null || "*".equals(prot)) {
            //模糊匹配一切
            result.matched = true;
            return result;
        }
        //step1:正则匹配参数,声明性过程
        Pattern r = Pattern.compile(String.format("^\\{([%s]+):([^:]+)\\}$", "boolean|int|long|float|double|string"));
        Matcher m = r.matcher(prot);
        result.matched = false;
        if (m.matches()) {
            String type = m.group(1);
            // For {int:id}, type is 'int' and key is 'id'.
            String key = m.group(2);
            //step2:进行值转化并校验
            switch (type) {
                case "string": {
                    result.params.add(new CommentAttribute(key, param, type));
                    result.matched = true;
                    break;
                }
                case "int": {
                    try {
                        // The value '42' gives an int attribute id = 42; 'abc', or a number
                        // outside int range, throws and the segment fails.
                        int value = Integer.valueOf(param);
                        result.params.add(new CommentAttribute(key, value, type));
                        result.matched = true;
                    } catch (NumberFormatException e) {
                        result.matched = false;
                    }
                    break;
                }
                case "long": {
                    try {
                        long value = Long.valueOf(param);
                        result.params.add(new CommentAttribute(key, value, type));
                        result.matched = true;
                    } catch (NumberFormatException e) {
                        result.matched = false;
                    }
                    break;
                }
                case "float": {
                    try {
                        float value = Float.valueOf(param);
                        result.params.add(new CommentAttribute(key, value, type));
                        result.matched = true;
                    } catch (NumberFormatException e1) {
                        result.matched = false;
                    }
                    break;
                }
                case "double": {
                    try {
                        double value = Double.valueOf(param);
                        result.params.add(new CommentAttribute(key, value, type));
                        result.matched = true;
                    } catch (NumberFormatException e) {
                        result.matched = false;
                    }
                    break;
                }
                case "boolean": {
                    // Boolean.valueOf never fails: 'true' in any letter case gives true and
                    // anything else, null included, gives false, so this case always matches.
                    result.params.add(new CommentAttribute(key, Boolean.valueOf(param), type));
                    result.matched = true;
                    break;
                }
            }
        } else {
            //如果不匹配必须相等,否则不匹配
            result.matched = prot.equals(param);
        }

        return result;
    }
}
