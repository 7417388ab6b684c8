package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subjects.BehaviorSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 挖矿模块
 */
public class ShovelFragment extends ViewComponent implements ShovelContract.ShovelView {

    private View rootView;

    /**
     * 图标
     */
    private LottieAnimationView animView;
    private View digGroup;

    /**
     * 倒计时
     */
    private Subject<Long, Long> countdownTrigger = new SerializedSubject<>(BehaviorSubject.<Long>create());
    private Subject<String, String> resultSubject = new SerializedSubject<>(BehaviorSubject.<String>create());

    /**
     * 空闲状态, 可以挖掘
     */
    private boolean idle = true;

    private cf dialog, responseDialog;

    private ShovelContract.ShovelPresenter presenter;

    @Override
    public void setPresenter(ShovelContract.ShovelPresenter presenter) {
        // The presenter must be set before a tap, because startCountdown calls it directly.
        addListener((ShovelContract.ShovelPresenter) presenter);
    }

    public ShovelFragment() {
        subscribeCountdown();
    }

    /**
     * Starts the request and the animation together; the dialog appears only after both the delay
     * has passed and the result has arrived. Taps while busy are ignored.
     */
    public void startCountdown(long time) {
        if (idle) {
            idle = false;
            // 开始倒计时的同时, 触发数据请求
            presenter.shovel();
            countdownTrigger.onNext(time);
            // 开始动画
            playAnimation();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_dig;
    }

    @Override
    protected void initViews(View root) {
        rootView = root;
        animView = (LottieAnimationView) root.findViewById(R.id.anim);
        digGroup = root.findViewById(R.id.dig_group);
        digGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCountdown(3000L);
            }
        });
    }

    @Override
    public void release() {

    }

    /*============= ShovelView method =================*/

    @Override
    public void showEvent(QuestionEvent event) {
        buildEventDialog(event);
        // Pushing a value to resultSubject releases the zip below and shows the dialog once the
        // countdown ends.
        resultSubject.onNext("event");
    }

    @Override
    public void showEventResult(ActivityInfo info) {
        if (rootView != null) {
            buildResultDialog(info);
        }
    }

    @Override
    public void showDigOptions(List<ThreadItem> digs) {
        buildDigDialog(digs);
        resultSubject.onNext("stochastic");
    }

    @Override
    public void showEmpty() {
        idle = true;
        resultSubject.onNext("null");
    }

    @Override
    public void showError(Throwable e) {
        // A null value is pushed so the zip still fires and the animation stops. This relies on
        // the subject accepting null values.
        resultSubject.onNext(null);
        idle = true;
        if (rootView != null) {
            new ActivityErrorReporter((Activity) rootView.getContext()).handleError(e);
        }
    }

    @Override
    public void showRequestError(Throwable e) {
        idle = true;
        if (rootView != null) {
            new ActivityErrorReporter((Activity) rootView.getContext()).handleError(e);
        }
    }

    @Override
    public void openThread(int id) {
        if (rootView != null) {
            ThreadDetailActivity.start3((Activity) rootView.getContext(), id,
                    "square_shovel");
        }
        idle = true;
    }

    public void addListener(ShovelContract.ShovelPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 倒计时结束且请求返回后, 停止动画并显示对话框
     */
    private void subscribeCountdown() {
        Observable.zip(countdownTrigger.flatMap(new Func1<Long, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(Long time) {
                        return delayTick(time);
                    }

                    public Observable<Long> delayTick(Long time) {
                        return Observable.just(time)
                                .delay(time.longValue(), TimeUnit.MILLISECONDS);
                    }
                }),
                resultSubject, new Func2<Long, String, String>() {
                    @Override
                    public String call(Long time, String type) {
                        return combine(time, type);
                    }

                    public String combine(Long time, String type) {
                        return type;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        handleResult(s);
                    }

                    public void handleResult(String s) {
                        stopAnimation();
                        // When there is no dialog, for example on empty or error results, only the
                        // animation stops.
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        Logger.error(throwable.getMessage());
                    }
                });
    }

    private void playAnimation() {
        if (animView != null) {
            animView.b();
        }
    }

    private void stopAnimation() {
        if (animView != null) {
            animView.c();
        }
    }

    private void buildResultDialog(final ActivityInfo info) {
        if (rootView != null) {
            cf.a builder = new cf.a(
                    rootView.getContext(), R.style.transparentAlertDialog);
            View dialogView = View.inflate(rootView.getContext(), R.layout.dialog_event_response, null);
            TextView descView = (TextView) dialogView.findViewById(R.id.desc);
            TextView titleView = (TextView) dialogView.findViewById(R.id.title);
            SimpleDraweeView imageView = (SimpleDraweeView) dialogView.findViewById(R.id.image);
            ImageLoader.tintImageView(imageView);
            TextView bigInfoView = (TextView) dialogView.findViewById(R.id.big_info);
            View smallInfoGroup = dialogView.findViewById(R.id.small_info_group);
            TextView smallInfoText = (TextView) dialogView.findViewById(R.id.small_info_text);
            TextView smallInfoButton = (TextView) dialogView.findViewById(R.id.small_info_btn);
            titleView.setText(info.title);
            descView.setText(info.description);
            ImageLoader.loadImageDefault(imageView, info.picture);
            // cssStyle is compared without a null check, so a null cssStyle throws here.
            if (info.cssStyle.equals("big_info")) {
                bigInfoView.setVisibility(View.VISIBLE);
                smallInfoGroup.setVisibility(View.GONE);
                bigInfoView.setText(info.reward);
            } else if (info.cssStyle.equals("small_info")) {
                bigInfoView.setVisibility(View.GONE);
                smallInfoGroup.setVisibility(View.VISIBLE);
                smallInfoText.setText(info.reward);
                if (CommonUtils.isEmpty(info.buttonDescription) || CommonUtils.isEmpty(info.buttonDescription)) {
                    smallInfoButton.setVisibility(View.GONE);
                } else {
                    smallInfoButton.setText(info.buttonDescription);
                    smallInfoButton.setVisibility(View.VISIBLE);
                    smallInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (responseDialog != null) {
                                responseDialog.dismiss();
                                // Dismisses the dialog first, then opens jumpUrl through the deep
                                // link handler. This only happens while responseDialog is set.
                                DeepLinkHandler.open((Activity)rootView.getContext(), info.jumpUrl);
                            }
                        }
                    });
                }
            } else {
                bigInfoView.setVisibility(View.GONE);
                smallInfoGroup.setVisibility(View.GONE);
            }
            responseDialog = builder.b(dialogView)
                    .a(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the result dialog is what returns the view to idle after
                            // an event.
                            idle = true;
                        }
                    })
                    .a(true)
                    .c();
        }
    }

    private void buildEventDialog(final QuestionEvent event) {
        if (rootView != null) {
            cf.a builder = new cf.a(
                    rootView.getContext(), R.style.transparentAlertDialog);
            View dialogView = View.inflate(rootView.getContext(), R.layout.dialog_event, null);
            RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.options);
            TextView descView = (TextView) dialogView.findViewById(R.id.desc);
            TextView titleView = (TextView) dialogView.findViewById(R.id.title);
            SimpleDraweeView imageView = (SimpleDraweeView) dialogView.findViewById(R.id.image);
            ImageLoader.tintImageView(imageView);
            titleView.setText(event.title);
            descView.setText(event.description);
            ImageLoader.loadImageDefault(imageView, event.picture);
            recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
            recyclerView.setAdapter(new EventOptionAdapter(presenter, event));
            dialog = builder.b(dialogView)
                    .a(true)
                    .b();
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog tells the presenter there was no choice, so its state
                    // returns to idle.
                    presenter.chooseOption(event, null);
                    ShovelFragment.this.dialog = null;
                    idle = true;
                }
            });
        }
    }

    private void buildDigDialog(final List<ThreadItem> digs) {
        if (rootView != null) {
            cf.a builder = new cf.a(
                    rootView.getContext());
            View dialogView = View.inflate(rootView.getContext(), R.layout.dialog_dig, null);
            RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.options);
            recyclerView.a(new RecyclerView.g() {
                @Override
                public void a(Rect outRect, View view, RecyclerView parent, RecyclerView.q state) {
                    // The first row gets a top margin; the others get only side and bottom
                    // margins, so there is 12 dp between consecutive rows.
                    int margin = CommonUtils.dpToPxDefault(12);
                    if (parent.f(view) == 0) {
                        outRect.set(margin, margin, margin, margin);
                    } else {
                        outRect.set(margin, 0, margin, margin);
                    }
                }
            });
            dialogView.findViewById(R.id.dig_again).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // Dig again first releases the current choice (state 0), so shovel() is
                    // accepted, and then restarts with a zero delay. idle stays false throughout.
                    presenter.digPost(null);
                    presenter.shovel();
                    playAnimation();
                    // A delay of 0 means the dialog appears as soon as the new result arrives.
                    countdownTrigger.onNext(0L);
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
            recyclerView.setAdapter(new DigOptionAdapter(digs));
            dialog = builder.b(dialogView)
                    .a(true)
                    .b();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    presenter.digPost(null);
                    idle = true;
                    ShovelFragment.this.dialog = null;
                }
            });
        }
    }

    /**
     * Adapter of the event's options
     */
    public class EventOptionAdapter extends RecyclerView.a {

        QuestionEvent event;
        ShovelContract.ShovelPresenter presenter;

        public EventOptionAdapter(ShovelContract.ShovelPresenter presenter, QuestionEvent event) {
            this.presenter = presenter;
            this.event = event;
        }

        @Override
        public RecyclerView.ViewHolder b(ViewGroup parent, int viewType) {
            return createOptionHolder(parent, viewType);
        }

        public EventOptionViewHolder createOptionHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.item_event_option, null);
            return new EventOptionViewHolder(view, presenter, event);
        }

        @Override
        public void a(RecyclerView.ViewHolder holder, int position) {
            bindOptionHolder((EventOptionViewHolder) holder, position);
        }

        public void bindOptionHolder(EventOptionViewHolder holder, int position) {
            QuestionEvent.QuestionChoice choice = event.choices.get(position);
            if (choice != null) {
                holder.textView.setText(choice.description);
                holder.option = choice;
            } else {
                holder.textView.setText(null);
                holder.option = null;
            }
            // The divider is hidden above the first option only.
            if (position == 0) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int a() {
            return (event == null || event.choices == null) ? 0 : event.choices.size();
        }
    }

    /**
     * ViewHolder of a single event option
     */
    public class EventOptionViewHolder extends RecyclerView.ViewHolder {

        public QuestionEvent.QuestionChoice option;

        ShovelContract.ShovelPresenter presenter;
        QuestionEvent event;
        TextView textView;
        View divider;

        public EventOptionViewHolder(View itemView, final ShovelContract.ShovelPresenter presenter,
                                     final QuestionEvent event) {
            super(itemView);
            this.presenter = presenter;
            this.event = event;
            divider = itemView.findViewById(R.id.divider);
            textView = (TextView) itemView.findViewById(R.id.option_text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows bound to a null choice ignore clicks.
                    if (option != null) {
                        if (presenter != null) {
                            presenter.chooseOption(event, option);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Adapter of the dug posts
     */
    public class DigOptionAdapter extends RecyclerView.a {

        List<ThreadItem> digs;

        public DigOptionAdapter(List<ThreadItem> digs) {
            this.digs = digs;
        }

        @Override
        public RecyclerView.ViewHolder b(ViewGroup parent, int viewType) {
            return createDigHolder(parent, viewType);
        }

        public DigViewHolder createDigHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_post_option, parent, false);
            return new DigViewHolder(view);
        }

        @Override
        public void a(RecyclerView.ViewHolder holder, int position) {
            bindDigHolder((DigViewHolder) holder, position);
        }

        public void bindDigHolder(DigViewHolder holder, int position) {
            holder.bindPost(digs.get(position));
        }

        @Override
        public int a() {
            return digs == null ? 0 : digs.size();
        }
    }

    /**
     * ViewHolder of single post view
     */
    public class DigViewHolder extends RecyclerView.ViewHolder {

        ThreadItem post;
        TextView titleView;
        TextView contentView;

        public DigViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            contentView = (TextView) itemView.findViewById(R.id.content);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row bound with null reports null, which counts as a dismissal.
                    presenter.digPost(post);
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        public void bindPost(ThreadItem post) {
            this.post = post;
            if (post != null) {
                titleView.setText(post.title);
                contentView.setText(post.description);
            }
        }
    }
}
