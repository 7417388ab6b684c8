/*
 * Second step of team creation: the user picks an avatar, crops it into a fixed cache file, sets a
 * verify switch and a visibility level, then submits. A picked image comes back under request code
 * 100 and is sent to a crop activity under 101, which writes team_photo.jpg. A readable crop sets
 * hasAvatar and recolours the shared button. checkAndSubmit uploads that file under request code
 * 102. On success uploadListener sends name, description, the returned key, verify and permit to
 * createTeam. Once the team is created the activity finishes, returning the team's name, avatar
 * key and id.
 */
package com.netease.bluebox.team;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.team.bean.ResponseCreateTeam;
import com.netease.bluebox.view.KzTintableImageView;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.DialogHelper;
import unnamed.FpTokenLoader;
import unnamed.ImageHelper;
import unnamed.SilentErrorReporter;
import unnamed.ToastUtils;

public class CreateTeamFragment2 extends BaseFragment {

    private View imageLayout;
    private ImageView defaultImage;
    private SimpleDraweeView photoView;
    private KzTintableImageView verifySwitch;
    private TextView hintText;
    private TextView permitText;

    private String teamName;
    private String teamDesc;

    private boolean verifyRequired = false;
    /**
     * 0 bars non-members from viewing and commenting, 1 bars them only from commenting, 2 lets
     * anyone view and comment.
     */
    private int permitMode = 2; // default permit ALL

    /**
     * Becomes true only after a cropped image decodes; it drives the button colour and gates
     * checkAndSubmit.
     */
    private boolean hasAvatar = false;

