// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): a web page shared by its address.
package im.yixin.sdk.api;

public class YXWebPageMessageData implements YXMessage.YXMessageData {

    public String webPageUrl;

    public YXWebPageMessageData(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }
}
