/*
 * Shows a bottom popup grid of share targets and carries the chosen share through to the platform
 * and to event tracking. A show method sets shareType, the content fields and the platform list,
 * then anchors the panel to the activity's content view; tapping an enabled cell calls shareTo and
 * dismisses the panel. Copying a link finishes at once. Other platforms first have
 * ShareImageGenerator build an image, and its callback posts to a main-thread Handler, which
 * closes the loading view and calls ShareHelper.share. shareListener then reports the outcome
 * through EventTracker, with shareType, sharePlatform and loading shared across these steps.
 */
package unnamed;

import static com.netease.bluebox.share.SharePlatform.LINK;
import static com.netease.bluebox.share.SharePlatform.QQ;
import static com.netease.bluebox.share.SharePlatform.QZONE;
import static com.netease.bluebox.share.SharePlatform.SINA_WEIBO;
import static com.netease.bluebox.share.SharePlatform.WEIXIN;
import static com.netease.bluebox.share.SharePlatform.WEIXIN_TIMELINE;
import static com.netease.bluebox.share.SharePlatform.YIXIN;
import static com.netease.bluebox.share.SharePlatform.YIXIN_TIMELINE;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.share.SharePlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePanel extends PopupWindow {

  /**
   * Row tag read by the grid click listener; when enabled is false, a tap does nothing.
   */
  private class ShareItem {
    SharePlatform platform;
    boolean enabled = true;
  }

  class ShareAdapter extends BaseAdapter {

    private List<SharePlatform> platforms;
    private LayoutInflater inflater;

    ShareAdapter() {
      inflater = (LayoutInflater) AppContext.getInstance()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setPlatforms(ArrayList<SharePlatform> platforms) {
      this.platforms = platforms;
    }

    @Override
    public int getCount() {
      // Before setPlatforms is called the grid is simply empty, rather than failing on a null
      // list.
      return platforms != null ? platforms.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return platforms != null ? platforms.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A row is inflated only when no recycled one is offered; every row is fully rebound below,
      // including its tag, so a reused row shows no stale data.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.share_item, null);
      }
      ImageView icon = (ImageView) convertView.findViewById(R.id.share_item_icon);
      // The mask colour filter is applied on every bind, so recycled rows and new rows look the
      // same.
      icon.setColorFilter(AppContext.getInstance().getResources().getColor(R.color.ColorImageMask),
          PorterDuff.Mode.SRC_ATOP);
      TextView name = (TextView) convertView.findViewById(R.id.share_item_name);

      SharePlatform platform = (SharePlatform) getItem(position);
      ShareItem item = new ShareItem();
      // Starts as true, so LINK and any platform not matched below stay enabled.
      boolean available = true;
      if (platform == YIXIN) {
        // 易信好友
        icon.setImageResource(R.drawable.btn_share_yx);
        name.setText("易信好友");
        // The friend and timeline entries for one app use the same installation check, so they
        // enable or disable together; Weibo asks ShareHelper instead.
        available = DownloadManager.getInstance().isPackageInstalled("im.yixin");
        icon.setEnabled(available);
      } else if (platform == YIXIN_TIMELINE) {
        // 易信朋友圈
        icon.setImageResource(R.drawable.btn_share_yx_circle);
        name.setText("易信朋友圈");
        available = DownloadManager.getInstance().isPackageInstalled("im.yixin");
        icon.setEnabled(available);
      } else if (platform == SINA_WEIBO) {
        // 新浪微博
        icon.setImageResource(R.drawable.btn_share_weibo);
        name.setText("新浪微博");
        available = ShareHelper.isPlatformAvailable(activity, SINA_WEIBO);
        icon.setEnabled(available);
      } else if (platform == WEIXIN) {
        // 微信好友
        icon.setImageResource(R.drawable.btn_share_wx);
        name.setText("微信好友");
        available = DownloadManager.getInstance().isPackageInstalled("com.tencent.mm");
        icon.setEnabled(available);
      } else if (platform == WEIXIN_TIMELINE) {
        // 微信朋友圈
        icon.setImageResource(R.drawable.btn_share_wx_circle);
        name.setText("微信朋友圈");
        available = DownloadManager.getInstance().isPackageInstalled("com.tencent.mm");
        icon.setEnabled(available);
      } else if (platform == QQ) {
        // QQ好友
        icon.setImageResource(R.drawable.btn_share_qq);
        name.setText("QQ好友");
        available = DownloadManager.getInstance().isPackageInstalled("com.tencent.mobileqq");
        icon.setEnabled(available);
      } else if (platform == QZONE) {
        // Qzone
        icon.setImageResource(R.drawable.btn_share_qzone);
        name.setText("QQ空间");
        available = DownloadManager.getInstance().isPackageInstalled("com.tencent.mobileqq");
        icon.setEnabled(available);
      } else if (platform == LINK) {
        // 复制链接
        icon.setImageResource(R.drawable.btn_share_link);
        name.setText("复制链接");
        icon.setEnabled(true);
      }
      // The tag is replaced on every bind so that it always matches the platform now at this
      // position.
      item.platform = platform;
      item.enabled = available;
      convertView.setTag(item);
      return convertView;
    }
  }

  /**
   * sharePlatform is stored before branching because getContent, getPlatformName and the handler
   * read it later, after the image is ready.
   */
  private void shareTo(SharePlatform platform) {
    sharePlatform = platform;
    // Copying a link needs no image: the URL for the current shareType goes to the clipboard and a
    // toast confirms it.
    if (sharePlatform == LINK) {
      ClipboardManager clipboard =
          (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("YPW", getUrl());
      clipboard.setPrimaryClip(clip);
      ToastUtils.showToast(activity, "复制链接成功");
    } else {
      // While an earlier image is still being generated, taps on non-link platforms are ignored.
      if (!loading) {
        ShareImageGenerator imageGenerator = new ShareImageGenerator();
        boolean isSuccess = false;
        // shareType picks the image source. Type 0 uses the game itself for Weibo and the game's
        // icon URI elsewhere, and type 1 uses a bundled drawable. Type 2 uses imagePath as given,
        // and type 3 uses imagePath after applyImagePreset, or the drawable when no path was set.
        if (shareType == 0) {
          if (sharePlatform == SINA_WEIBO) {
            isSuccess = imageGenerator.shareGame(game, imageCallback);
          } else {
            isSuccess = imageGenerator.shareUrl(game.GetIconURI(), imageCallback);
          }
        } else if (shareType == 1) {
          isSuccess = imageGenerator.shareResource(R.drawable.share_icon, imageCallback);
        } else if (shareType == 2) {
          isSuccess = imageGenerator.shareUrl(imagePath, imageCallback);
        } else if (shareType == 3) {
          if (imagePath == null) {
            isSuccess = imageGenerator.shareResource(R.drawable.share_icon, imageCallback);
          } else {
            isSuccess = imageGenerator.shareUrl(
                ImageHelper.applyImagePreset(imagePath, 8, 1500, 1500), imageCallback);
          }
        }

        // loading stays true, with the loading view shown, only when generation actually started;
        // the handler clears it when the callback arrives.
        loading = isSuccess;
        if (isSuccess) {
          activity.showLoadingView(null);
        } else {
          Toast.makeText(activity, "分享图生成失败！", Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Bound to the main looper, so the UI work below runs on the main thread whichever thread the
   * image callbacks use; what 0 means failure and what 1 carries the finished File.
   */
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      // loading is cleared even if the activity is gone, so later taps on the panel are not
      // blocked.
      loading = false;
      if (activity != null && !activity.isDestroyed()) {
        activity.closeLoadingView();
        switch (msg.what) {
          case 0: {
            // Clearing the platform after a failure means no share is started for this attempt.
            sharePlatform = null;
            Toast.makeText(activity, "分享图生成失败！", Toast.LENGTH_LONG).show();
            break;
          }
          case 1: {
            File shareImageFile = (File) msg.obj;
            // A missing file ends the flow here, with the loading view already closed and no share
            // sent.
            if (shareImageFile == null || !shareImageFile.exists()) {
              return;
            }
            ShareData data =
                new ShareData(getTitle(), getContent(), shareImageFile.getAbsolutePath(), getUrl());
            ShareHelper.share(activity, sharePlatform, data, shareListener);
            // onComplete runs once the share has been handed to ShareHelper, not when the platform
            // reports a result.
            if (listener != null) {
              listener.onComplete();
            }
            break;
          }
        }
      }
    }
  };

  /**
   * Set by the show methods; at -1 every getter below falls through to its default, an empty
   * string or id 0.
   */
  private int shareType = -1;

  private String getTitle() {
    String shareTitle = "";
    if (shareType == 0) {
      shareTitle = game.getShareTitle();
    } else if (shareType == 1) {
      shareTitle = "网易游品位  全是好游戏～";
    } else if (shareType == 2) {
      shareTitle = title;
    } else if (shareType == 3) {
      shareTitle = title;
    }
    return shareTitle;
  }

  private String getContent() {
    String shareContent = "";
    if (shareType == 0) {
      shareContent = game.mShareContent;
    } else if (shareType == 1) {
      shareContent = "和最有趣的人，一起玩最有趣的游戏。";
    } else if (shareType == 2) {
      shareContent = content;
    } else if (shareType == 3) {
      shareContent = content;
    }
    // Weibo gets the title prepended with a space: title T and content C give "T C". Other
    // platforms get the content alone.
    return sharePlatform == SINA_WEIBO ? getTitle() + " " + shareContent : shareContent;
  }

  private String getUrl() {
    String url = "";
    if (shareType == 0) {
      url = game.shareUrl;
    } else if (shareType == 1) {
      url = "http://ypw.example/";
    } else if (shareType == 2) {
      url = this.url;
    } else if (shareType == 3) {
      url = this.url;
    }
    return url;
  }

  /**
   * Tracking id: the game's id for type 0, and the fixed values -1, -2 and -3 for types 1, 2 and
   * 3.
   */
  private int getShareId() {
    int id = 0;
    if (shareType == 0) {
      id = game.id;
    } else if (shareType == 1) {
      id = -1;
    } else if (shareType == 2) {
      id = -2;
    } else if (shareType == 3) {
      id = -3;
    }
    return id;
  }

  private String getPlatformName() {
    String platformName = "";
    // Platforms that share an app report one name, so friend and timeline shares are tracked
    // alike; LINK falls to the default and reports an empty name.
    switch (sharePlatform) {
      case SINA_WEIBO:
        platformName = "sina";
        break;
      case WEIXIN:
      case WEIXIN_TIMELINE:
        platformName = "weixin";
        break;
      case YIXIN:
      case YIXIN_TIMELINE:
        platformName = "yixin";
        break;
      case QQ:
      case QZONE:
        platformName = "qq";
        break;
      default:
        break;
    }
    return platformName;
  }

  /**
   * Maps each platform outcome to a result code for reportResult: 0 for completed, 1 for
   * cancelled, and 2 for an error, passed with its code and message.
   */
  private ShareResultListener shareListener = new ShareResultListener() {

    @Override
    public void onComplete() {
      reportResult(0, 0, null);
    }

    @Override
    public void onCancel() {
      reportResult(1, 0, null);
    }

    @Override
    public void onError(ShareError shareError) {
      reportResult(2, shareError.code, shareError.message);
    }
  };

  private GridView gridView;
  private ShareAdapter adapter;

  private BaseActivity activity;

  private SharePlatform sharePlatform;
  private Game game;
  private String url;
  private String title;
  private String content;
  private String imagePath;

  private ShareResultListener listener;
  private View contentView;
  private boolean loading = false;

  /**
   * Turns generator outcomes into handler messages: what 1 with the image file, or an empty what 0
   * on failure.
   */
  private ShareImageGenerator.ShareCallback imageCallback =
      new ShareImageGenerator.ShareCallback() {

        @Override
        public void onImageReady(File shareImageFile) {
          Message message = handler.obtainMessage(1, shareImageFile);
          handler.sendMessage(message);
        }

        @Override
        public void onFailure() {
          handler.sendEmptyMessage(0);
        }
      };

  /**
   * The panel is full width, wraps its height, closes on an outside tap or the back key, and
   * animates with the sharePanelUp style.
   */
  public SharePanel(BaseActivity activity) {
    super(activity);
    this.activity = activity;
    // 设置布局文件
    View content = LayoutInflater.from(activity).inflate(R.layout.share_panel, null);
    setContentView(content);
    // 为弹出窗口设置宽度
    this.setWidth(LayoutParams.MATCH_PARENT);
    // 为弹出窗口设置高度
    this.setHeight(LayoutParams.WRAP_CONTENT);
    // 设置弹出窗口的背景
    this.setBackgroundDrawable(new ColorDrawable());
    // 设置弹出窗口可点击
    this.setTouchable(true);
    // 设置弹出窗口点击外边可以消除
    this.setOutsideTouchable(true);
    // 支持返回键
    this.setFocusable(true);
    // 设置弹出窗口动画
    this.setAnimationStyle(R.style.sharePanelUp);
    // The activity's root content view is the anchor that showAtLocation uses to place the panel
    // at the bottom of the screen.
    contentView = activity.findViewById(android.R.id.content);

    gridView = (GridView) content.findViewById(R.id.share_gridview);
    adapter = new ShareAdapter();
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row tag set in getView supplies the platform and its availability, so the click does
        // not depend on the adapter position.
        ShareItem item = (ShareItem) view.getTag();
        if (item.enabled) {
          shareTo(item.platform);
          SharePanel.this.dismiss();
        }
      }
    });
    content.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        SharePanel.this.dismiss();
      }
    });
  }

  /**
   * Every list holds the seven social platforms in this fixed order; LINK is appended only for
   * types 0 and 3.
   */
  private ArrayList<SharePlatform> platformsFor(int type) {
    ArrayList<SharePlatform> platforms = new ArrayList<SharePlatform>();
    platforms.add(YIXIN);
    platforms.add(YIXIN_TIMELINE);
    platforms.add(SINA_WEIBO);

    platforms.add(WEIXIN);
    platforms.add(WEIXIN_TIMELINE);
    platforms.add(QQ);
    platforms.add(QZONE);

    if (type == 0 || type == 3) {
      platforms.add(LINK);
    }

    return platforms;
  }

  public void showForUrl(String url) {
    this.showForUrl(url, null);
  }

  /**
   * The panel is shown before listener is assigned; through the one-argument overload the listener
   * is null, and the handler then skips onComplete.
   */
  public void showForUrl(String url, ShareResultListener listener) {
    shareType = 1;
    this.url = url;
    adapter.setPlatforms(platformsFor(shareType));
    this.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    this.listener = listener;
  }

  public void showForContent(
      String url, String image, String title, String content, ShareResultListener listener) {
    // Type 2 shares a caller-supplied title, content, URL and image path; platformsFor adds no
    // copy-link entry for this type.
    shareType = 2;
    this.url = url;
    this.content = content;
    this.title = title;
    this.imagePath = image;
    adapter.setPlatforms(platformsFor(shareType));
    this.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    this.listener = listener;
  }

  /**
   * The id, platform name and URL come from shareType and sharePlatform as they stand when the
   * result arrives.
   */
  private void reportResult(int result, int error_code, String error_msg) {
    int id = getShareId();
    String platform = getPlatformName();
    String url = getUrl();
    EventTracker.getInstance().trackShare(id, platform, url, result, error_code, error_msg);
  }
}
