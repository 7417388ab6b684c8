// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): sharing a message to a chat (scene 0) or the timeline (scene 1); its answer has type 1.
package im.yixin.sdk.api;

public class SendMessageToYX {

    public static final int TYPE = 1;

    public static class Req extends BaseReq {

        public YXMessage message;
        public int scene;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
