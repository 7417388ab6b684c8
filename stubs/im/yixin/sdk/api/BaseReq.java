// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): a request the app sends to Yixin.
package im.yixin.sdk.api;

import java.io.Serializable;

public abstract class BaseReq implements Serializable {

    public String transaction;

    public abstract int getType();
}
