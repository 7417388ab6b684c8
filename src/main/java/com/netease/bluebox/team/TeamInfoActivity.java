/*
 * Shows one team's profile (header, background and member strip) and, for managers, the controls
 * to edit it. onCreate binds the views and calls loadTeamInfo, which fetches the team and only
 * then chains loadTeamSetting for the user's rights. updateViews runs after both succeed and
 * installs the manager and quit listeners. Name, avatar, description and title edits come back
 * from child screens through onActivityResult, keyed by request codes 201 to 205. Verify,
 * permission and background changes go straight to modifyTeamInfo and roll back in the UI on
 * failure. The shared teamInfo object is patched on every confirmed edit and returned to the
 * caller on back or quit.
 */
package com.netease.bluebox.team;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.activity.UploadImageActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.CommonResponse;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.data.User;
import com.netease.bluebox.team.bean.ResponseModifyTeam;
import com.netease.bluebox.view.KzTintableImageView;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.CommonUtils;
import unnamed.DialogHelper;
import unnamed.ImageHelper;
import unnamed.SilentErrorReporter;
import unnamed.ForumInfo;
import unnamed.MemberRights;
import unnamed.ToastUtils;

public class TeamInfoActivity extends SecondaryBaseActivity {

    /**
     * Team id read from the launching intent. It is sent with every request and forwarded to each
     * child editor and to the member list.
     */
    private int teamId;
    private SimpleDraweeView avatarImage;
    private TextView nameText;
    // 帖子
    private TextView postCountText;
    private TextView descText;

    private View verifyToggle;
    private TextView permissionText;
    private TextView adminTextview;
    private TextView creatorTextview;
    private View nameAvatarLayout;
    private View descLayout;
    // 小圈验证 小圈权限 小圈管理员 小圈主
    private View permissionContainer;
    private View permissionLayout, adminNameLayout, creatorNameLayout;
    // 退出小圈
    private View quitButton;
    // 小圈成员
    private TextView membersTitle;
    private TextView membersCount;
    private RecyclerView membersRecycler;

    private SimpleDraweeView backgroundImage;

    /**
     * Null until getTeamInfo succeeds. Every handler that reads it is either guarded by a null
     * check or installed only by updateViews, after it is set. Its fields are patched only when a
     * server edit succeeds, so they also serve as the value to restore when an edit fails.
     */
    private ForumInfo teamInfo;
    /**
     * The current user's rights in this team, fetched after teamInfo. isManager gates the editing
     * controls and isSuspended gates the quit button.
     */
    private MemberRights teamSetting;

    private MemberAdapter memberAdapter;
    /**
     * Overlay above the background image. It is made visible once a background finishes loading
     * and hidden when there is no background.
     */
    private View imageMask;

