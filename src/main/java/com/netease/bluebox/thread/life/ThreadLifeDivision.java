/*
 * Displays and drives the life panel of a thread: a countdown or total lifetime, or a heat score
 * with a rank badge, plus up to five contributor avatars, a description and an action button. A
 * presenter supplied through setPresenter receives button clicks (saveLife) and reload requests
 * (loadLife), and the component is fed through showLife, showLifeOptions and setLifeRank. showLife
 * stores its arguments and renders only when the view exists; initViews binds the views and
 * replays that stored state, so a call made before inflation is not lost. While life is positive,
 * an 800 ms interval re-renders the life text until a countdown expires or release cancels it.
 * Every render branch keys off lifeInfo.lifeType 0, 1 or 2.
 */
package com.netease.bluebox.thread.life;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.domain.model.ThreadLifeInfo;
import com.netease.bluebox.thread.ui.ThreadLifeBoardActivity;
import com.netease.bluebox.view.AddingEffect;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.AccountManager;
import unnamed.BasePresenter;
import unnamed.CommonUtils;
import unnamed.EventQuestion;
import unnamed.ImageHelper;
import unnamed.MessageCallback;
import unnamed.RxViewComponent;
import unnamed.ThreadLifeContract;
import unnamed.ThreadUtils;
import unnamed.VectorDrawableUtils;

public class ThreadLifeDivision extends RxViewComponent implements ThreadLifeContract.ThreadLifeView {
    /**
     * Container for the contributor avatars and count. updateTopUsers shows or hides it and makes
     * it open the board.
     */
    @Bind(R.id.chunk_topk)
    View mViewChunkTopk;
    @Bind(R.id.desc_title)
    TextView mDescTitle;
    @Bind(R.id.desc_immortal)
    TextView mDescImmortal;
    @Bind(R.id.desc_addlife)
    TextView mDescAddlife;
    @Bind(R.id.desc_icon)
    ImageView mDescIcon;
    @Bind(R.id.life)
    TextView mTextViewLife;
    @Bind(R.id.score_rank)
    TextView mTextViewScoreRank;
    @Bind(R.id.xm_user0)
    SimpleDraweeView mTopUser0;
    @Bind(R.id.xm_user1)
    SimpleDraweeView mTopUser1;
    @Bind(R.id.xm_user2)
    SimpleDraweeView mTopUser2;
    @Bind(R.id.xm_user3)
    SimpleDraweeView mTopUser3;
    @Bind(R.id.xm_user4)
    SimpleDraweeView mTopUser4;
    @Bind(R.id.xm_more)
    TextView mTextViewUserMore;
    @Bind(R.id.addlife)
    TextView mBtnAddLife;

    /**
     * Stays -1 until a non-null showLife arrives. It is passed to ThreadLifeBoardActivity when the
     * contributor row is clicked.
     */
    private int threadId = -1;
    /**
     * Last data given to showLife, null until then. Every update helper dereferences it, so they
     * run only after a non-null showLife.
     */
    private ThreadLifeInfo lifeInfo;
    /**
     * Remembered so that the replay in initViews repeats an adding effect requested before the
     * view existed.
     */
    private boolean showEffect;

    /**
     * Handle of the 800 ms refresh timer. It is replaced on each showLife with positive life, and
     * cancelled when a countdown runs out or on release.
     */
    private Subscription lifeSubscription;
    /**
     * Returned as this component's error handler by getErrorHandler.
     */
    private MessageCallback host;

    /**
     * Set only through setPresenter or addListener. The button click and the expired-countdown
     * branch both call it, so it must be set before the panel is shown or clicked.
     */
    private ThreadLifeContract.ThreadLifePresenter presenter;
    @Override
    public void setPresenter(ThreadLifeContract.ThreadLifePresenter presenter) {
        // Delegates to addListener, which just stores the presenter.
        addListener((ThreadLifeContract.ThreadLifePresenter) presenter);
    }

