package com.netease.bluebox.share;

/**
 * Two ways content can be shared, as a picture alone or as a text card with a link.
 */
public enum ShareType {
    IMAGE, // 图片形式
    IMAGE_TEXT_URL // 图文联接形式
}
