// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): Yixin's answer to a request (0 ok, -2 cancelled, -4 refused, -1 failed).
package im.yixin.sdk.api;

import java.io.Serializable;

public abstract class BaseResp implements Serializable {

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();
}
