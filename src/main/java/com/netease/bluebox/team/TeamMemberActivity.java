/*
 * Shows one team's members in two sections, owners and admins first and then plain members, and
 * lets the viewer change a member's role or remove them. onCreate reads the team id and the two
 * title strings from the intent, builds the list, then calls loadTeamSetting. That call fetches
 * the viewer's own rights into teamSetting and only then starts loadMembers, which loads pages of
 * 30 and runs again on each bottom refresh. Each member goes into privilegedMembers or
 * plainMembers by memberType. MemberAdapter indexes the privileged list before the plain one, and
 * SectionDecoration uses the same split to place headers. The role actions change the two lists
 * locally once the server returns ret_code 0.
 */
package com.netease.bluebox.team;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.CommonResponse;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.view.KzTextView;
import com.netease.bluebox.view.LevelView;
import com.netease.bluebox.view.XRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.ActivityErrorReporter;
import unnamed.ErrorView;
import unnamed.ForumMember;
import unnamed.ImageHelper;
import unnamed.CommonUtils;
import unnamed.SilentErrorReporter;
import unnamed.MemberRights;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

/**
 * Both title fields come from intent extras and are shown as role badges; teamSetting must be set
 * before any row is bound, because bindManageButton reads it without a null check.
 */
public class TeamMemberActivity extends SecondaryBaseActivity {

    private String creatorTitle;
    private String adminTitle;
    private int teamId;
    private MemberRights teamSetting;
    private XRecyclerView memberList;
    private MemberAdapter memberAdapter;
    /**
     * Paging cursor sent as the offset of the next request; it is replaced by the server's next
     * offset after each page that is not the last.
     */
    private int nextOffset = 0;
    private boolean isLastPage = false;

    /**
     * Members whose memberType is not 0, shown first; the paired id set keeps a member that
     * appears on two pages from being added twice.
     */
    private ArrayList<ForumMember> privilegedMembers =
            new ArrayList<>();
    private HashSet<Integer> privilegedMemberIds =
            new HashSet<>();

    /**
     * Members with memberType 0, shown after all privileged ones, with their own id set used to
     * skip duplicates.
     */
    private ArrayList<ForumMember> plainMembers = new ArrayList<>();
    private HashSet<Integer> plainMemberIds = new HashSet<>();