    @Override
    protected String getPageName() {
        return "TeamInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, because getExtras() returning null would throw
        // here. A missing "id" key reads as 0.
        teamId = getIntent().getExtras().getInt("id");
        setContentView(R.layout.activity_team_info);
        // header
        avatarImage = (SimpleDraweeView) findViewById(R.id.avatar);
        ImageHelper.tintImageView(avatarImage);
        nameText = (TextView) findViewById(R.id.name);
        postCountText = (TextView) findViewById(R.id.post_count);
        descText = (TextView) findViewById(R.id.desc_textView);
        // manage
        verifyToggle = findViewById(R.id.check_btn);
        permissionText = (TextView) findViewById(R.id.permissionTextview);
        adminTextview = (TextView) findViewById(R.id.adminTextview);
        nameAvatarLayout = findViewById(R.id.layout1);
        descLayout = findViewById(R.id.layout2);
        permissionContainer = findViewById(R.id.layout3);
        permissionLayout = findViewById(R.id.layout4);
        adminNameLayout = findViewById(R.id.layout5);
        creatorNameLayout = findViewById(R.id.layout6);
        creatorTextview = (TextView) findViewById(R.id.creatorTextview);
        // quit
        quitButton = findViewById(R.id.quit_btn);
        // title
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // member
        View membersContainer = findViewById(R.id.members);
        membersTitle = (TextView) membersContainer.findViewById(R.id.title);
        membersTitle.setText("小组成员");
        membersCount = (TextView) membersContainer.findViewById(R.id.num);
        membersRecycler = (RecyclerView) membersContainer.findViewById(R.id.recommand_collection_recyclerview);
        membersRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Spacing for the horizontal member strip. The first item gets 12dp on its left and 19dp
        // on its right, each later item only 19dp on its right, and items that aren't VISIBLE take
        // no space.
        membersRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
                if (v.getVisibility() != View.VISIBLE) {
                    outRect.set(0, 0, 0, 0);
                    return;
                }
                if (parent.getChildAdapterPosition(v) == 0) {
                    outRect.set(CommonUtils.dpToPxDefault(12), 0, CommonUtils.dpToPxDefault(19), 0);
                } else {
                    outRect.set(0, 0, CommonUtils.dpToPxDefault(19), 0);
                }
            }
        });
        memberAdapter = new MemberAdapter();
        membersRecycler.setAdapter(memberAdapter);
        // Opens the full member list and passes the team's custom owner and admin titles. Taps
        // before teamInfo has loaded do nothing.
        View memberClickPanel = findViewById(R.id.member_click_panel);
        memberClickPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (teamInfo != null) {
                    Intent intent = new Intent(v.getContext(), TeamMemberActivity.class);
                    intent.putExtra("creator_title", teamInfo.ownerTitle);
                    intent.putExtra("admin_title", teamInfo.adminTitle);
                    intent.putExtra("id", teamId);
                    v.getContext().startActivity(intent);
                }
            }
        });
        backgroundImage = (SimpleDraweeView) findViewById(R.id.bg);
        imageMask = findViewById(R.id.imageMask);
        ImageHelper.tintImageView(backgroundImage);
        // load data
        loadTeamInfo();
    }

    /**
     * First step of a two-request chain. The loading view opened here stays up while
     * loadTeamSetting runs and is closed by that second request or by either error path. A failure
     * here leaves teamInfo null, so the page stays unfilled and going back sets no result.
     */
    private void loadTeamInfo() {
        showLoadingView(null);
        ApiService.getInstance().api.getTeamInfo(teamId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ForumInfo>bindToLifecycle())
                .subscribe(new Action1<ForumInfo>() {
                    @Override
                    public void call(ForumInfo teamInfo) {
                        // Stored before loadTeamSetting starts, because updateViews, which is
                        // reached only from that request's success, dereferences both teamInfo and
                        // teamSetting.
                        TeamInfoActivity.this.teamInfo = teamInfo;
                        loadTeamSetting();
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        closeLoadingView();
                    }
                });
    }

    /**
     * Fetches the current user's rights for the team. Only its success calls updateViews, so the
     * page is filled only once both objects exist.
     */
    private void loadTeamSetting() {
        ApiService.getInstance().api.getMyTeamSetting(teamId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<MemberRights>bindToLifecycle())
                .subscribe(new Action1<MemberRights>() {
                    @Override
                    public void call(MemberRights teamSetting) {
                        closeLoadingView();
                        TeamInfoActivity.this.teamSetting = teamSetting;
                        updateViews();
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        closeLoadingView();
                    }
                });
    }

    /**
     * Maps a permit code to its label. 0 keeps non-members from viewing and commenting, 1 keeps
     * them only from commenting, and 2 lets everyone view and comment. Any other code, such as the
     * -1 from an out-of-range row, gives an empty label.
     */
    private String getPermissionText(int permission) {
        return ((permission == 0) ? "禁止非小组成员浏览和评论" :
                ((permission == 1) ? "禁止非小组成员评论" :
                        ((permission == 2) ? "允许所有人浏览和评论" :
                                "")));
    }

    /**
     * Copies teamInfo into the header and member strip, then uses teamSetting to decide which
     * controls to show and wire. Listeners are set again on each call, replacing earlier ones.
     * Nothing here hides a view, so a panel once shown stays shown.
     */
    private void updateViews() {
        // A null avatar URL clears the image instead of being parsed.
        avatarImage.setImageURI(teamInfo.avatar != null ? Uri.parse(teamInfo.avatar) : null);
        nameText.setText(teamInfo.name);
        postCountText.setText("帖子 " + teamInfo.postCount);
        descText.setText(teamInfo.intro);
        memberAdapter.setMembers(teamInfo.displayMembers);
        // The count shows population, the full member count, while the strip holds only
        // displayMembers.
        membersCount.setText(String.valueOf(teamInfo.population));
        loadBackground(teamInfo.background);
        // The manager panel is shown and its rows get listeners only for managers. For other users
        // no click listener is set on these rows here.
        if (teamSetting.isManager()) {
            // 小圈验证 小圈权限 小圈管理员 小圈主
            permissionContainer.setVisibility(View.VISIBLE);
            verifyToggle.setSelected(teamInfo.verified);
            permissionText.setText(getPermissionText(teamInfo.permit));
            adminTextview.setText(teamInfo.adminTitle);
            creatorTextview.setText(teamInfo.ownerTitle);
            // Each manager editor is a child activity with its own request code: 201
            // name/avatar/background, 202 description, 203 admin title, 204 owner title, 205
            // background upload. onActivityResult dispatches on that code.
            nameAvatarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TeamInfoActivity.this, EditTeamNameAvatarActivity.class);
                    intent.putExtra("id", teamId);
                    intent.putExtra("avatar", teamInfo.avatar);
                    intent.putExtra("name", teamInfo.name);
                    intent.putExtra("bg", teamInfo.background);
                    startActivityForResult(intent, 201);
                }
            });
            // A long press on the same row uploads a new background instead and asks the picker
            // for a 540 by 210 crop. The returned URL is handled under code 205.
            nameAvatarLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(TeamInfoActivity.this, UploadImageActivity.class);
                    intent.putExtra("enable_choose_pic", true);
                    intent.putExtra("enable_take_photo", true);
                    intent.putExtra("enable_crop", true);
                    intent.putExtra("enable_upload", true);
                    intent.putExtra("enable_popup", false);
                    intent.putExtra("crop_x", 540);
                    intent.putExtra("crop_y", 210);
                    startActivityForResult(intent, 205);
                    return true;
                }
            });
            descLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TeamInfoActivity.this, EditTeamDescActivity.class);
                    intent.putExtra("id", teamId);
                    intent.putExtra("desc", teamInfo.intro);
                    startActivityForResult(intent, 202);
                }
            });
            // Optimistic toggle. The new state is shown at once, and setVerify restores the
            // earlier state if the server refuses or the call errors, so the tap doesn't wait on
            // the network.
            verifyToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean verify = v.isSelected() ? false : true;
                    verifyToggle.setSelected(verify);
                    setVerify(verify);
                }
            });
            permissionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TeamInfoActivity.this);
                    View view = LayoutInflater.from(TeamInfoActivity.this).
                            inflate(R.layout.dialog_lists, null);
                    builder.setView(view);
                    TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
                    titleView.setText("设置小组权限");
                    ListView listView = (ListView) view.findViewById(R.id.dialog_pack_list);

                    // The dialog is created before the list listener so that the listener can
                    // capture it and dismiss it after a pick.
                    final AlertDialog dialog = builder.create();

                    PermissionAdapter adapter = new PermissionAdapter(TeamInfoActivity.this);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Rows list permit codes from most to least open (row 0 is code 2, row
                            // 2 is code 0). The row index is therefore translated through the
                            // adapter rather than used as the code.
                            int permission = ((PermissionAdapter) parent.getAdapter()).getPermissionValue(position);
                            // The label is updated before the request returns. setPermission
                            // rewrites it from teamInfo.permit on failure, because that field
                            // only changes on success.
                            permissionText.setText(getPermissionText(permission));
                            setPermission(permission);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
            // Shares EditTeamNameActivity with the owner-title row below. The two differ only in
            // the extra key (admin_name vs creator_name) and the request code, and
            // onActivityResult reads the same key back.
            adminNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TeamInfoActivity.this, EditTeamNameActivity.class);
                    intent.putExtra("id", teamId);
                    intent.putExtra("admin_name", teamInfo.adminTitle);
                    startActivityForResult(intent, 203);
                }
            });
            creatorNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TeamInfoActivity.this, EditTeamNameActivity.class);
                    intent.putExtra("id", teamId);
                    intent.putExtra("creator_name", teamInfo.ownerTitle);
                    startActivityForResult(intent, 204);
                }
            });
        }
        // The quit button is shown only when teamSetting.isSuspended() returns true. The request
        // itself runs only after the confirming button of the dialog is pressed.
        if (teamSetting.isSuspended()) {
            quitButton.setVisibility(View.VISIBLE);
            // 退出小组
            quitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Attached to the dialog's confirming button. The cancel button gets no
                    // listener.
                    View.OnClickListener o = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Request quitTeamRequest = new Request();
                            quitTeamRequest.addProperties("gid", teamId);
                            ApiService.getInstance().api.quitTeam(quitTeamRequest)
                                    .subscribeOn(Schedulers.io())
                                    .unsubscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .compose(bindToLifecycle())
                                    .subscribe(new Action1<CommonResponse>() {
                                        @Override
                                        public void call(CommonResponse response) {
                                            onQuitResponse(response);
                                        }

                                        public void onQuitResponse(CommonResponse response) {
                                            // Success is read from the ret_code property of the
                                            // response. A code of 0 returns the last known team
                                            // fields with quit set to true and closes the screen.
                                            // Any other code shows a failure toast and the screen
                                            // stays open.
                                            int ret_code = (Integer) response.getAdditionalProperties("ret_code");
                                            if (ret_code == 0) {
                                                Intent intent = new Intent();
                                                intent.putExtra("quit", true);
                                                intent.putExtra("name", teamInfo.name);
                                                intent.putExtra("avatar", teamInfo.avatar);
                                                intent.putExtra("desc", teamInfo.intro);
                                                intent.putExtra("verify", teamInfo.verified);
                                                intent.putExtra("background", teamInfo.background);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            } else {
                                                ToastUtils.showToast(TeamInfoActivity.this, "退出小组失败");
                                            }
                                        }
                                    }, new SilentErrorReporter() {
                                        @Override
                                        public void onCode(int code) {
                                            ToastUtils.showToast(TeamInfoActivity.this, "未知错误");
                                        }
                                    });
                        }
                    };
                    DialogHelper.showTwoButtonDialog(TeamInfoActivity.this, "您确定要退出这个温馨的小组吗？", "残忍退出", o, "取消", null, true);
                }
            });
        }
    }

    /**
     * Loads a background URL with retry and raises the mask only when the final image is set. A
     * null or empty URL hides the mask and replaces the view's image URI instead. This method is
     * also used to put the old picture back from teamInfo.background when a background change
     * fails.
     */
    private void loadBackground(String background) {
        if (!TextUtils.isEmpty(background)) {
            ImageHelper.loadImageWithRetry(backgroundImage, background, new ControllerListener() {
                @Override
                public void onSubmit(String s, Object o) {
                }

                @Override
                public void onFinalImageSet(String s, Object o, Animatable animatable) {
                    handleFinalImage(s, (ImageInfo) o, animatable);
                }

                public void handleFinalImage(String id, ImageInfo imageInfo, Animatable anim) {
                    imageMask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onIntermediateImageSet(String s, Object o) {
                    handleIntermediateImage(s, (ImageInfo) o);
                }

                public void handleIntermediateImage(String id, ImageInfo imageInfo) {
                }

                @Override
                public void onIntermediateImageFailed(String s, Throwable throwable) {
                }

                @Override
                public void onFailure(String s, Throwable throwable) {
                }

                @Override
                public void onRelease(String s) {
                }
            }, false);
        } else {
            imageMask.setVisibility(View.GONE);
            backgroundImage.setImageURI(Uri.parse(""));
        }
    }

    /**
     * Returns the current team fields so the opening screen can refresh its copy after edits. When
     * teamInfo never loaded, no result is set, and the caller gets the default canceled result.
     */
    @Override
    public void onBackPressed() {
        if (teamInfo != null) {
            Intent intent = new Intent();
            intent.putExtra("name", teamInfo.name);
            intent.putExtra("avatar", teamInfo.avatar);
            intent.putExtra("desc", teamInfo.intro);
            intent.putExtra("background", teamInfo.background);
            intent.putExtra("verify", teamInfo.verified);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    /**
     * Sends only the verify flag, and teamInfo.verified changes only on retCode 0. A nonzero code
     * shows the server's errorDesc, and the error path shows a generic toast. Both failure paths
     * set the toggle to !verify, the state it had before the tap.
     */
    private void setVerify(final boolean verify) {
        Request request = new Request();
        request.addProperties("verify", verify);
        ApiService.getInstance().api.modifyTeamInfo(teamId, request)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ResponseModifyTeam>bindToLifecycle())
                .subscribe(new Action1<ResponseModifyTeam>() {
                    @Override
                    public void call(ResponseModifyTeam responseModifyTeam) {
                        onModifyResponse(responseModifyTeam);
                    }

                    public void onModifyResponse(ResponseModifyTeam response) {
                        if (response.retCode == 0) {
                            teamInfo.verified = verify;
                        } else {
                            ToastUtils.showToast(TeamInfoActivity.this, response.errorDesc);
                            verifyToggle.setSelected(!verify);
                        }
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        ToastUtils.showToast(TeamInfoActivity.this, "未知错误");
                        verifyToggle.setSelected(!verify);
                    }
                });
    }

    /**
     * Sends only the permit code, and on retCode 0 teamInfo.permit takes the new value. Example:
     * with permit 1 saved, picking row 0 shows the permit-2 label at once. If the call then fails,
     * the label is rebuilt from the still-saved 1.
     */
    private void setPermission(final int permission) {
        Request request = new Request();
        request.addProperties("permit", permission);
        ApiService.getInstance().api.modifyTeamInfo(teamId, request)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ResponseModifyTeam>bindToLifecycle())
                .subscribe(new Action1<ResponseModifyTeam>() {
                    @Override
                    public void call(ResponseModifyTeam responseModifyTeam) {
                        onModifyResponse(responseModifyTeam);
                    }

                    public void onModifyResponse(ResponseModifyTeam response) {
                        if (response.retCode == 0) {
                            teamInfo.permit = permission;
                        } else {
                            ToastUtils.showToast(TeamInfoActivity.this, response.errorDesc);
                            permissionText.setText(getPermissionText(teamInfo.permit));
                        }
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        closeLoadingView();
                        ToastUtils.showToast(TeamInfoActivity.this, "未知错误");
                        permissionText.setText(getPermissionText(teamInfo.permit));
                    }
                });
    }

    /**
     * Saves an uploaded background URL that the caller has already displayed. teamInfo.background
     * is set only on success, so both failure paths reload the previous background. The error path
     * shows no toast.
     */
    private void setBackground(final String background) {
        Request request = new Request();
        request.addProperties("background", background);
        ApiService.getInstance().api.modifyTeamInfo(teamId, request)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ResponseModifyTeam>bindToLifecycle())
                .subscribe(new Action1<ResponseModifyTeam>() {
                    @Override
                    public void call(ResponseModifyTeam responseModifyTeam) {
                        onModifyResponse(responseModifyTeam);
                    }

                    public void onModifyResponse(ResponseModifyTeam response) {
                        if (response.retCode == 0) {
                            teamInfo.background = background;
                        } else {
                            ToastUtils.showToast(TeamInfoActivity.this, response.errorDesc);
                            loadBackground(teamInfo.background);
                        }
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        loadBackground(teamInfo.background);
                    }
                });
    }

    /**
     * Applies edits returned by the child editors. Each case needs RESULT_OK and a data intent,
     * and a null extra leaves that field untouched, so an editor can return only what changed. The
     * cases use teamInfo without a null check because these editors are launched only from
     * listeners that updateViews installs after it is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 201:
                if (resultCode == RESULT_OK && data != null) {
                    String name = data.getStringExtra("name");
                    String avatar = data.getStringExtra("avatar");
                    String bg = data.getStringExtra("bg");
                    if (name != null) {
                        teamInfo.name = name;
                        nameText.setText(name);
                    }
                    if (avatar != null) {
                        teamInfo.avatar = avatar;
                        avatarImage.setImageURI(Uri.parse(avatar));
                    }
                    if (bg != null) {
                        teamInfo.background = bg;
                        // Uses the plain loader here, so unlike loadBackground this path does not
                        // toggle the mask.
                        ImageHelper.loadImageDefault(backgroundImage, teamInfo.background);
                    }
                }
                break;
            case 202:
                if (resultCode == RESULT_OK && data != null) {
                    String desc = data.getStringExtra("desc");
                    if (desc != null) {
                        teamInfo.intro = desc;
                        descText.setText(desc);
                    }
                }
                break;
            case 203:
                if (resultCode == RESULT_OK && data != null) {
                    String adminName = data.getStringExtra("admin_name");
                    if (adminName != null) {
                        teamInfo.adminTitle = adminName;
                        adminTextview.setText(teamInfo.adminTitle);
                    }
                }
                break;
            case 204:
                if (resultCode == RESULT_OK && data != null) {
                    String creatorName = data.getStringExtra("creator_name");
                    if (creatorName != null) {
                        teamInfo.ownerTitle = creatorName;
                        creatorTextview.setText(teamInfo.ownerTitle);
                    }
                }
                break;
            // Shows the uploaded image first, then asks the server to save it, and setBackground
            // reverts the display if that fails. An empty or missing URL is ignored.
            case 205:
                if (resultCode == RESULT_OK && data != null) {
                    String imageUrl = data.getStringExtra("upload_image_url");
                    if (!TextUtils.isEmpty(imageUrl)) {
                        loadBackground(imageUrl);
                        setBackground(imageUrl);
                    }
                }
                break;
        }
    }

    /**
     * Three-row list for the permission dialog. It renders labels with getPermissionText and
     * checks the row that matches the saved teamInfo.permit. Because it reads that activity state,
     * it is an inner class rather than a static one.
     */
    class PermissionAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        private int[] permissionValues;

        Context context;

        private PermissionAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // Row-to-code table, most open first: row 0 gives 2, row 1 gives 1, row 2 gives 0.
            permissionValues = new int[3];
            permissionValues[0] = 2;
            permissionValues[1] = 1;
            permissionValues[2] = 0;
        }

        @Override
        public int getCount() {
            return permissionValues.length;
        }

        private int getPermissionValue(int position) {
            // Rows past the table yield -1, which renders as an empty label.
            return (position < permissionValues.length) ? permissionValues[position] : -1;
        }

        /**
         * Uses each table entry as an index and returns the entry whose slot holds permission. The
         * table maps row i to 2 - i and so is its own inverse, which makes the result the row of
         * that code: permit 1 gives 1, permit 0 gives 2. A code not in the table gives -1, which
         * matches no row.
         */
        private int findPosition(int permission) {
            int pos = -1;
            for (int value : permissionValues) {
                if (permissionValues[value] == permission) {
                    pos = value;
                    break;
                }
            }
            return pos;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; the dialog reads the codes through getPermissionValue.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its ItemHolder in the view tag, so only the text and the check
            // state are bound again.
            ItemHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dialog_list, null);
                holder = new ItemHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.check = (KzTintableImageView) convertView.findViewById(R.id.check);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            int permissionValue = getPermissionValue(position);
            holder.text.setText(getPermissionText(permissionValue));
            // Recomputed for each row from teamInfo.permit, so at most one row is checked, and it
            // shows the saved value rather than an unsaved pick.
            int positionReal = findPosition(teamInfo.permit);
            if (position == positionReal) {
                holder.check.setSelected(true);
            } else {
                holder.check.setSelected(false);
            }
            return convertView;
        }

        class ItemHolder {
            TextView text;
            KzTintableImageView check;
        }
    }

    /**
     * Feeds the horizontal member strip from teamInfo.displayMembers. It is static, so it holds no
     * reference to the activity. The list is kept by reference as passed.
     */
    static class MemberAdapter extends RecyclerView.Adapter {

        List<User> members;

        private MemberAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every view type gets a MemberViewHolder, which the cast in onBindViewHolder relies
            // on.
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MemberViewHolder) holder, position);
        }

        public void setMembers(List<User> members) {
            this.members = members;
            // A full refresh, since the whole list is replaced each time updateViews runs.
            notifyDataSetChanged();
        }

        public MemberViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member, parent, false);
            return new MemberViewHolder(root);
        }

        public void bindItem(MemberViewHolder holder, int position) {
            User user = members.get(position);
            holder.bindUser(user);
        }

        @Override
        public int getItemCount() {
            // A null list, before data arrives or when displayMembers is absent, shows an empty
            // strip.
            return members == null ? 0 : members.size();
        }
    }

    /**
     * Holds one avatar view per member. The tint is applied once, when the holder is created, not
     * on every bind.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView portrait;

        private MemberViewHolder(View itemView) {
            super(itemView);
            portrait = (SimpleDraweeView) itemView.findViewById(R.id.portrait);
            ImageHelper.tintImageView(portrait);
        }

        public void bindUser(User user) {
            // A null entry leaves the portrait unchanged, which on a recycled holder means the
            // previous member's image stays.
            if (user != null) {
                ImageHelper.loadImageDefault(portrait, user.avatar);
            }
        }
    }

}
