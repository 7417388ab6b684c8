/*
 * Adds a picture option to the message input: tapping it opens UploadImageActivity set up only to
 * choose an existing picture, and the returned Uri is turned into a file and sent as an image
 * message to the container's session.
 */
package com.netease.bluebox.im.actions;

import android.content.Intent;
import android.net.Uri;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.UploadImageActivity;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

import unnamed.CommonUtils;

public class ImageAction extends BaseAction {


    public ImageAction() {
        super(R.drawable.nim_message_plus_photo_selector, "图片");
    }


    @Override
    public void onClick() {
        Intent intent = new Intent(getActivity(), UploadImageActivity.class);
        // The extras turn off taking a photo, cropping, uploading and the popup, leaving only
        // picking a picture.
        intent.putExtra("enable_take_photo", false);
        intent.putExtra("enable_choose_pic", true);
        intent.putExtra("enable_crop", false);
        intent.putExtra("enable_upload", false);
        intent.putExtra("enable_popup", false);
        getContainer().activity.startActivityForResult(intent, makeRequestCode(1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data.getData();
        File file = CommonUtils.uriToFile(uri);
        // A Uri that CommonUtils.uriToFile can't map to a file gives null, and then no message is
        // sent.
        if (file != null) {
            // 创建图片消息
            IMMessage message = MessageBuilder.createImageMessage(getContainer().sessionId, getSessionType(), file);
            // 发送消息
            getContainer().callback.sendMessage(message);
        }
    }
}
