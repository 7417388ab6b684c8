/*
 * Shows the signed-in user's profile settings and sends each row to a sub-flow whose result comes
 * back through onActivityResult by request code. A new avatar goes from the camera or gallery,
 * through the system crop intent into a timestamped cache file, then to the FpTokenLoader upload.
 * The returned URL is pushed with updateUserInfoRx on a cloned user, and the server's user is
 * stored with AccountManager.setCurrentUser before the views are redrawn. A new background is
 * picked, cropped and uploaded by UploadImageActivity, and only the URL it returns is pushed here.
 * Redraws also follow GameDataManager type 102 events and login callbacks.
 */
package com.netease.bluebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.ActivityErrorReporter;
import unnamed.CommonUtils;
import unnamed.EventTracker;
import unnamed.FpTokenLoader;
import unnamed.GameDataManager;
import unnamed.ImageHelper;
import unnamed.SilentErrorReporter;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

/**
 * GameDataManager delivers the user info loaded in onStart through the DataListener callbacks; the
 * type 102 listener is registered in onCreate and removed in onDestroy.
 */
public class EditAvatarActivity extends SecondaryBaseActivity implements GameDataManager.DataListener {
    private static String TAG = "EditAvatarActivity";

    private ImageView backButton;

    private View avatarGroup;
    private SimpleDraweeView avatarView;

    private View bgImageGroup;
    private SimpleDraweeView bgImage;

    private TextView accountText;
    private TextView nicknameText;

    private View phoneLayout;
    private TextView phoneText;

    private TextView logoutButton;
    private View nameLayout;

