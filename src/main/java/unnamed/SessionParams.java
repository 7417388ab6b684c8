/*
 * Bundles an activity, a session id, its session type and a ChatCallbacks instance into one holder
 * whose public fields are final and set only through the constructor.
 */
package unnamed;

import android.app.Activity;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class SessionParams {
    public final Activity activity;
    public final String sessionId;
    public final SessionTypeEnum sessionType;
    public final ChatCallbacks callback;

    public SessionParams(Activity activity, String sessionId, SessionTypeEnum sessionType, ChatCallbacks callback) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.callback = callback;

    }

}