    @Override
    protected String getPageName() {
        return "TeamMember";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        teamId = bundle.getInt("id");
        creatorTitle = bundle.getString("creator_title");
        adminTitle = bundle.getString("admin_title");

        setContentView(R.layout.activity_team_member);
        // The goback vector is tinted, and the app bar icon set here is then wired to behave like
        // the system back button.
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback,
                        R.color.ColorIconSecondary), "小组成员", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        memberList = (XRecyclerView) findViewById(R.id.recyclerview);
        memberList.setLayoutManager(new LinearLayoutManager(this));
        // Reaching the bottom of the list loads the next page from nextOffset; loadMembers turns
        // this off once the server reports the last page.
        memberList.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                loadMembers();
            }
        });
        memberAdapter = new MemberAdapter();
        memberList.setAdapter(memberAdapter);
        memberList.addItemDecoration(new SectionDecoration());

        // Members are loaded only after the viewer's rights arrive, so every bound row can decide
        // whether to show its manage button.
        loadTeamSetting();
    }

    /**
     * Draws the section headers and the thin dividers in the gaps that getItemOffsets reserves
     * above each row, plus one below the last row. Header rows get a tall gap holding the label,
     * and other rows get a one-dp line.
     */
    class SectionDecoration extends RecyclerView.ItemDecoration {

        private Paint dividerPaint = new Paint();
        private Paint textPaint = new Paint();
        private int headerHeight;
        private int dividerHeight;
        private int textPaddingLeft;
        private int dividerInset;

        public SectionDecoration() {
            dividerPaint.setColor(getResources().getColor(R.color.ColorBgDivider));
            textPaint.setColor(getResources().getColor(R.color.new_color_2));
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.new_font_D));
            textPaint.setTextAlign(Paint.Align.LEFT);
            // All sizes are converted from dp once, here, rather than on every draw.
            headerHeight = CommonUtils.dpToPxDefault(30);
            dividerHeight = CommonUtils.dpToPxDefault(1);
            textPaddingLeft = CommonUtils.dpToPxDefault(12);
            dividerInset = CommonUtils.dpToPxDefault(12);
        }

        /**
         * Headers sit at position 0 and at the first plain member. For example, with 3 privileged
         * members the headers are at 0 and 3. With none, both tests hit position 0, and drawHeader
         * checks position 0 first, so the owners-and-admins label is the one drawn there.
         */
        private boolean isHeaderPosition(int position) {
            return position == 0 || position == privilegedMembers.size();
        }

        /**
         * Does nothing if there are no views. The gap's top edge is the previous child's bottom
         * when there is one, else this view's top minus its offset, so the fill lines up with the
         * reserved space.
         */
        private void drawHeader(Canvas canvas, RecyclerView parent, RecyclerView.State state,
                                View preView, View view, int position) {
            if (preView == null && view == null) {
                return;
            }
            boolean isHeader = isHeaderPosition(position);

            //非头部需要缩进，头部全宽
            Rect headerOffset = new Rect();
            // Asks the decoration's own getItemOffsets again so that drawing always matches the
            // layout space, for example 30 dp above a header and 1 dp above any other row.
            getItemOffsets(headerOffset, view, parent, state);

            if (headerOffset.top != 0) {
                int top;
                if (preView == null) {
                    top = view.getTop() - headerOffset.top;
                } else {
                    top = preView.getBottom();
                }
                int bottom = top + headerOffset.top;
                // Header gaps run the full width; ordinary dividers start dividerInset from the
                // left so they line up under the row content.
                int left = isHeader ? 0 : dividerInset;
                int right = view.getWidth();
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }

            // Only the last adapter item has a bottom offset, so this draws a closing divider
            // under it.
            if (headerOffset.bottom != 0) {
                int top = view.getBottom();
                int bottom = top + headerOffset.bottom;
                int left = dividerInset;
                int right = view.getWidth();
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }

            if (isHeader) {
                if (position == 0) {
                    drawHeaderText(canvas, parent, state, preView, view, "组长&管理员");
                } else {
                    drawHeaderText(canvas, parent, state, preView, view, "组员");
                }
            }
        }

        /**
         * Finds the top of the gap the same way drawHeader does, then places the baseline so the
         * text sits roughly centred in the gap.
         */
        private void drawHeaderText(Canvas canvas, RecyclerView parent, RecyclerView.State state,
                                    View preView, View view, String text) {
            if (preView == null && view == null) {
                return;
            }
            Rect headerOffset = new Rect();
            getItemOffsets(headerOffset, view, parent, state);

            if (headerOffset.top != 0) {
                int top;
                if (preView == null) {
                    top = view.getTop() - headerOffset.top;
                } else {
                    top = preView.getBottom();
                }
                float x = textPaddingLeft;
                // headerOffset.top / 2 is integer division. For a 60 px gap and a font whose
                // descent minus ascent is 20 px, the baseline is top + 30 + 10, which is top + 40.
                float y = top + headerOffset.top / 2
                        + (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent) / 2.0f;
                canvas.drawText(text, x, y, textPaint);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            // Loops over the children currently attached, in on-screen order, and passes each
            // child with the one above it so every gap can be anchored to the previous row's
            // bottom.
            int count = parent.getChildCount();
            if (count == 0) {
                return;
            }

            View preView = null;
            View curView;
            int curPosition;
            for (int i = 0; i < count; ++i) {
                curView = parent.getChildAt(i);
                curPosition = parent.getChildAdapterPosition(curView);
                drawHeader(c, parent, state, preView, curView, curPosition);
                preView = curView;
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int pos = parent.getChildAdapterPosition(view);
            if (pos != RecyclerView.NO_POSITION) {
                if (isHeaderPosition(pos)) {
                    outRect.top = headerHeight;
                } else {
                    outRect.top = dividerHeight;
                }
                // state.getItemCount() is the adapter's full count, so only the true last member
                // gets the bottom divider, not just the last visible one.
                if (pos == state.getItemCount() - 1) {
                    outRect.bottom = dividerHeight;
                }
            }
        }
    }

    /**
     * Caches the row's child views once per inflated item_team_member layout; the avatar view is
     * tinted once here rather than on each bind.
     */
    class MemberHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatarView;
        KzTextView nameView;
        KzTextView titleView;
        KzTextView followStateView;
        LevelView levelView;

        MemberHolder(View v) {
            super(v);
            avatarView = (SimpleDraweeView) v.findViewById(R.id.portrait);
            ImageHelper.tintImageView(avatarView);
            nameView = (KzTextView) v.findViewById(R.id.name);
            titleView = (KzTextView) v.findViewById(R.id.title);
            followStateView = (KzTextView) v.findViewById(R.id.follow_state);
            levelView = (LevelView) v.findViewById(R.id.level);
        }
    }

    /**
     * Shows a loading view whose retry repeats this whole call. On success it stores the viewer's
     * rights and chains into loadMembers; on error it shows the loading error, so no members are
     * requested.
     */
    private void loadTeamSetting() {
        showLoadingView(new ErrorView.LoadingCallback() {
            @Override
            public void onRetry() {
                loadTeamSetting();
            }
        });

        ApiService.getInstance().api.getMyTeamSetting(teamId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<MemberRights>bindToLifecycle())
                .subscribe(new Action1<MemberRights>() {
                    @Override
                    public void call(MemberRights sub) {
                        closeLoadingView();
                        teamSetting = sub;
                        loadMembers();
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        showLoadingError();
                    }
                });
    }

    /**
     * Requests 30 members from nextOffset. On success it splits them by memberType, skips ids
     * already held in that section, moves the cursor, and refreshes the whole adapter.
     */
    private void loadMembers() {
        showLoadingView(new ErrorView.LoadingCallback() {
            @Override
            public void onRetry() {
                loadMembers();
            }
        });

        ApiService.getInstance().api.getTeamMembers(teamId, nextOffset, 30)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ListResponse<ForumMember>>bindToLifecycle())
                .subscribe(new Action1<ListResponse<ForumMember>>() {
                    @Override
                    public void call(ListResponse<ForumMember> sub) {
                        closeLoadingView();
                        // isLastPage decides both whether the cursor moves and whether bottom
                        // refresh stays enabled.
                        isLastPage = sub.isFinish();
                        for (ForumMember member : sub.data) {
                            // Only memberType 0 counts as a plain member; 1 and 2 both go to the
                            // privileged section, in the order the server returns them.
                            if (member.memberType == 0) {
                                if (!plainMemberIds.contains(member.user.id)) {
                                    plainMembers.add(member);
                                    plainMemberIds.add(member.user.id);
                                }
                            } else {
                                if (!privilegedMemberIds.contains(member.user.id)) {
                                    privilegedMembers.add(member);
                                    privilegedMemberIds.add(member.user.id);
                                }
                            }
                        }
                        if (!isLastPage) {
                            // The next page starts at the server-supplied next.offset, not at
                            // nextOffset + 30.
                            nextOffset = sub.meta.next.offset;
                        }

                        // finishLoading runs on success and on error alike, so the bottom-refresh
                        // indicator is cleared either way.
                        memberList.finishLoading();
                        if (isLastPage) {
                            memberList.setBottomRefreshable(false);
                        }
                        // The dataset is refreshed as a whole because rows can join either
                        // section, which shifts every plain row and the second header.
                        memberAdapter.notifyDataSetChanged();
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        showLoadingError();

                        ToastUtils.showToast(TeamMemberActivity.this, "未知错误");
                        memberList.finishLoading();
                    }
                });
    }

    /**
     * Uses one view type for every row; positions below privilegedMembers.size() map to privileged
     * members, and later ones map to plain members offset by that size.
     */
    class MemberAdapter extends RecyclerView.Adapter {
        private MemberAdapter() {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMember((MemberHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMemberHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return privilegedMembers.size() + plainMembers.size();
        }

        public MemberHolder createMemberHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(TeamMemberActivity.this).inflate(R.layout.item_team_member, parent, false);
            return new MemberHolder(v);
        }

        /**
         * For example, with 3 privileged members, position 5 binds plainMembers.get(2).
         */
        public void bindMember(MemberHolder holder, int position) {
            ForumMember member;
            int count = privilegedMembers.size();
            if (position < count) {
                member = privilegedMembers.get(position);
            } else {
                member = plainMembers.get(position - count);
            }

            // Nicknames longer than 10 characters are cut to their first 9 plus "...". A
            // 14-character name is shown as 9 characters followed by "...".
            if (member.user.nickname.length() > 10) {
                String nick = member.user.nickname.substring(0, 9) + "...";
                holder.nameView.setText(nick);
            } else {
                holder.nameView.setText(member.user.nickname);
            }
            holder.levelView.setLevel(member.user.level, member.user.userType, false);
            ImageHelper.loadImage(holder.avatarView, member.user.avatar);

            // memberType 2 gets the creator title and owner badge, and 1 gets the admin title and
            // badge. Any other type hides the badge, which also clears a badge left on a recycled
            // holder.
            if (member.memberType == 2) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(creatorTitle);
                holder.titleView.setTextColor(getResources().getColor(R.color.ColorTextLight));
                holder.titleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_team_title_owner));
            } else if (member.memberType == 1) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(adminTitle);
                holder.titleView.setTextColor(getResources().getColor(R.color.ColorTextStrong));
                holder.titleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_team_title_admin));
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

            bindManageButton(holder.followStateView, member);
        }

        /**
         * Visibility and the listener are set on every branch because holders are reused. An owner
         * may manage anyone except a memberType 2 member. An admin may manage only members whose
         * type is neither 2 nor 1, and any other viewer sees no button.
         */
        private void bindManageButton(TextView followStateView, final ForumMember member) {
            if (teamSetting.isOwner()) {
                if (member.memberType != 2) {
                    followStateView.setVisibility(View.VISIBLE);
                    followStateView.setText("管理");
                    followStateView.setTextColor(getResources().getColor(R.color.ColorTextLight));
                    followStateView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_follow_btn_bg_2));
                    followStateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showManageDialog(member);
                        }
                    });
                } else {
                    followStateView.setVisibility(View.GONE);
                    followStateView.setOnClickListener(null);
                }
            } else if (teamSetting.isAdmin()) {
                if (member.memberType != 2 && member.memberType != 1) {
                    followStateView.setVisibility(View.VISIBLE);
                    followStateView.setText("管理");
                    followStateView.setTextColor(getResources().getColor(R.color.ColorTextLight));
                    followStateView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_follow_btn_bg_2));
                    followStateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showManageDialog(member);
                        }
                    });
                } else {
                    followStateView.setVisibility(View.GONE);
                }
            } else {
                followStateView.setVisibility(View.GONE);
                followStateView.setOnClickListener(null);
            }
        }

        /**
         * Builds a list dialog for one member. Row 0 removes the member; row 1 demotes a
         * memberType 1 member or promotes anyone else. The dialog is created before the click
         * listener is set so the listener can dismiss it before the request runs.
         */
        private void showManageDialog(final ForumMember member) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(TeamMemberActivity.this);
            final View v = LayoutInflater.from(TeamMemberActivity.this).inflate(R.layout.dialog_lists, null);
            dialog.setView(v);

            TextView titleView = (TextView) v.findViewById(R.id.dialog_title);
            titleView.setVisibility(View.GONE);

            ListView listView = (ListView) v.findViewById(R.id.dialog_pack_list);
            final AlertDialog dialogController = dialog.create();
            // The adapter gets the member's type so row 1 can show demote or promote to match what
            // the click handler will do.
            final MemberActionAdapter adapter = new MemberActionAdapter(TeamMemberActivity.this, member.memberType);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialogController.dismiss();
                    if (position == 0) {
                        removeMember(member.user.id);
                    } else {
                        if (member.memberType == 1) {
                            demoteToMember(member.user.id);
                        } else {
                            promoteToAdmin(member.user.id);
                        }
                    }
                }
            });
            // The window layout is set after show(), which is when the dialog's window has been
            // set up, so the 200 dp width takes effect.
            dialogController.show();
            Window settingsWindow = dialogController.getWindow();
            if (settingsWindow != null) {
                int widthAndHeight[] = new int[2];
                widthAndHeight[0] = CommonUtils.dpToPxDefault(200);
                widthAndHeight[1] = ViewGroup.LayoutParams.WRAP_CONTENT;
                settingsWindow.setLayout(widthAndHeight[0], widthAndHeight[1]);
            }
        }
    }

    /**
     * Sends the user id to the admin endpoint. On ret_code 0 it moves the matching member from the
     * plain list to the end of the privileged list and marks them memberType 1; any other code
     * shows a failure toast.
     */
    private void promoteToAdmin(final int userId) {
        Request req = new Request();
        req.addProperties("uid", userId);

        ApiService.getInstance().api.setTeamMemberToAdmin(teamId, req)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CommonResponse>bindToLifecycle())
                .subscribe(new Action1<CommonResponse>() {
                    @Override
                    public void call(CommonResponse sub) {
                        int code = (Integer) sub.getAdditionalProperties("ret_code");
                        if (code == 0) {
                            for (ForumMember m : plainMembers) {
                                if (userId == m.user.id) {
                                    // The loop breaks right after removing from the list it is
                                    // iterating, so the iterator never advances over the changed
                                    // list.
                                    plainMembers.remove(m);
                                    m.memberType = 1;
                                    privilegedMembers.add(m);
                                    memberAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else {
                            ToastUtils.showToast(TeamMemberActivity.this, "提示管理员失败");
                        }
                    }
                }, new ActivityErrorReporter(this, true));
    }

    /**
     * Mirror of promoteToAdmin: on ret_code 0 it moves the member from the privileged list to the
     * end of the plain list as memberType 0, breaking right after the removal for the same reason.
     */
    private void demoteToMember(final int userId) {
        Request req = new Request();
        req.addProperties("uid", userId);

        ApiService.getInstance().api.setTeamMemberToNormal(teamId, req)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CommonResponse>bindToLifecycle())
                .subscribe(new Action1<CommonResponse>() {
                    @Override
                    public void call(CommonResponse sub) {
                        int code = (Integer) sub.getAdditionalProperties("ret_code");
                        if (code == 0) {
                            for (ForumMember m : privilegedMembers) {
                                if (userId == m.user.id) {
                                    privilegedMembers.remove(m);
                                    m.memberType = 0;
                                    plainMembers.add(m);
                                    memberAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else {
                            ToastUtils.showToast(TeamMemberActivity.this, "降为普通成员失败");
                        }
                    }
                }, new ActivityErrorReporter(this, true));
    }

    /**
     * Uses the visitor endpoint to take the user out of the team. On ret_code 0 it looks in the
     * plain list first and searches the privileged list only if the user was not found there.
     */
    private void removeMember(final int userId) {
        Request req = new Request();
        req.addProperties("uid", userId);

        ApiService.getInstance().api.setTeamMemberToVisitor(teamId, req)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CommonResponse>bindToLifecycle())
                .subscribe(new Action1<CommonResponse>() {
                    @Override
                    public void call(CommonResponse sub) {
                        int code = (Integer) sub.getAdditionalProperties("ret_code");
                        if (code == 0) {
                            boolean found = false;
                            for (ForumMember m : plainMembers) {
                                if (userId == m.user.id) {
                                    found = true;
                                    plainMembers.remove(m);
                                    memberAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                            if (!found) {
                                for (ForumMember m : privilegedMembers) {
                                    if (userId == m.user.id) {
                                        privilegedMembers.remove(m);
                                        memberAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }, new ActivityErrorReporter(this, true));
    }

    /**
     * Builds the rows of the manage dialog. When teamSetting reports admin rights there is a
     * single remove row; otherwise there are two, remove and a role change labelled from
     * actionType, the target's memberType.
     */
    public class MemberActionAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        int actionType;
        Context context;

        public MemberActionAdapter(Context context, int actionType) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.actionType = actionType;
        }

        @Override
        public int getCount() {
            if (teamSetting.isAdmin()) {
                return 1;
            }
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActionHolder holder;
            // Rows are inflated once and reused through the view tag, so each call only updates
            // the label text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_text, null);
                holder = new ActionHolder();
                holder.textView = (TextView) convertView
                        .findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ActionHolder) convertView.getTag();
            }

            if (position == 0) {
                holder.textView.setText("删除该组员");
            } else {
                // Type 1 means the target is already an admin, so row 1 offers demotion; any other
                // type offers promotion, matching the branch in showManageDialog.
                if (actionType == 1) {
                    holder.textView.setText("降为普通成员");
                } else {
                    holder.textView.setText("提升为管理员");
                }
            }
            return convertView;
        }

        class ActionHolder {
            TextView textView;
        }
    }
}
