/*
 * Starts a fixed Activity for a route request, copying the request's typed parameters into the
 * Intent as extras and adding routing metadata. The tag on each parameter picks the putExtra
 * overload, and the request's flags replace the Intent flags when they are non-zero. An Activity
 * context launches for a result; any other context just starts the Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityRouteHandler implements CommentActionHandler<RouteRequest> {

    /**
     * Target of every Intent this handler builds; set once per registered route.
     */
    Class<? extends Activity> activityClass;

    public ActivityRouteHandler(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    @Override
    public boolean handle(Context src, int requestCode, RouteRequest request) {
        Intent intent = new Intent(src, activityClass);
        if (!UrlUtils.isEmptyList(request.getParams())) {
            for (CommentAttribute attr : request.getParams()) {
                // The cast must match the tag: an "int" tag whose value is not an Integer throws
                // ClassCastException. Tags not listed here are skipped.
                switch (attr.tag) {
                    case "string":
                        intent.putExtra(attr.key, (String) attr.value);
                        break;
                    case "int":
                        intent.putExtra(attr.key, (Integer) attr.value);
                        break;
                    case "long":
                        intent.putExtra(attr.key, (Long) attr.value);
                        break;
                    case "double":
                        intent.putExtra(attr.key, (Double) attr.value);
                        break;
                    case "float":
                        intent.putExtra(attr.key, (Float) attr.value);
                        break;
                    case "boolean":
                        intent.putExtra(attr.key, (Boolean) attr.value);
                        break;
                    // "obj" values are sent as plain strings, the same as "string".
                    case "obj":
                        intent.putExtra(attr.key, (String) attr.value);
                        break;
                    default:
                        break;
                }
            }
        }
        // These three keys are written after the parameters, so they replace any parameter with
        // the same name.
        intent.putExtra("_from", request.getSource());
        intent.putExtra("_origin_dest_url", request.getInitialUrl().toUriString());
        intent.putStringArrayListExtra("_paths", request.getCurrentUrl().getTags());
        // Zero means no flags were requested, and the Intent then keeps the flags it already has.
        if (request.getFlags() != 0) {
            intent.setFlags(request.getFlags());
        }

        if (src instanceof Activity) {
            ((Activity) src).startActivityForResult(intent, requestCode);
        } else {
            src.startActivity(intent);
        }
        // Always reports the route as handled, whatever the launch did.
        return true;
    }
}
