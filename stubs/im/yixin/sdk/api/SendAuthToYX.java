// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): the answer to a sign-in request (type 2), with the code Yixin granted.
package im.yixin.sdk.api;

public class SendAuthToYX {

    public static final int TYPE = 2;

    public static class Resp extends BaseResp {

        public String code;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
