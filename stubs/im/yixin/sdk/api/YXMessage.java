// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): the message shared: its data, title, description and thumbnail.
package im.yixin.sdk.api;

import java.io.Serializable;

public class YXMessage implements Serializable {

    /** What a message carries (a web page, ...). */
    public interface YXMessageData extends Serializable {
    }

    public YXMessageData messageData;
    public String title;
    public String description;
    public byte[] thumbData;
}
