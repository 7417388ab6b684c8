// Stand-in for the NetEase IM SDK (nimlib): a picture attachment (a local image file).
package com.netease.nimlib.sdk.msg.attachment;

/**
 * Unlike the NIM SDK's image attachment, this one carries no width or height.
 */
public class ImageAttachment extends FileAttachment {
}
