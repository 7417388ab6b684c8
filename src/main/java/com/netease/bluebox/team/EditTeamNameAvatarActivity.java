/*
 * Shows a team's avatar, name and background and lets each be changed. Each change runs through
 * its own child activity started with startActivityForResult, and onActivityResult dispatches on
 * the request code. The avatar flow picks an image from the album, crops it into a fixed temp file
 * in the external cache, and uploads that file through FpTokenLoader. It then saves the returned
 * URL with modifyTeamInfo. The background flow receives an already uploaded URL from
 * UploadImageActivity and saves it the same way, while a name change comes back from
 * EditTeamNameActivity. onBackPressed compares the current fields with the values received at
 * start and returns only the changed ones with RESULT_OK.
 */
package com.netease.bluebox.team;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.activity.UploadImageActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.team.bean.ResponseModifyTeam;

import java.io.File;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.FpTokenLoader;
import unnamed.ImageHelper;
import unnamed.SilentErrorReporter;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

public class EditTeamNameAvatarActivity extends SecondaryBaseActivity {


    /**
     * The original* fields keep the values received at start. onBackPressed compares the current
     * avatar, name and bg with them to decide which extras to return.
     */
    private int teamId;
    private String originalAvatar;
    private String originalName;
    private String originalBg;


    private String avatar;  // 图标
    private String name;  // 名字
    private String bg;  // 背景


    private SimpleDraweeView avatarView;
    private TextView nameView;
    private SimpleDraweeView bgView;


