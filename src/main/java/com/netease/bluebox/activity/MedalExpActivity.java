/*
 * Shows the signed-in user's level, experience and days left to level up, then loads their tasks
 * and lets them claim rewards that are ready. onCreate wires the views and calls showUser and then
 * loadTasks. showUser reads the current account once. loadTasks fetches tasks off the main thread
 * and refills the shared tasks list that TaskAdapter draws from. A claim button is bound only on
 * rows whose status is award-ready; tapping it sends the claimed status and swaps the server's
 * answer into the same row. Both requests stop with the activity's lifecycle and report failures
 * through ActivityErrorReporter.
 */
package com.netease.bluebox.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.LevelView;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.ActivityErrorReporter;
import unnamed.TaskStatus;
import unnamed.TaskStatusInfo;
import unnamed.VectorDrawableUtils;

/**
 * "My prizes": the user's level and experience, and their tasks with progress and reward. A task
 * whose reward is ready (status 2, the one the Me tab's badge counts) can be claimed here.
 */
public class MedalExpActivity extends SecondaryBaseActivity {
    /** Task status: the reward is ready to claim. */
    private static final int STATUS_AWARD_READY = 2;
    /** Task status sent to claim the reward: the one after award-ready. */
    private static final int STATUS_AWARDED = 3;

    private LevelView levelView;
    private TextView expView;
    private TextView upgradeView;
    /**
     * Shared by the adapter and both request callbacks; it is only touched on the main thread,
     * because both results are observed there.
     */
    private final List<TaskStatusInfo> tasks = new ArrayList<>();
    private final TaskAdapter adapter = new TaskAdapter();

    @Override
    public String getPageName() {
        return "MedalExp";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal_exp);
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "我的奖励", null, null, null, null);
        // The back arrow leaves the page the same way the system back key does.
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        levelView = (LevelView) findViewById(R.id.level);
        expView = (TextView) findViewById(R.id.exp);
        upgradeView = (TextView) findViewById(R.id.upgrade);
        RecyclerView taskList = (RecyclerView) findViewById(R.id.recyclerview);
        taskList.setLayoutManager(new LinearLayoutManager(this));
        taskList.setAdapter(adapter);

        // The header is drawn right away from the cached account, while the list fills in when the
        // request returns.
        showUser();
        loadTasks();
    }

    private void showUser() {
        User user = AccountManager.getCurrentUser();
        levelView.setLevel(user.level, user.userType, false);
        expView.setText("经验值 " + user.exp);
        // Only the text goes blank when no days remain. For dayToUpgrade 3 the login hint shows 3;
        // for 0 or less the line is empty.
        upgradeView.setText(user.dayToUpgrade > 0 ? "再登录" + user.dayToUpgrade + "天升级" : "");
    }

    private void loadTasks() {
        // The request runs on the io scheduler and delivers on the main thread. bindToLifecycle
        // ends the subscription with the activity, so the callback doesn't touch a finished
        // screen.
        ApiService.getInstance().api.getMyTasks()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ListResponse<TaskStatusInfo>>bindToLifecycle())
                .subscribe(new Action1<ListResponse<TaskStatusInfo>>() {
                    @Override
                    public void call(ListResponse<TaskStatusInfo> response) {
                        // Clearing first makes a reload replace the rows rather than append to
                        // them. A response with null data leaves the list empty.
                        tasks.clear();
                        if (response.data != null) {
                            tasks.addAll(response.data);
                        }
                        // The whole list is refreshed because both the row count and the contents
                        // may have changed.
                        adapter.notifyDataSetChanged();
                    }
                }, new ActivityErrorReporter(this));
    }

    /** The server answers with the task's new state, which replaces the row. */
    private void claim(final TaskStatusInfo task) {
        // Sends the task id with status 3, the state after award-ready. The row keeps its old
        // state until the server answers.
        ApiService.getInstance().api.submitFinishMyTask(TaskStatus.create(task.taskId, STATUS_AWARDED))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<TaskStatusInfo>bindToLifecycle())
                .subscribe(new Action1<TaskStatusInfo>() {
                    @Override
                    public void call(TaskStatusInfo updated) {
                        // The row is looked up again rather than using a captured position,
                        // because the list may have been reloaded since the tap. If indexOf no
                        // longer finds the clicked object, or the body is null, nothing changes.
                        int i = tasks.indexOf(task);
                        if (i >= 0 && updated != null) {
                            tasks.set(i, updated);
                            // Only this row is rebound. If its new status is no longer 2, binding
                            // hides the claim button.
                            adapter.notifyItemChanged(i);
                        }
                    }
                }, new ActivityErrorReporter(this));
    }

    /**
     * Holds the row's four text views so that binding doesn't search the layout each time.
     */
    private static class TaskHolder extends RecyclerView.ViewHolder {
        final TextView description;
        final TextView progress;
        final TextView reward;
        final TextView claim;

        TaskHolder(View itemView) {
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.task_description);
            progress = (TextView) itemView.findViewById(R.id.task_progress);
            reward = (TextView) itemView.findViewById(R.id.task_reward);
            claim = (TextView) itemView.findViewById(R.id.task_claim);
        }
    }

    private class TaskAdapter extends RecyclerView.Adapter<TaskHolder> {
        @Override
        public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            return new TaskHolder(getLayoutInflater().inflate(R.layout.item_task, parent, false));
        }

        @Override
        public void onBindViewHolder(TaskHolder holder, int position) {
            // Final so that the click listener below claims this row's own task object.
            final TaskStatusInfo task = tasks.get(position);
            holder.description.setText(task.task == null ? null : task.task.description);
            // The goal is 0 when the task details are missing.
            int goal = task.task == null ? 0 : task.task.goal;
            // Progress is capped at the goal, so 7 done against a goal of 5 reads 5/5. With a goal
            // of 0 nothing is shown.
            holder.progress.setText(goal > 0 ? Math.min(task.progress, goal) + "/" + goal : "");
            holder.reward.setText("+" + task.rewards + "Yo币");
            // Only award-ready tasks get a claim button.
            if (task.status == STATUS_AWARD_READY) {
                holder.claim.setVisibility(View.VISIBLE);
                holder.claim.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        claim(task);
                    }
                });
            } else {
                holder.claim.setVisibility(View.GONE);
                // Holders are reused across rows, so an earlier award-ready task's listener must
                // be cleared along with hiding the button.
                holder.claim.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }
}