    @Override
    public String getPageName() {
        return "CreateTeamFragment2";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Expects the name and desc arguments that step one sets before adding this fragment.
        Bundle args = getArguments();
        teamName = args.getString("name");
        teamDesc = args.getString("desc");

        // delete old photo file
        if (savedInstanceState == null) {
            deleteOldPhoto();
        }

        View layout = inflater.inflate(R.layout.fragment_create_team_2, container, false);

        imageLayout = layout.findViewById(R.id.imageLayout);
        defaultImage = (ImageView) layout.findViewById(R.id.imageView1);
        photoView = (SimpleDraweeView) layout.findViewById(R.id.imageView2);
        ImageHelper.tintImageView(photoView);
        verifySwitch = (KzTintableImageView) layout.findViewById(R.id.switch_btn);
        hintText = (TextView) layout.findViewById(R.id.textView1);
        permitText = (TextView) layout.findViewById(R.id.textView2);

        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 100 routes the chosen image to onActivityResult.
                ImageHelper.pickImageFromFragment(CreateTeamFragment2.this, 100);
            }
        });

        verifySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new value is the inverse of the switch's current selected state, so the
                // field and the switch stay equal.
                verifyRequired = !view.isSelected();
                verifySwitch.setSelected(verifyRequired);
            }
        });

        permitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_lists, null);
                builder.setView(view);
                ((TextView) view.findViewById(R.id.dialog_title)).setText("设置小组权限");
                final ListView list = (ListView) view.findViewById(R.id.dialog_pack_list);
                final AlertDialog dialog = builder.create();
                list.setAdapter(new PermitAdapter(getActivity()));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position maps through the adapter's table, so row 0 gives permit
                        // 2 and row 2 gives permit 0.
                        permitMode = ((PermitAdapter) parent.getAdapter()).getPermitValue(position);
                        updatePermitText();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // No avatar yet, so the button starts grey until a crop succeeds.
        updateCompleteButton();
        updatePermitText();

        return layout;
    }

    /**
     * The same cache file serves as crop output, preview source and upload source.
     */
    private File getPhotoFile() {
        File dir = AppContext.getInstance().getExternalCacheDir();
        File file = new File(dir, "team_photo.jpg");
        return file;
    }

    private Uri getPhotoUri() {
        File dir = AppContext.getInstance().getExternalCacheDir();
        Uri uri = Uri.fromFile(new File(dir, "team_photo.jpg"));
        return uri;
    }

    private void deleteOldPhoto() {
        File dir = AppContext.getInstance().getExternalCacheDir();
        File file = new File(dir, "team_photo.jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Colour only; clicks still reach checkAndSubmit, which reports the missing avatar.
     */
    private void updateCompleteButton() {
        if (hasAvatar) {
            ((CreateTeamActivity) getActivity()).setCompleteButton("完成", true);
        } else {
            ((CreateTeamActivity) getActivity()).setCompleteButton("完成", false);
        }
    }

    private String getPermitDescription(int permit) {
        if (permit == 0) {
            return "禁止非小组成员浏览和评论";
        } else if (permit == 1) {
            return "禁止非小组成员评论";
        } else if (permit == 2) {
            return "允许所有人浏览和评论";
        } else {
            // Any other value, such as the -1 returned for an unknown row, gives empty text.
            return "";
        }
    }

    private void updatePermitText() {
        permitText.setText(getPermitDescription(permitMode));
    }

    /**
     * Without an avatar only the hint turns red and nothing is sent; with one, the team is created
     * from the upload callback.
     */
    public void checkAndSubmit() {
        // 1. check avatar
        if (!hasAvatar) {
            hintText.setTextColor(getResources().getColor(R.color.red));
            hintText.setText("请上传头像来完成创建");
            updateCompleteButton();
        } else {
            // 2. upload avatar
            uploadAvatar();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100: {
                // Cancelled picks and results without an Intent are ignored.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    cropPhoto(data.getData());
                }
                break;
            }
            case 101: {
                if (resultCode == Activity.RESULT_OK) {
                    // update view
                    Bitmap bitmap = ImageHelper.decodeBitmapFromUri(getActivity(), getPhotoUri());
                    if (bitmap != null) {
                        defaultImage.setVisibility(View.INVISIBLE);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageURI(getPhotoUri());
                        hasAvatar = true;
                        updateCompleteButton();
                    }
                }
                break;
            }
        }
    }

    /**
     * Uses the crop action with a 1:1 aspect and 312 by 312 output. Setting return-data to false
     * together with EXTRA_OUTPUT makes the crop write the image to the cache file rather than
     * return a bitmap in the Intent.
     */
    private void cropPhoto(Uri uri) {
        if (uri == null) {
            return;
        }

        // output to file
        Uri output = getPhotoUri();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 312);
        intent.putExtra("outputY", 312);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        startActivityForResult(intent, 101);
    }

    private void uploadAvatar() {
        // start loading
        ((BaseActivity) getActivity()).showLoadingView(null);
        File file = getPhotoFile();

        // If the cropped file is gone, the loading view closes and the avatar state returns to the
        // placeholder, so the user must pick again.
        if (file.exists()) {
            // Request code 102 is echoed to uploadListener, which handles no other code.
            FpTokenLoader.getInstance().load(file, uploadListener, getActivity(), 102);
        } else {
            ((BaseActivity) getActivity()).closeLoadingView();
            ToastUtils.showToast(getActivity(), "图片文件不存在，请重新选择");
            defaultImage.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.INVISIBLE);
            photoView.setImageBitmap(null);
            hasAvatar = false;
            updateCompleteButton();
        }
    }

    /**
     * Stored in fields so the toast's dismiss callback can read them after the create response
     * arrives.
     */
    private String avatarUrl;
    private int teamId;

    /**
     * Rows list the permit values 2, 1, 0, most open first.
     */
    public class PermitAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater = null;
        private int[] permitValues;

        public PermitAdapter(Context ctx) {
            context = ctx;
            inflater = LayoutInflater.from(ctx);

            permitValues = new int[3];
            permitValues[0] = 2;
            permitValues[1] = 1;
            permitValues[2] = 0;
        }

        /**
         * A row beyond the table gives -1.
         */
        private int getPermitValue(int index) {
            if (index < permitValues.length) {
                return permitValues[index];
            } else {
                return -1;
            }
        }

        /**
         * Iterates over the stored values and uses each one as an index. With the table {2,1,0},
         * each index and its value point at each other, so the row holding permit is found. For
         * example, permit 0 gives i = 2, permitValues[2] is 0, and the result is row 2.
         */
        public int findPermitIndex(int permit) {
            for (int i : permitValues) {
                if (permitValues[i] == permit) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return permitValues.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item objects; each row is built from its position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewholder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dialog_list, null);
                viewholder = new ViewHolder();
                viewholder.textView = (TextView) convertView.findViewById(R.id.text);
                viewholder.checkView = (KzTintableImageView) convertView.findViewById(R.id.check);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }

            // init values
            int permitValue = getPermitValue(position);

            viewholder.textView.setText(getPermitDescription(permitValue));

            // With the default permitMode of 2 this gives index 0, so the first row is shown
            // checked.
            int checkId = findPermitIndex(permitMode);
            viewholder.checkView.setSelected(position == checkId);

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            KzTintableImageView checkView;
        }
    }

    /**
     * 图片上传回调
     */
    private FpTokenLoader.Listener uploadListener = new FpTokenLoader.Listener() {
        @Override
        public void onSuccess(final int reqcode, final String key) {
            // Ignores any request code other than the 102 issued by uploadAvatar.
            if (reqcode == 102) {
                // The key from the upload becomes the avatar value both in the create request and
                // in the activity result.
                avatarUrl = key;
                // create team
                Request params = new Request();
                params.addProperties("name", teamName);
                params.addProperties("intro", teamDesc);
                params.addProperties("avatar", avatarUrl);
                params.addProperties("verify", verifyRequired);
                params.addProperties("permit", permitMode);
                Observable<ResponseCreateTeam> observable = ApiService.getInstance().api.createTeam(params);
                observable
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(CreateTeamFragment2.this.<ResponseCreateTeam>bindToLifecycle())
                        .subscribe(new Action1<ResponseCreateTeam>() {
                            @Override
                            public void call(ResponseCreateTeam response) {
                                ((BaseActivity) getActivity()).closeLoadingView();
                                // retCode 0 means success; 1 shows the server's message in a
                                // dialog whose only action ends the flow; any other code toasts
                                // the message and leaves the form in place for another try.
                                if (response.retCode == 0) {
                                    // SUCCESS
                                    teamId = response.teamId;
                                    ToastUtils.showToastWithCallback(getActivity(), "创建小组成功", new ToastUtils.DialogCallback() {
                                        @Override
                                        public void onDismiss() {
                                            // The result gives the starting caller the team name,
                                            // avatar key and new team id.
                                            Intent intent = new Intent();
                                            intent.putExtra("name", teamName);
                                            intent.putExtra("avatar", avatarUrl);
                                            intent.putExtra("id", teamId);
                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                            getActivity().finish();
                                        }
                                    });
                                } else if (response.retCode == 1) {
                                    DialogHelper.showCustomDialog(
                                            response.errorDesc, "放弃创建", false, getActivity(), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    getActivity().finish();
                                                }
                                            });
                                } else {
                                    ToastUtils.showToast(getActivity(), response.errorDesc);
                                }
                            }
                        }, new SilentErrorReporter() {
                            @Override
                            public void onCode(int retCode) {
                                ((BaseActivity) getActivity()).closeLoadingView();
                                ToastUtils.showToast(getActivity(), "未知错误");
                            }
                        });
            }
        }

        @Override
        public void onFailure(final int reqcode, int code) {
            // Failure only closes the loading view and reports it; the avatar stays set, so
            // submitting again repeats the upload.
            if (reqcode == 102) {
                ((BaseActivity) getActivity()).closeLoadingView();
                ToastUtils.showToast(getActivity(), "上传图片失败");
            }
        }
    };
}