    @Override
    protected String getPageName() {
        return "EditTeamNameAvatarActivity";
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // intent extra中需要传的数据：id（小组id），avatar（头像url），name（小组名词），bg（背景）
        Bundle bundle = getIntent().getExtras();
        // avatar and name must be supplied. onBackPressed calls equals on originalName and
        // originalAvatar.
        teamId = bundle.getInt( "id" );
        avatar = bundle.getString( "avatar" );
        name = bundle.getString( "name" );
        bg = bundle.getString( "bg" );

        originalAvatar = avatar;
        originalName = name;
        originalBg = bg;

        // 删除历史保存的图片文件
        if(savedInstanceState == null) {
            // The stale temp photo is deleted only on a fresh start. On recreation the file is
            // kept, because a crop may already have written its output there while the activity
            // was away.
            clearTempPhoto();
        }


        setContentView(R.layout.activity_edit_team_name_avatar);

        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "小组信息",
                null,
                null,
                null,
                null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View changeAvatar = findViewById( R.id.layout1 );
        View changeName = findViewById( R.id.layout2 );


        avatarView = (SimpleDraweeView) findViewById( R.id.avatar );
        nameView = (TextView) findViewById( R.id.name );
        ImageHelper.tintImageView(avatarView);
        ImageHelper.loadImageDefault(avatarView, avatar);
        nameView.setText(name);

        View changeBg = findViewById( R.id.layout_change_bg );
        bgView = (SimpleDraweeView) findViewById( R.id.bg_image );
        ImageHelper.tintImageView(bgView);
        showBackground(bg);

        changeAvatar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The album result comes back under REQ_CODE_CHOOSE_FROM_ALBUM and continues in
                // cropImage.
                ImageHelper.pickImageFromActivity(EditTeamNameAvatarActivity.this, REQ_CODE_CHOOSE_FROM_ALBUM);
            }
        } );
        changeName.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing only "name" puts EditTeamNameActivity in team-name mode. Its result is
                // read back from the same "name" extra.
                Intent intent = new Intent(EditTeamNameAvatarActivity.this, EditTeamNameActivity.class);
                intent.putExtra("id", teamId);
                intent.putExtra("name", name);
                startActivityForResult(intent, REQ_CODE_UPDATE_NAME);
            }
        } );
        changeBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UploadImageActivity is asked to pick or shoot, crop, and upload the image
                // itself. This activity only receives the resulting URL in the "upload_image_url"
                // extra.
                Intent intent = new Intent(v.getContext(), UploadImageActivity.class);
                intent.putExtra("enable_choose_pic", true);
                intent.putExtra("enable_take_photo", true);
                intent.putExtra("enable_crop", true);
                intent.putExtra("enable_upload", true);
                intent.putExtra("enable_popup", false);
                // The crop size 540 by 210 is passed to the picker as its crop_x and crop_y
                // extras.
                intent.putExtra("crop_x", 540);
                intent.putExtra("crop_y", 210);
                intent.putExtra("enable_popup",true);
                startActivityForResult(intent, REQ_CODE_UPDATE_BACKGROUND);
            }
        });

    }




    /**
     * A name or avatar counts as changed when it differs from the start value. The background
     * counts only when bg is non-null and differs. Only changed fields are put in the result. When
     * nothing changed no result is set, so the caller sees the default cancelled result.
     */
    @Override
    public void onBackPressed() {
        boolean isChanged = false;
        boolean isNameChanged = false;
        boolean isAvatarChanged = false;
        boolean isBgChanged = false;
        if(!originalName.equals(name)){
            isChanged = true;
            isNameChanged = true;
        }
        if(!originalAvatar.equals(avatar)){
            isChanged = true;
            isAvatarChanged = true;
        }
        // bg is updated only after the server accepts a new background, so a failed background
        // update is not reported here.
        if( bg != null && !bg.equals(originalBg) ){
            isChanged = true;
            isBgChanged = true;
        }
        if(isChanged){
            Intent data = new Intent();
            if(isNameChanged){
                data.putExtra( "name", name );
            }
            if(isAvatarChanged) {
                data.putExtra( "avatar", avatar );
            }
            if( isBgChanged ) {
                data.putExtra( "bg", bg );
            }
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }




    /**
     * Dispatches on the request code. Results other than RESULT_OK and null data are ignored in
     * each flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case REQ_CODE_CHOOSE_FROM_ALBUM:    // 打开相册选择照片
                if(resultCode == RESULT_OK){
                    if(data != null){
                        // The picked image's URI is handed to the crop step, which writes its
                        // output to the temp file.
                        Uri originUri = data.getData();
                        cropImage(originUri);
                    }
                }
                break;
            case REQ_CODE_UPDATE_NAME:     //修改小组名称
                if(resultCode == RESULT_OK){
                    if(data != null){
                        String updatedName = data.getStringExtra( "name" );
                        // The label is refreshed only for a non-null name that differs from the
                        // current one. The server update was already done by the name editor.
                        if(updatedName != null && !name.equals(updatedName)){
                            name = updatedName;
                            nameView.setText(name);
                        }
                    }
                }
                break;
            case REQ_CODE_UPDATE_AVATAR:     // 确认裁剪后，上传图片
                if(resultCode == RESULT_OK){
                    // RESULT_OK from the crop means the temp file should hold the cropped image,
                    // which uploadCroppedImage reads from the same path.
                    uploadCroppedImage();
                }
                break;
            case REQ_CODE_UPDATE_BACKGROUND:
                if(resultCode == RESULT_OK){
                    if(data != null){
                        // The background is shown at once from the new URL and then saved. If
                        // saving fails, the error callback shows the previous bg again.
                        String path = data.getStringExtra("upload_image_url");
                        if(!TextUtils.isEmpty(path)) {
                            showBackground(path);
                            updateBackground(path);
                        }
                    }
                }
                break;
        }
    }




    /**
     * Request codes for the activities started here. 103 is not a request code but the key that
     * tags avatar uploads in uploadListener.
     */
    private static final int REQ_CODE_CHOOSE_FROM_ALBUM = 100;
    private static final int REQ_CODE_UPDATE_AVATAR = 101;
    private static final int REQ_CODE_UPDATE_NAME = 102;
    private static final int REQ_CODE_UPDATE_BACKGROUND = 105;
    private static final int UPLOAD_TEAM_AVATAR_KEY = 103;




    /**
     * Starts a crop with a 1:1 aspect ratio and a 312 by 312 JPEG output. With return-data false
     * the image is not returned in the intent but written to the temp URI.
     */
    private void cropImage(Uri sourceUri) {
        Uri destUri = getTempUri();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);  // 裁剪区域为正方形
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 312);  // 裁剪后的图片大小
        intent.putExtra("outputY", 312);
        intent.putExtra("noFaceDetection", true); //no face detection
        intent.putExtra("return-data", false);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
        startActivityForResult(intent, REQ_CODE_UPDATE_AVATAR);
    }




    /**
     * getTempFile and getTempUri both resolve to team_photo.jpg in the external cache. The crop
     * writes to that file, uploadCroppedImage reads it, and clearTempPhoto deletes it.
     */
    private File getTempFile(){
        File externalCacheDir = AppContext.getInstance().getExternalCacheDir();
        File photoFile = new File(externalCacheDir, "team_photo.jpg");
        return photoFile;
    }


    /**
     * The file URI form of the same temp path is passed to the crop activity as EXTRA_OUTPUT.
     */
    private Uri getTempUri() {
        File externalCacheDir = AppContext.getInstance().getExternalCacheDir();
         File photoFile = new File(externalCacheDir, "team_photo.jpg");
        return Uri.fromFile(photoFile);
    }




    // 清除本地缓存的图片文件
    private void clearTempPhoto(){
        File cache = AppContext.getInstance().getExternalCacheDir();
        File photoFile = new File(cache,"team_photo.jpg");
        if(photoFile.exists()) {
            photoFile.delete();
        }
    }


    /**
     * Receives FpTokenLoader upload results for this activity and ignores any key other than
     * UPLOAD_TEAM_AVATAR_KEY. A successful upload yields a URL that is then saved as the team
     * avatar.
     */
    private FpTokenLoader.Listener uploadListener = new FpTokenLoader.Listener() {
        @Override
        public void onSuccess(int key, final String url) {
            if(key == UPLOAD_TEAM_AVATAR_KEY) {
                // 提交服务器
                Request req = new Request();
                req.addProperties("avatar", url);
                ApiService.getInstance().api.modifyTeamInfo(
                        teamId, req)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new Action1<ResponseModifyTeam>() {
                            @Override
                            public void call(ResponseModifyTeam responseModifyTeam) {
                                handleModifyResult( responseModifyTeam );
                            }




                            public void handleModifyResult( ResponseModifyTeam res ){
                                closeLoadingView();
                                if(res.retCode == 0){
                                    // The avatar field changes only after the server accepts the
                                    // URL, so onBackPressed reports the avatar as changed only
                                    // when it was really saved.
                                    avatar = url;
                                    avatarView.setImageURI(Uri.parse(url));
                                }else{
                                    ToastUtils.showToast( EditTeamNameAvatarActivity.this , res.errorDesc);
                                }
                            }


                        }, new SilentErrorReporter() {
                            @Override
                            public void onCode(int retCode) {
                                closeLoadingView();
                                ToastUtils.showToast( EditTeamNameAvatarActivity.this , "未知错误");
                            }
                        });

            }
        }




        @Override
        public void onFailure(int key, int ret) {
            // The loading view opened in uploadCroppedImage is closed here when the upload itself
            // fails, before any server update is attempted.
            if(key == UPLOAD_TEAM_AVATAR_KEY) {
                closeLoadingView();
                ToastUtils.showToast( EditTeamNameAvatarActivity.this , "上传图片失败");
            }
        }
    };




    /**
     * When the file is missing or the upload fails, the loading view is closed and a toast is
     * shown.
     */
    private void uploadCroppedImage() {
        // The loading view stays up across both the file upload and the following modifyTeamInfo
        // call. Each end path of that chain closes it.
        showLoadingView(null);

        File photoFile = getTempFile();
        // The file can be missing if the crop wrote nothing, so the user is asked to choose again
        // instead of starting an upload.
        if(photoFile.exists()) {
            FpTokenLoader.getInstance().load(photoFile, uploadListener, this, UPLOAD_TEAM_AVATAR_KEY);
        }else{
            closeLoadingView();
            ToastUtils.showToast( this , "图片文件不存在，请重新选择");
        }
    }


    /**
     * Loads the given URL into the background image view. It is used for the start value, the
     * optimistic preview and the restore after a failed save.
     */
    private void showBackground(String bg){

        ImageHelper.loadImageDefault(bgView, bg);

    }


    /**
     * Saves a background URL without a loading view. The preview is already shown, so this only
     * confirms it or reverts it.
     */
    private void updateBackground(final String url) {
        // 提交服务器
        Request req = new Request();
        req.addProperties("background", url);
        ApiService.getInstance().api.modifyTeamInfo(
                teamId, req)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Action1<ResponseModifyTeam>() {
                    @Override
                    public void call(ResponseModifyTeam responseModifyTeam) {
                        handleModifyResult( responseModifyTeam );
                    }




                    public void handleModifyResult( ResponseModifyTeam res ){
                        if(res.retCode == 0){
                            // bg keeps its previous value until the server accepts the new one,
                            // which lets the error path below restore it.
                            bg = url;
                        }else{
                            ToastUtils.showToast( EditTeamNameAvatarActivity.this , res.errorDesc);
                        }
                    }


                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int retCode) {
                        // Transport errors reload the last accepted bg, undoing the optimistic
                        // preview without showing a toast.
                        showBackground(bg);
                    }
                });

    }
}
