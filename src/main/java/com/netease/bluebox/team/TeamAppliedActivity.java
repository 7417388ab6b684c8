/*
 * Shows the applicants waiting to join one team and lets the user approve or reject them. onCreate
 * reads the team id, sets up the list and starts loadApplicants, which fetches pages of 20 from
 * nextOffset. Each response is merged into applicants, with seenUserIds filtering out repeats, and
 * the adapter is refreshed. The adapter draws one row per applicant, and its buttons send an
 * approve or reject request for that user. The list, the seen-id set, nextOffset and finished are
 * shared by the loader and the adapter and are only touched from main-thread callbacks.
 */
package com.netease.bluebox.team;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import unnamed.CommonUtils;
import unnamed.ForumMember;
import unnamed.ImageHelper;
import unnamed.SilentErrorReporter;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

public class TeamAppliedActivity extends SecondaryBaseActivity {
    /**
     * Read from the launching intent's "id" extra and passed to every list, approve and reject
     * request.
     */
    private int teamId;

    private XRecyclerView recyclerView;
    private View blankView;

    private ApplicantAdapter adapter;

    /**
     * Offset sent with the next page request; it starts at 0 and only moves forward while the
     * server reports more pages.
     */
    private int nextOffset = 0;
    /**
     * Mirrors the last response's isFinish(); once true, bottom refresh is switched off and
     * nextOffset stops changing.
     */
    private boolean finished = false;

    /**
     * Backing list for the adapter; rows are only appended, in the order the server returns them.
     */
    private ArrayList<ForumMember> applicants = new ArrayList<>();
    /**
     * User ids already in applicants, so a user returned again on an overlapping page is not shown
     * twice.
     */
    private HashSet<Integer> seenUserIds = new HashSet<>();


