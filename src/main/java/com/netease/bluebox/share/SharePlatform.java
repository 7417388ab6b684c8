/*
 * Lists the share destinations; the order of the constants fixes their ordinal values and the
 * order that values() returns.
 */
package com.netease.bluebox.share;

/**
 * The places a share can go: Yixin friend or timeline, Sina Weibo, WeChat friend or timeline, QQ
 * friend or Qzone, and copying the link.
 */
public enum SharePlatform {
    YIXIN, // 易信好友
    YIXIN_TIMELINE, // 易信朋友圈
    SINA_WEIBO, // 新浪微博
    WEIXIN, // 微信好友
    WEIXIN_TIMELINE, // 微信朋友圈
    QQ, // QQ好友
    QZONE, // QQ空间
    LINK // 复制链接
}