    /**
     * Receives the outcome of the logout subscriber and always closes the loading view first. A
     * message with what 0 means success: it sets result code 1 for the caller, notifies account
     * listeners, records the back navigation and finishes. The failure paths send 1, which hits no
     * case and so only hides the loading view. The no-argument Handler is bound to the thread that
     * builds the activity, so messages sent from the subscriber are handled there.
     */
    private Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            closeLoadingView();
            switch (msg.what) {
                case 0: {
                    // 退出账号
                    EditAvatarActivity.this.setResult(1);
                    AccountLoginManager.getInstance().notifyAccountChanged();
                    EventTracker.getInstance().goBack();
                    EditAvatarActivity.this.finish();
                    break;
                }
            }
        }
    };

    @Override
    protected String getPageName() {
        return "AccountSettings";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_avatar);
        initAppBar(R.id.edit_avatar_appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "修改资料", null, null, null, null);
        backButton = appBarIcon;
        //back
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        avatarView = (SimpleDraweeView) findViewById(R.id.edit_avatar_avatar);
        ImageHelper.tintImageView(avatarView);
        avatarGroup = findViewById(R.id.edit_avatar_avatar_group);
        // This first avatar load is repeated by the refreshViews call further down, which also
        // fills every other field.
        ImageHelper.loadImageDefault(avatarView, AccountManager.getCurrentUser().avatar);
        avatarGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });

        // 背景
        bgImageGroup = findViewById(R.id.edit_bg_image_group);

        bgImage = (SimpleDraweeView) findViewById(R.id.bg_image);
        ImageHelper.tintImageView(bgImage);
        bgImageGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                Intent intent = new Intent(context, UploadImageActivity.class);

                // These flags ask UploadImageActivity to offer both gallery and camera, crop the
                // image and upload it itself. It returns the uploaded URL under
                // "upload_image_url", which the RESULT_UPDATE_BG branch reads.
                intent.putExtra("enable_choose_pic", true);
                intent.putExtra("enable_take_photo", true);
                intent.putExtra("enable_crop", true);
                intent.putExtra("enable_upload", true);
                intent.putExtra("enable_popup", false);

                // The 540 by 255 crop gives a wide banner shape, unlike the square 256 by 256
                // avatar crop in cropImage.
                intent.putExtra("crop_x", 540);
                intent.putExtra("crop_y", 255);

                // Request code 5 is RESULT_UPDATE_BG.
                EditAvatarActivity.this.startActivityForResult(intent, 5);
                //"overridePendingTransition this must be called immediately following  Activity.finish() or after Activity.startActivity()"
                ((Activity) context).overridePendingTransition(-1, -1);
            }
        });

        nameLayout = findViewById(R.id.edit_avatar_name_layout);
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditAvatarActivity.this, EditNameActivity.class);
                // Request code 3 is RESULT_UPDATE_NAME; its result code is ignored and the views
                // are always redrawn on return.
                EditAvatarActivity.this.startActivityForResult(intent, 3);
            }
        });

        nicknameText = (TextView) findViewById(R.id.edit_avatar_nickname_display);

        accountText = (TextView) findViewById(R.id.edit_avatar_account);
        accountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only guest accounts start the login flow; for other accounts the tap does
                // nothing. The login outcome arrives through loginCallback.
                if (AccountManager.getCurrentUser().isGuestAccount()) {
                    AccountLoginManager.getInstance().launchLogin(EditAvatarActivity.this);
                }
            }
        });

        phoneLayout = findViewById(R.id.edit_avatar_phone);
        phoneText = (TextView) findViewById(R.id.edit_avatar_phone_text);
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditAvatarActivity.this, EditNameActivity.class);
                // Type 1 is EditNameActivity's phone mode. It shares request code 3 with the
                // nickname edit, so both returns are handled the same way.
                intent.putExtra("type", 1);
                EditAvatarActivity.this.startActivityForResult(intent, 3);
            }
        });

        logoutButton = (TextView) findViewById(R.id.edit_avatar_logout);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading view stays up until logoutHandler handles a message; the failure paths
                // show a toast and send a message that only hides it.
                showLoadingView(null);
                AccountManager.logout()
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean result) {
                                if (result) {
                                    logoutHandler.sendEmptyMessage(0);
                                } else {
                                    ToastUtils.showToast(EditAvatarActivity.this, "退出登录失败");
                                    logoutHandler.sendEmptyMessage(1);
                                }
                            }
                        }, new SilentErrorReporter() {
                            @Override
                            public void onCode(int code) {
                                ToastUtils.showToast(EditAvatarActivity.this, "退出登录失败");
                                logoutHandler.sendEmptyMessage(1);
                            }
                        });
            }
        });

        // The listener is removed again in onDestroy.
        AccountLoginManager.getInstance().addListener(loginCallback);
        refreshViews();
        // 102 is the data type that both data callbacks check before redrawing.
        GameDataManager.getInstance().addListener(102, this);

        findViewById(R.id.edit_avatar_root).setFocusableInTouchMode(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start asks for fresh user info. The answer comes back through onDataChanged or
        // onDataChangedWithPayload with type 102.
        GameDataManager.getInstance().loadMyUserInfo();
    }

    /**
     * Reads every value from AccountManager.getCurrentUser(), so it always shows whatever the last
     * setCurrentUser stored. Each call reloads both images, so repeated calls only redraw.
     */
    private void refreshViews() {
        User user = AccountManager.getCurrentUser();
        nicknameText.setText(user.nickname);
        ImageHelper.loadImageDefault(avatarView, user.avatar);
        ImageHelper.loadImageDefault(bgImage, user.backgroud);

        // An empty phone shows a placeholder text instead of a blank row.
        if (CommonUtils.isEmpty(user.phone)) {
            phoneText.setText("未填写");
        } else {
            phoneText.setText(user.phone);
        }
        // Formal accounts show their account name in the sub colour and the logout button is
        // visible. Other accounts show the bind prompt in the strong colour with logout hidden.
        // The account text's click handler starts login only for guest accounts.
        if (AccountManager.getCurrentUser().isFormalAccount()) {
            accountText.setText(user.getAccount());
            accountText.setTextColor(getResources().getColor(R.color.ColorTextSub));
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            accountText.setText(R.string.account_bind);
            accountText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        GameDataManager.getInstance().removeListener(this);
        AccountLoginManager.getInstance().removeListener(loginCallback);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag on pause lets payload updates redraw again after the screen comes
        // back.
        refreshed = false;
    }

    /**
     * Only onSuccess and onError act. onError passes false, which onAccountChanged ignores, so a
     * failed login leaves the views as they are.
     */
    private AccountLoginManager.AccountListener loginCallback = new AccountLoginManager.AccountListener() {
        @Override
        public void onSuccess() {
            EditAvatarActivity.this.onAccountChanged(true);
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onError(int errorCode) {
            EditAvatarActivity.this.onAccountChanged(false);
        }

        @Override
        public void onAccountChanged() {
        }
    };

    /**
     * Set to true when a login succeeds and a redraw happens, and cleared on the next onPause.
     * While it is true, onDataChangedWithPayload skips its own redraw.
     */
    private boolean refreshed = false;

    private void onAccountChanged(boolean success) {
        if (success) {
            refreshViews();
            refreshed = true;
        }
    }

    @Override
    public void onDataChangedWithPayload(int type, Object data, Bundle payload) {
        // The loading view is closed for every type, even when the redraw is skipped.
        closeLoadingView();
        if (type == 102 && !refreshed) {
            refreshViews();
        }
    }

    @Override
    public void onDataChanged(int type, Bundle payload) {
        // While paused the event is dropped entirely, including closing the loading view.
        if (isPaused()) {
            return;
        }
        closeLoadingView();
        if (type == 102) {
            refreshViews();
        }
    }

    /**
     * Request codes that onActivityResult switches on. Code 0 is sent by startCamera and code 1 by
     * the gallery pick; case 4 there is written as a literal.
     */
    private static final int RESULT_SELECT_AVATAR_LOCAL = 0;
    private static final int RESULT_SELECT_AVATAR_GALLERY = 1;
    private static final int RESULT_CROP_AVATAR = 2;
    private static final int RESULT_UPDATE_NAME = 3;
    private static final int RESULT_UPDATE_BG = 5;

    private void showAvatarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_lists, null);
        builder.setView(dialogView);
        final TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        titleView.setText("选择头像");
        final ListView listView = (ListView) dialogView.findViewById(R.id.dialog_pack_list);
        final AlertDialog dialog = builder.create();
        // Each string of the avatar_select array becomes one row. Position 0 opens the camera and
        // position 1 the gallery; any other row only closes the dialog.
        String[] titles = getResources().getStringArray(R.array.avatar_select);
        List<Map<String, String>> contents = new ArrayList<Map<String, String>>();
        for (String title : titles) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            contents.add(map);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, contents, R.layout.item_tip,
                new String[]{"title"}, new int[]{R.id.text});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    // 拍照
                    case 0:
                        startCamera();
                        break;
                    // 本地相册
                    case 1:
                        ImageHelper.pickImageFromActivity(EditAvatarActivity.this, RESULT_SELECT_AVATAR_GALLERY);
                        break;
                }
                // The dialog closes after any row tap, including when startCamera finds no camera
                // and does nothing.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * cropUri is set by cropImage and read when the crop returns; captureUri is set by startCamera
     * and read when the camera returns. uploadParams is shared by uploadAvatar and uploadCallback.
     * Its "time_cost" entry first holds the start time in milliseconds and is then replaced by the
     * elapsed time.
     */
    private Uri cropUri = null;
    private Uri captureUri = null;
    private HashMap<String, String> uploadParams = new HashMap<String, String>();

    private void startCamera() {
        PackageManager pm = AppContext.getInstance().getPackageManager();
        // Without a camera feature, or with no activity able to handle ACTION_IMAGE_CAPTURE,
        // nothing is started and no message is shown.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ComponentName cameraActivity = intent.resolveActivity(this.getPackageManager());
            if (cameraActivity != null) {
                File cacheDir = AppContext.getInstance().getExternalCacheDir();
                // The camera writes the full image to this fixed cache file, which each capture
                // overwrites. The capture result is then read from captureUri rather than from the
                // returned intent.
                captureUri = Uri.fromFile(new File(cacheDir, "avatar_capture_cache"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                startActivityForResult(intent, RESULT_SELECT_AVATAR_LOCAL);
            }
        }
    }

    /**
     * fileType 0 is the value uploadAvatar passes to FpTokenLoader.load; callbacks for any other
     * type are ignored.
     */
    private FpTokenLoader.Listener uploadCallback = new FpTokenLoader.Listener() {
        @Override
        public void onSuccess(int fileType, final String url) {
            if (fileType == 0) {
                if (AccountManager.isLoggedIn()) {
                    // Working on a clone keeps the stored current user unchanged until the server
                    // returns the updated user. The request runs on the io scheduler, delivers on
                    // the main thread and is bound to the activity lifecycle.
                    User user = AccountManager.getCurrentUser().clone();
                    user.avatar = url;
                    ApiService.getInstance().api.updateUserInfoRx(user)
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(bindToLifecycle())
                            .subscribe(new Action1<User>() {
                                @Override
                                public void call(User user) {
                                    saveUser(user);
                                }

                                public void saveUser(User result) {
                                    AccountManager.setCurrentUser(result);
                                    refreshViews();
                                    closeLoadingView();
                                }
                            }, new ActivityErrorReporter(EditAvatarActivity.this) {
                                @Override
                                public void onCode(int code) {
                                    refreshViews();
                                    closeLoadingView();
                                }
                            });
                    // This runs right after subscribe returns, while the profile update is still
                    // in flight, so the time measures only the file upload. For example, a start
                    // of 1000 and a current time of 3500 store "2500".
                    long timeCost = System.currentTimeMillis() - Long.parseLong(uploadParams.get("time_cost"));
                    uploadParams.put("time_cost", timeCost + "");
                    EventTracker.getInstance().logHashMap(uploadParams);
                }
            }
        }

        @Override
        public void onFailure(int fileType, int errorCode) {
            if (fileType == 0) {
                showUploadError();
                long timeCost = System.currentTimeMillis() - Long.parseLong(uploadParams.get("time_cost"));
                uploadParams.put("time_cost", timeCost + "");
                uploadParams.put("error_log", "Failed to upload avatar errorCode = " + errorCode);
                // A failure is logged with flag false, together with the error code text.
                EventTracker.getInstance().logHashFlag(uploadParams, false);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_SELECT_AVATAR_LOCAL:
                // The camera wrote its image to captureUri through EXTRA_OUTPUT, so the returned
                // intent is not read here.
                if (resultCode == RESULT_OK && captureUri != null) {
                    cropImage(captureUri);
                }
                break;
            case RESULT_SELECT_AVATAR_GALLERY:
                if (resultCode == RESULT_OK && data != null) {
                    // The gallery returns the chosen image's URI in data.getData().
                    cropImage(data.getData());
                }
                break;
            case RESULT_CROP_AVATAR:
                if (resultCode == RESULT_OK && cropUri != null) {
                    // The crop activity wrote its result to cropUri, the file named in cropImage.
                    uploadAvatar(cropUri);
                }
                break;
            case RESULT_UPDATE_NAME:
                // Both nickname and phone edits return here because they share request code 3.
                refreshViews();
                break;
            case 4:
                refreshViews();
                break;
            case RESULT_UPDATE_BG:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String backTmpUrl = data.getStringExtra("upload_image_url");

                        // A missing or empty URL leaves the profile unchanged.
                        if (!CommonUtils.isEmpty(backTmpUrl)) {
                            if (AccountManager.isLoggedIn()) {
                                User user = AccountManager.getCurrentUser().clone();
                                user.backgroud = backTmpUrl;
                                // Unlike the avatar path, this update shows no loading view and is
                                // not bound to the lifecycle. Errors go to an
                                // ActivityErrorReporter built with true.
                                ApiService.getInstance().api.updateUserInfoRx(user)
                                        .subscribeOn(Schedulers.io())
                                        .unsubscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<User>() {
                                            @Override
                                            public void call(User user) {
                                                saveUser(user);
                                            }

                                            public void saveUser(User result) {
                                                AccountManager.setCurrentUser(result);
                                                refreshViews();
                                            }
                                        }, new ActivityErrorReporter(EditAvatarActivity.this, true));
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Does nothing when the URI is null or there is no external cache directory. Older crop files
     * are deleted first, and the new name ends with the current time in milliseconds, so each crop
     * gets its own file.
     */
    private void cropImage(Uri imageUri) {
        if (imageUri != null) {
            File cacheDir = AppContext.getInstance().getExternalCacheDir();
            if (cacheDir != null) {
                clearCropCache(cacheDir);
                long time = new Date().getTime();
                String file = "avatar_crop_cache_" + time;
                cropUri = Uri.fromFile(new File(cacheDir, file));
                // The extras ask for a square 1:1 crop scaled to 256 by 256, saved as JPEG to
                // cropUri. return-data false means no bitmap comes back in the result intent.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(imageUri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 256);
                intent.putExtra("outputY", 256);
                intent.putExtra("noFaceDetection", true);
                intent.putExtra("return-data", false);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
                startActivityForResult(intent, RESULT_CROP_AVATAR);
            }
        }
    }

    /**
     * Deletes every plain file whose name contains the crop prefix, so only the crop about to
     * start will remain. The camera's "avatar_capture_cache" file does not match and is kept.
     */
    private void clearCropCache(File cacheDir) {
        File[] cropFiles = cacheDir.listFiles();
        if (cropFiles != null && cropFiles.length != 0) {
            for (int i = 0; i < cropFiles.length; i++) {
                File cropFile = cropFiles[i];
                if (cropFile != null && cropFile.exists() && cropFile.isFile()) {
                    String fileName = cropFile.getName();
                    if (fileName.contains("avatar_crop_cache_")) {
                        cropFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Records the server name, the file size in KB and the start time for uploadCallback's log.
     * For example, 51712 bytes gives 51712 / 1024.0 = 50.5, formatted as "50.50". The loading view
     * is closed by the success, error or failure path of uploadCallback.
     */
    private void uploadAvatar(Uri imageUri) {
        showLoadingView(null);
        File file = new File(imageUri.getPath());
        NumberFormat formatter = new DecimalFormat("#0.00");
        uploadParams.put("url", AppContext.getInstance().getServerName());
        uploadParams.put("file_size", formatter.format(file.length() / 1024.0d));
        uploadParams.put("time_cost", System.currentTimeMillis() + "");
        showLoadingView(null);
        // The last argument, 0, comes back as fileType in uploadCallback.
        FpTokenLoader.getInstance().load(file, uploadCallback, EditAvatarActivity.this, 0);
    }

    /**
     * Called on upload failure: it closes the loading view, redraws from the stored user and shows
     * a generic request-error toast.
     */
    private void showUploadError() {
        closeLoadingView();
        refreshViews();
        ToastUtils.showToast(EditAvatarActivity.this, getResources().getString(R.string.alert_error_request));
    }
}