    @Override
    protected String getPageName() {
        return "TeamAppliedActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity expects extras holding an int "id"; getInt falls back to 0 when the key is
        // absent.
        Bundle bd = this.getIntent().getExtras();
        teamId = bd.getInt("id");

        setContentView(R.layout.activity_team_applied);
        Drawable backDrawable = VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary);
        initAppBar(R.id.appbar,
                backDrawable,
                "新组员",
                null, null, null, null);

        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
        blankView = findViewById(R.id.blank);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each time the list reaches its bottom it loads the page at the current nextOffset.
        recyclerView.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                loadApplicants();
            }
        });

        adapter = new ApplicantAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration());

        // First page, requested with nextOffset still 0.
        loadApplicants();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaves a strip under every bound row and paints it in the divider color, from a left inset
     * to the row's right edge.
     */
    class DividerDecoration extends RecyclerView.ItemDecoration {
        private int dividerHeight;
        private int dividerInset;

        private Paint dividerPaint = new Paint();

        public DividerDecoration() {
            dividerPaint.setColor(getResources().getColor(R.color.ColorBgDivider));
            dividerHeight = CommonUtils.dpToPxDefault(1);
            dividerInset = CommonUtils.dpToPxDefault(12);
        }

        private void drawDivider(Canvas c, RecyclerView parent, RecyclerView.State state, View view) {
            if (view == null) {
                return;
            }

            // Reuses getItemOffsets so the drawn strip always matches the space reserved; a zero
            // bottom means the view has no adapter position and is skipped.
            Rect outRect = new Rect();
            getItemOffsets(outRect, view, parent, state);
            if (outRect.bottom == 0) {
                return;
            }

            // The band starts at the row's bottom edge; with a 3px divider height, a row ending at
            // y=300 gets a band from 300 to 303, starting at dividerInset.
            int top = view.getBottom();
            int bottom = top + outRect.bottom;
            int left = dividerInset;
            int right = view.getWidth();

            c.drawRect(left, top, right, bottom, dividerPaint);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();
            if (childCount == 0) {
                return;
            }
            for (int i = 0; i < childCount; i++) {
                drawDivider(c, parent, state, parent.getChildAt(i));
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // getChildAdapterPosition gives -1 for a view that is no longer tied to an adapter
            // position, and such views get no extra space.
            int index = parent.getChildAdapterPosition(view);
            if (index != -1) {
                outRect.bottom = dividerHeight;
            }
        }
    }

    class ApplicantViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView portrait;
        KzTextView nameView;
        KzTextView detailView;
        KzTextView agreeButton;
        KzTextView rejectButton;
        LevelView levelView;

        ApplicantViewHolder(View view) {
            super(view);

            portrait = (SimpleDraweeView) view.findViewById(R.id.portrait);
            ImageHelper.tintImageView(portrait);
            nameView = (KzTextView) view.findViewById(R.id.name);
            detailView = (KzTextView) view.findViewById(R.id.detail);
            agreeButton = (KzTextView) view.findViewById(R.id.agree_btn);
            rejectButton = (KzTextView) view.findViewById(R.id.reject_btn);
            levelView = (LevelView) view.findViewById(R.id.level);
        }
    }

    /**
     * Reads the activity's applicants list directly, so any change to that list needs a notify
     * call to show up.
     */
    class ApplicantAdapter extends RecyclerView.Adapter {
        private ApplicantAdapter() {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindApplicant((ApplicantViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createApplicantViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return applicants == null ? 0 : applicants.size();
        }

        public ApplicantViewHolder createApplicantViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TeamAppliedActivity.this).inflate(R.layout.item_team_applied, parent, false);

            return new ApplicantViewHolder(view);
        }

        public void bindApplicant(ApplicantViewHolder holder, int position) {
            // The position indexes straight into applicants, so it is only valid while the list
            // matches the adapter's last notified count.
            final ForumMember applicant = applicants.get(position);
            if (applicant != null) {
                holder.nameView.setText(applicant.user.nickname);
                holder.levelView.setLevel(applicant.user.level, applicant.user.userType, false);
                holder.detailView.setText(applicant.description);
                ImageHelper.loadImageDefault(holder.portrait, applicant.user.avatar);

                final KzTextView approveButton = holder.agreeButton;
                final KzTextView rejectButton = holder.rejectButton;
                // Holders are recycled, so the buttons are set up again on every bind from this
                // applicant's status.
                updateActionButtons(approveButton, rejectButton, applicant);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        /**
         * Sets up both buttons from the applicant's status: pending shows both actions, approved
         * and rejected show a label on one button and hide the other. A recycled holder can carry
         * visibility from a previous row, so each branch sets the buttons it shows back to
         * visible.
         */
        private void updateActionButtons(final TextView approveButton, final TextView rejectButton, final ForumMember applicant) {
            if (applicant.isPending()) {
                approveButton.setVisibility(View.VISIBLE);
                approveButton.setText("同意");
                approveButton.setTextColor(getResources().getColor(R.color.ColorTextLight));
                approveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_follow_btn_bg_2));
                approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is fired first; then the local status changes and the
                        // buttons are redrawn at once, without waiting for the server's reply.
                        agreeApplicant(applicant.user.id);
                        applicant.approve();
                        updateActionButtons(approveButton, rejectButton, applicant);
                    }
                });

                rejectButton.setVisibility(View.VISIBLE);
                rejectButton.setText("拒绝");
                rejectButton.setTextColor(getResources().getColor(R.color.new_color_5));
                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same order as approve: send the request, change local status, then
                        // redraw both buttons from the new status.
                        rejectApplicant(applicant.user.id);
                        applicant.reject();
                        updateActionButtons(approveButton, rejectButton, applicant);
                    }
                });
            } else if (applicant.isApproved()) {
                // Approved rows keep only a plain label on the approve button; its click listener
                // is cleared so a second tap sends nothing.
                approveButton.setVisibility(View.VISIBLE);
                approveButton.setText("已同意");
                approveButton.setTextColor(getResources().getColor(R.color.new_color_2));
                approveButton.setBackgroundDrawable(null);
                approveButton.setOnClickListener(null);

                rejectButton.setVisibility(View.INVISIBLE);
            } else if (applicant.isRejected()) {
                // Rejected rows keep only a label on the reject button, with the approve button
                // hidden but still taking up its space.
                rejectButton.setVisibility(View.VISIBLE);
                rejectButton.setText("已拒绝");
                rejectButton.setTextColor(getResources().getColor(R.color.new_color_2));
                rejectButton.setOnClickListener(null);

                approveButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Posts uid and op 2 to dealTeamApplied for this team. The work runs on the io scheduler
         * and there is no observeOn, so any code added to these callbacks runs off the main thread
         * and must not touch views.
         */
        private void agreeApplicant(int uid) {
            Request req = new Request();
            req.addProperties("uid", uid);
            req.addProperties("op", 2);

            ApiService.getInstance().api.dealTeamApplied(teamId, req)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Action1<CommonResponse>() {
                                   @Override
                                   public void call(CommonResponse commonResponse) {
                                       onDealResponse(commonResponse);
                                   }

                                   public void onDealResponse(CommonResponse commonResponse) {
                                   }
                               },
                            new SilentErrorReporter() {
                                @Override
                                public void onCode(int code) {

                                }
                            });
        }

        /**
         * Same call as agreeApplicant but with op 3, and also with callbacks on the io scheduler
         * rather than the main thread.
         */
        private void rejectApplicant(int uid) {
            Request req = new Request();
            req.addProperties("uid", uid);
            req.addProperties("op", 3);

            ApiService.getInstance().api.dealTeamApplied(teamId, req)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Action1<CommonResponse>() {
                                   @Override
                                   public void call(CommonResponse commonResponse) {
                                       onDealResponse(commonResponse);
                                   }

                                   public void onDealResponse(CommonResponse commonResponse) {
                                   }
                               },
                            new SilentErrorReporter() {
                                @Override
                                public void onCode(int code) {

                                }
                            });
        }
    }

    /**
     * Fetches up to 20 applicants from nextOffset on the io scheduler and delivers results on the
     * main thread. bindToLifecycle ties the subscription to the activity, so a reply that comes
     * after the activity goes away is not delivered.
     */
    private void loadApplicants() {
        ApiService.getInstance().api.getTeamApplied(teamId, nextOffset, 20)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ListResponse<ForumMember>>bindToLifecycle())
                .subscribe(new Action1<ListResponse<ForumMember>>() {
                               @Override
                               public void call(ListResponse<ForumMember> response) {
                                   onApplicantsLoaded(response);
                               }

                               public void onApplicantsLoaded(ListResponse<ForumMember> response) {
                                   closeLoadingView();
                                   // The finish flag is stored before merging, and it decides
                                   // below whether the offset advances and whether paging stops.
                                   finished = response.isFinish();
                                   // Example: page one brings users 5 and 6 and page two brings 6
                                   // and 7; only 7 is added from page two, and the order of first
                                   // appearance is kept.
                                   for (ForumMember applicant : response.data) {
                                       if (!seenUserIds.contains(applicant.user.id)) {
                                           applicants.add(applicant);
                                           seenUserIds.add(applicant.user.id);
                                       }
                                   }
                                   // meta.next is read only when more pages remain, and it becomes
                                   // the offset for the next bottom refresh.
                                   if (!finished) {
                                       nextOffset = response.meta.next.offset;
                                   }
                                   // Clears the list's loading state before deciding whether
                                   // paging continues.
                                   recyclerView.finishLoading();
                                   if (finished) {
                                       recyclerView.setBottomRefreshable(false);
                                       // The blank view is shown only when the last page has
                                       // arrived and nothing at all was loaded.
                                       if (applicants.isEmpty()) {
                                           blankView.setVisibility(View.VISIBLE);
                                       }
                                   }
                                   // Redraws every row, since the number of appended rows varies
                                   // and rows already shown may have changed.
                                   adapter.notifyDataSetChanged();
                               }
                           },
                        new SilentErrorReporter() {
                            @Override
                            public void onCode(int code) {
                                // On failure the offset and list stay as they were and bottom
                                // refresh stays on, so the next pull asks for the same page again.
                                closeLoadingView();
                                ToastUtils.show(TeamAppliedActivity.this, "未知错误");
                                recyclerView.finishLoading();
                            }
                        });
    }

}
