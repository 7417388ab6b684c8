/*
 * Sends share requests to WeChat through its open SDK, either as a web page link with title,
 * description and optional thumbnail, or as a local image file. Each public call builds a request,
 * gets a freshly created and registered IWXAPI from createApi, and sends the request. The timeline
 * flag picks the friend-chat scene when false and the timeline scene when true.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatShare {

  public static void share(
      Context context, String title, String content, String url, String weburl, boolean timeline) {
    // The url argument is used only as the thumbnail source, while weburl is the page link that
    // the message opens.
    createApi(context).sendReq(buildRequest(url, weburl, title, content, timeline));
  }

  private static SendMessageToWX.Req buildRequest(
      String thumbUrl, String weburl, String title, String content, boolean timeline) {
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    WXMediaMessage msg = new WXMediaMessage();
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = weburl;
    msg.mediaObject = webpage;
    msg.title = title;
    msg.description = content;
    // The current time in milliseconds, as a string, serves as the transaction that identifies
    // this request.
    req.transaction = String.valueOf(System.currentTimeMillis());
    Bitmap thumb = ShareImageGenerator.loadThumbnail(thumbUrl);
    // If the thumbnail fails to load, it is left out and the message is sent without thumbData.
    if (thumb != null) {
      msg.thumbData = ShareImageGenerator.compressToJpeg(thumb, true);
    }

    req.message = msg;
    req.scene = timeline == false ? SendMessageToWX.Req.WXSceneSession
        : SendMessageToWX.Req.WXSceneTimeline;
    return req;
  }

  /**
   * Sends a local image file (a share image) to WeChat, as a friend chat or to the timeline.
   */
  public static void shareImage(Context context, String path, boolean timeline) {
    createApi(context).sendReq(buildImageRequest(path, timeline));
  }

  private static SendMessageToWX.Req buildImageRequest(String path, boolean timeline) {
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    WXImageObject image = new WXImageObject();
    // The same path serves as both the image file and the thumbnail source.
    image.setImagePath(path);
    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = image;
    req.transaction = String.valueOf(System.currentTimeMillis());
    Bitmap thumb = ShareImageGenerator.loadThumbnail(path);
    if (thumb != null) {
      msg.thumbData = ShareImageGenerator.compressToJpeg(thumb, true);
    }

    req.message = msg;
    req.scene = timeline == false ? SendMessageToWX.Req.WXSceneSession
        : SendMessageToWX.Req.WXSceneTimeline;
    return req;
  }

  public static boolean isInstalled(Activity activity) {
    // Builds a registered api only to ask whether the WeChat app is installed.
    IWXAPI api = createApi(activity);
    return api.isWXAppInstalled();
  }

  /**
   * Each call creates a new IWXAPI and registers the app id before returning it; nothing is cached
   * between calls.
   */
  public static IWXAPI createApi(Context context) {
    // 通过WXAPIFactory工厂，获取IWXAPI的实例
    IWXAPI api =
        WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);

    // 将应用的appId注册到微信
    api.registerApp("YOUR_WEIXIN_APP_ID");
    return api;
  }
}
