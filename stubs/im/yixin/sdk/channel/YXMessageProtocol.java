// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): what Yixin's start broadcast carries (its action and extras).
package im.yixin.sdk.channel;

import android.content.Intent;
import android.os.Bundle;

public class YXMessageProtocol {

    private final String action;
    private final Bundle extras;

    public YXMessageProtocol(Intent intent) {
        action = intent.getAction();
        extras = intent.getExtras();
    }
}
