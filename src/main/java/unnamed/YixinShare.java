/*
 * Sends web page share requests to Yixin through its SDK, in the same way as the WeChat helper. A
 * request holds a title, description, link and optional thumbnail, and it is sent through a
 * freshly created and registered IYXAPI.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;
import im.yixin.sdk.util.BitmapUtil;

public class YixinShare {

  public static void share(
      Context context, String title, String content, String url, String weburl, boolean timeline) {
    // url becomes the thumbnail source and weburl the page link.
    createApi(context).sendRequest(buildRequest(url, weburl, title, content, timeline));
  }

  private static SendMessageToYX.Req buildRequest(
      String thumbUrl, String weburl, String title, String content, boolean timeline) {
    SendMessageToYX.Req req = new SendMessageToYX.Req();
    YXMessage msg = new YXMessage();
    msg.messageData = new YXWebPageMessageData(weburl);
    msg.title = title;
    msg.description = content;
    req.transaction = String.valueOf(System.currentTimeMillis());
    Bitmap thumb = ShareImageGenerator.loadThumbnail(thumbUrl);
    if (thumb != null) {
      // A missing thumbnail leaves thumbData unset; otherwise BitmapUtil converts the bitmap to
      // bytes.
      msg.thumbData = BitmapUtil.bmpToByteArray(thumb, true);
    }

    req.message = msg;
    // 0 为好友会话，1 为朋友圈
    req.scene = timeline == false ? 0 : 1;
    return req;
  }

  public static boolean isInstalled(Activity activity) {
    IYXAPI api = createApi(activity);
    return api.isYXAppInstalled();
  }

  /**
   * Each call creates and registers a new api instance; nothing is cached between calls.
   */
  public static IYXAPI createApi(Context context) {
    IYXAPI api = YXAPIFactory.createYXAPI(context, "YOUR_YIXIN_APP_ID");

    api.registerApp();
    return api;
  }
}