    /**
     * Starts with no adding effect. threadId and lifeInfo keep their defaults until showLife.
     */
    public ThreadLifeDivision(MessageCallback host) {
        this.showEffect = false;
        this.host = host;
    }

    @Override
    public MessageCallback getErrorHandler() {
        return this.host;
    }

    /**
     * 在这里加载动画
     * @param life
     */
    @Override
    public void showLife(int threadId, ThreadLifeInfo life, boolean showEffect) {
        // A null life is ignored entirely, leaving any earlier state and timer in place.
        if (life != null) {
            this.threadId = threadId;
            this.lifeInfo = life;
            this.showEffect = showEffect;

            // Without an inflated view only the fields are stored; initViews later calls this
            // method again with them.
            if (getView() != null) {
                updateLifeView();
                updateTopUsers();
                updateAddLifeButton(this.showEffect);
                updateDescription();

                // Only positive life starts a refresh timer. With zero or less, any earlier timer
                // is left as it is.
                if (lifeInfo.life > 0) {
                    // Cancel the old timer first, so repeated showLife calls do not stack several
                    // refresh loops.
                    if (lifeSubscription != null) lifeSubscription.unsubscribe();
                    // Every 800 ms, on the main thread, this re-runs updateLifeView. For lifeType
                    // 1 that recomputes getLeftLife and stops the timer once it reaches zero.
                    lifeSubscription = Observable.interval(800, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long tick) {
                                    onTick(tick);
                                }

                                public void onTick(Long tick) {
                                    updateLifeView();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable error) {
                                    onError(error);
                                }

                                // countdown errors are ignored
                                public void onError(Throwable error) {

                                }
                            });
                }
            }
        }
    }

    @Override
    public void showLifeOptions(EventQuestion eventInfo) {
        // Nothing happens without event data or an inflated view, since the dialog needs the
        // view's Context.
        if (eventInfo != null && getView() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext(), R.style.transparentAlertDialog);
            View view = View.inflate(getView().getContext(), R.layout.dialog_event_thread, null);
            builder.setView(view);

            SimpleDraweeView pic = (SimpleDraweeView) view.findViewById(R.id.picture);
            ImageHelper.tintImageView(pic);
            // INVISIBLE rather than GONE keeps the picture's space in the dialog when no picture
            // URL is given.
            if (TextUtils.isEmpty(eventInfo.picture)) {
                pic.setVisibility(View.INVISIBLE);
            } else {
                ImageHelper.loadImageDefault(pic, eventInfo.picture);
            }

            TextView text = (TextView) view.findViewById(R.id.desc);
            // An empty title leaves the layout's default text in place.
            if (!TextUtils.isEmpty(eventInfo.title)) {
                text.setText(eventInfo.title);
            }
            builder.create().show();
        }
    }

    @Override
    public void setLifeRank(int rank) {
        // Only ranks below 2 open the top-contributor dialog: rank 0 sets the first-place image
        // and rank 1 the second. A negative rank also passes this check and leaves the indicator
        // as inflated.
        if (rank < 2 && getView() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext(), R.style.transparentAlertDialog);
            View view = LayoutInflater.from(getView().getContext()).inflate(R.layout.dialog_topk, null);
            builder.setView(view);

            SimpleDraweeView userAvatar = (SimpleDraweeView) view.findViewById(R.id.user_avatar);
            // The avatar is loaded only for a logged-in user; otherwise the layout's default
            // stays.
            if (AccountManager.isLoggedIn()) {
                ImageHelper.loadImage(userAvatar, AccountManager.getCurrentUser().avatar);
            }
            ImageView rankIndicator =  (ImageView) view.findViewById(R.id.position);
            switch (rank) {
                case 0:
                    rankIndicator.setImageResource(R.drawable.gongxian_no1);
                    break;
                case 1:
                    rankIndicator.setImageResource(R.drawable.gongxian_no2);
                    break;
            }
            builder.create().show();
        }
    }

    @Override
    public void release() {
        // Stops the refresh timer before the base class releases the rest, so ticks no longer
        // update views after teardown.
        if (lifeSubscription != null) {
            lifeSubscription.unsubscribe();
        }
        super.release();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.division_thread_life;
    }

    @Override
    protected void initViews(View root) {
        // Binding must come first, because everything below, including the replayed showLife, uses
        // the bound fields.
        ButterKnife.bind(this, root);

        ImageHelper.tintImageView(mTopUser0);
        ImageHelper.tintImageView(mTopUser1);
        ImageHelper.tintImageView(mTopUser2);
        ImageHelper.tintImageView(mTopUser3);
        ImageHelper.tintImageView(mTopUser4);
        // throttleFirst passes the first click and drops further clicks for 500 ms, so a double
        // tap calls saveLife once.
        RxView.clicks(mBtnAddLife)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onAddLifeClick(aVoid);
                    }

                    public void onAddLifeClick(Void aVoid) {
                        // The presenter is read when the click arrives, not when subscribing, so
                        // it only has to be set by then.
                        presenter.saveLife();
                    }
                });

        // Replays state stored by showLife before inflation. With lifeInfo still null, this call
        // does nothing.
        showLife(this.threadId, this.lifeInfo, this.showEffect);
    }

    /**
     * Stores the presenter that receives saveLife and loadLife; a later call replaces it.
     */
    public void addListener(ThreadLifeContract.ThreadLifePresenter listener) {
        this.presenter = listener;
    }

    private void updateLifeView() {
        // Other lifeType values change nothing. Type 0 shows the total life formatted as a
        // countdown in the muted colour, type 1 the time left, and type 2 the score with an
        // optional rank badge.
        switch (lifeInfo.lifeType) {
            case 0:
                mTextViewLife.setText(ThreadUtils.formatCountdown(lifeInfo.totalLife));
                mTextViewLife.setTextColor(mTextViewLife.getResources().getColor(R.color.ColorSubBodyXL));

                mTextViewScoreRank.setVisibility(View.INVISIBLE);
                break;

            case 1:
                mTextViewScoreRank.setVisibility(View.INVISIBLE);
                // While time remains, it is shown in the strong colour and refreshed on each tick.
                if (lifeInfo.getLeftLife() > 0) {
                    mTextViewLife.setTextColor(mTextViewLife.getResources().getColor(R.color.ColorStrongBodyXL));
                    mTextViewLife.setText(ThreadUtils.formatCountdown(lifeInfo.getLeftLife()));
                } else {
                    // Expired: cancel and clear the timer so this branch does not repeat on later
                    // ticks, then ask the presenter to load fresh life data.
                    if (lifeSubscription != null) {
                        lifeSubscription.unsubscribe();
                        lifeSubscription = null;
                    }
                    presenter.loadLife();
                }
                break;

            case 2:
                mTextViewLife.setText(Integer.toString(lifeInfo.score));
                mTextViewLife.setTextColor(mTextViewLife.getResources().getColor(R.color.ColorStrongBodyXL));

                // rank is zero-based. Rank 0 gets the first-place badge, and ranks 1 to 4 show
                // NO.2 to NO.5 (rank 3 gives NO.4). Any other value hides the badge.
                switch (lifeInfo.rank) {
                    case 0:
                        mTextViewScoreRank.setVisibility(View.VISIBLE);
                        mTextViewScoreRank.setBackgroundResource(R.drawable.bg_thread_score_rank_first);
                        mTextViewScoreRank.setTextColor(mTextViewScoreRank.getResources().getColor(R.color.ColorStrongBodyXS));
                        mTextViewScoreRank.setText("NO.1");
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        mTextViewScoreRank.setVisibility(View.VISIBLE);
                        mTextViewScoreRank.setBackgroundResource(R.drawable.bg_thread_score_rank);
                        mTextViewScoreRank.setTextColor(mTextViewScoreRank.getResources().getColor(R.color.ColorStrongSubBodyXS));
                        mTextViewScoreRank.setText("NO." + (lifeInfo.rank + 1));
                        break;
                    default:
                        mTextViewScoreRank.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Shows the contributor row only when the list is non-empty. Slot 0 is then always shown, and
     * each of slots 1 to 4 is shown if the list has an entry for it and set GONE otherwise.
     */
    private void updateTopUsers() {
        if (lifeInfo.getTopUserListSize() > 0) {
            if (mViewChunkTopk.getVisibility() != View.VISIBLE) {
                mViewChunkTopk.setVisibility(View.VISIBLE);
            }
            // A new click subscription is created on every call and kept in the inherited
            // subscriptions collection. A click opens the board for the current threadId,
            // throttled to one per 500 ms.
            Subscription clickSubscription = RxView.clicks(mViewChunkTopk)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            onTopkClick(aVoid);
                        }

                        public void onTopkClick(Void aVoid) {
                            ThreadLifeBoardActivity.start(mViewChunkTopk.getContext(), threadId);
                        }
                    });
            subscriptions.add(clickSubscription);

            if (lifeInfo.getTopUserListSize() > 0) {
                if (mTopUser0.getVisibility() != View.VISIBLE) {
                    mTopUser0.setVisibility(View.VISIBLE);
                }
                // Each avatar load is deferred 20 ms through a timer and delivered on the main
                // thread. The list entry is read when the timer fires, from whatever lifeInfo
                // holds at that moment.
                Observable.timer(20, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                loadTopUser0Avatar(aLong);
                            }

                            public void loadTopUser0Avatar(Long tick) {
                                ImageHelper.loadImage(mTopUser0, lifeInfo.topUserList.get(0).avatar);
                            }
                        });
            }
            if (lifeInfo.getTopUserListSize() > 1) {
                if (mTopUser1.getVisibility() != View.VISIBLE) {
                    mTopUser1.setVisibility(View.VISIBLE);
                }
                Observable.timer(20, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                loadTopUser1Avatar(aLong);
                            }

                            public void loadTopUser1Avatar(Long tick) {
                                ImageHelper.loadImage(mTopUser1, lifeInfo.topUserList.get(1).avatar);
                            }
                        });
            } else {
                // Slots beyond the list size are hidden; a list of 2 leaves slots 2 to 4 GONE.
                mTopUser1.setVisibility(View.GONE);
            }
            if (lifeInfo.getTopUserListSize() > 2) {
                if (mTopUser2.getVisibility() != View.VISIBLE) {
                    mTopUser2.setVisibility(View.VISIBLE);
                }
                Observable.timer(20, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                loadTopUser2Avatar(aLong);
                            }

                            public void loadTopUser2Avatar(Long tick) {
                                ImageHelper.loadImage(mTopUser2, lifeInfo.topUserList.get(2).avatar);
                            }
                        });
            } else {
                mTopUser2.setVisibility(View.GONE);
            }
            if (lifeInfo.getTopUserListSize() > 3) {
                if (mTopUser3.getVisibility() != View.VISIBLE) {
                    mTopUser3.setVisibility(View.VISIBLE);
                }

                Observable.timer(20, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                loadTopUser3Avatar(aLong);
                            }

                            public void loadTopUser3Avatar(Long tick) {
                                ImageHelper.loadImage(mTopUser3, lifeInfo.topUserList.get(3).avatar);
                            }
                        });
            } else {
                mTopUser3.setVisibility(View.GONE);
            }
            if (lifeInfo.getTopUserListSize() > 4) {
                if (mTopUser4.getVisibility() != View.VISIBLE) {
                    mTopUser4.setVisibility(View.VISIBLE);
                }

                Observable.timer(20, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                loadTopUser4Avatar(aLong);
                            }

                            public void loadTopUser4Avatar(Long tick) {
                                ImageHelper.loadImage(mTopUser4, lifeInfo.topUserList.get(4).avatar);
                            }
                        });
            } else {
                mTopUser4.setVisibility(View.GONE);
            }
            // The count is compared with five, the number of slots, not with the list size.
            // topUserNumber 8 shows ……等8人, and 5 or fewer hides the text.
            if (lifeInfo.topUserNumber > 5) {
                mTextViewUserMore.setVisibility(View.VISIBLE);
                mTextViewUserMore.setText("……等" + lifeInfo.topUserNumber + "人");
            } else {
                mTextViewUserMore.setVisibility(View.GONE);
            }
        } else {
            mViewChunkTopk.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden for type 0, shown for type 1 only while time is left, and always shown for type 2.
     * The floating effect appears only when showEffect is set and the Context is a BaseActivity.
     */
    private void updateAddLifeButton(boolean showEffect) {
        switch (lifeInfo.lifeType) {
            case 0:
                mBtnAddLife.setVisibility(View.GONE);
                break;
            case 1:
                mBtnAddLife.setText("我来续命");
                if (lifeInfo.getLeftLife() > 0) {
                    mBtnAddLife.setVisibility(View.VISIBLE);
                    // getView() is dereferenced here without a check; showLife only reaches this
                    // method after confirming it is non-null.
                    if (showEffect && getView().getContext() instanceof BaseActivity) {
                        BaseActivity activity = (BaseActivity) getView().getContext();
                        AddingEffect effect = new AddingEffect(activity, R.layout.effect_adding);
                        // Shows the seconds gained (exchange 30 gives +30s), passed along with 70
                        // and 90 dp converted to pixels.
                        effect.setString("+" + lifeInfo.exchange + "s");
                        activity.showAddingEffect(effect, mBtnAddLife,
                                CommonUtils.dpToPxDefault(70),
                                CommonUtils.dpToPxDefault(90));
                    }
                } else {
                    mBtnAddLife.setVisibility(View.GONE);
                }
                break;
            case 2:
                mBtnAddLife.setVisibility(View.VISIBLE);

                mBtnAddLife.setText("我来投币");
                if (showEffect && getView().getContext() instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) getView().getContext();
                    AddingEffect effect = new AddingEffect(activity, R.layout.effect_adding);
                    // Shows the heat gained without a unit; scoreInc 5 gives +5.
                    effect.setString("+" + lifeInfo.scoreInc);
                    activity.showAddingEffect(effect, mBtnAddLife,
                            CommonUtils.dpToPxDefault(70),
                            CommonUtils.dpToPxDefault(90));
                }
                break;
        }
    }

    /**
     * Sets the title, icon and hint lines per lifeType. Only type 1 shows the immortality line.
     */
    private void updateDescription() {
        switch (lifeInfo.lifeType) {
            case 0:
                mDescTitle.setText("累计生命");
                mDescIcon.setImageDrawable(VectorDrawableUtils.getVector(R.drawable.icon_36_time));
                mDescImmortal.setVisibility(View.GONE);
                mDescAddlife.setText("帖子已死亡，让它安息吧");
                break;
            case 1:
                mDescTitle.setText("剩余生命");
                mDescIcon.setImageDrawable(VectorDrawableUtils.getVector(R.drawable.icon_36_time));
                mDescImmortal.setVisibility(View.VISIBLE);
                // immortalLife is in seconds, and integer division truncates to whole hours: 7200
                // gives 2小时, and 5400 gives 1小时.
                mDescImmortal.setText("/ 达到" + String.format("%d小时", lifeInfo.immortalLife / 3600) + "帖子将永生 /");
                mDescAddlife.setText("花费1Yo币，让帖子活得更久");
                break;
            case 2:
                mDescTitle.setText("帖子热度");
                mDescIcon.setImageDrawable(VectorDrawableUtils.getVector(R.drawable.icon_36_hot));
                mDescImmortal.setVisibility(View.GONE);
                // The hint embeds scoreInc, the same value the adding effect shows for type 2.
                mDescAddlife.setText("1Yo币增加" + lifeInfo.scoreInc + "热度，帮它上天！");
                break;
        }
    }
}
