/*
 * Runs the shovel flow for a ShovelView against a ShovelRemote. state allows one request and one
 * pending choice at a time. shovel fetches on the io scheduler, delivers on the main thread, and
 * turns the payload type into dig options, an event or an empty result. The view's answer comes
 * back through chooseOption or digPost, and each path returns state to 0. Each outcome is sent to
 * EventTracker as a code plus a thread id.
 */
package unnamed;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ShovelPresenterImpl extends RxPresenter<ShovelContract.ShovelView> implements ShovelContract.ShovelPresenter {

    private ShovelRemote repository;

    // 0 空闲, 1 请求中, 2 等待选择, 3 提交选项中
    private int state;

    /**
     * Registers itself with the view during construction, so the view holds the presenter as soon
     * as this object exists.
     */
    public ShovelPresenterImpl(ShovelContract.ShovelView view, ShovelRemote repository) {
        super(view);
        view.setPresenter(this);
        this.repository = repository;
    }

    @Override
    public void shovel() {
        // Ignored unless state is 0, so calls made while a request or choice is pending start
        // nothing.
        if (state == 0) {
            state = 1;
            repository.fetchShovel()
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<FeedPayload>() {
                        @Override
                        public void call(FeedPayload payload) {
                            handlePayload(payload);
                        }

                        public void handlePayload(FeedPayload payload) {
                            // The payload type decides the cast of data: List<ThreadItem> for
                            // "stochastic" and "hot_post", EventQuestion for "event". An
                            // unrecognised type only resets state.
                            if ("stochastic".equals(payload.type) || "hot_post".equals(payload.type)) {
                                view.showDigOptions((List<ThreadItem>) payload.data);
                                state = 2;
                            } else if ("event".equals(payload.type)) {
                                view.showEvent((EventQuestion) payload.data);
                                state = 2;
                            } else if ("null".equals(payload.type)) {
                                view.showEmpty();
                                state = 0;
                                trackChoice(-4, -1);
                            } else {
                                state = 0;
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable error) {
                            handleError(error);
                        }

                        public void handleError(Throwable error) {
                            view.showError(error);
                            state = 0;
                            trackChoice(-1, -1);
                        }
                    });
        }
    }

    @Override
    public void chooseOption(EventQuestion event, EventQuestion.QuestionChoice choice) {
        // Acts only while state is 2, waiting for a choice. A null choice, from a cancelled
        // dialog, returns to 0. Otherwise state stays 3 until the submission finishes. Both cases
        // are tracked as -3.
        if (state == 2) {
            if (choice == null) {
                state = 0;
            } else {
                state = 3;
                submitChoice(event.eventId, choice.choiceId);
            }
            trackChoice(-3, -1);
        }
    }

    @Override
    public void digPost(ThreadItem post) {
        // Resets state whatever the argument, which is what lets the dig-again button shovel again
        // right after.
        if (post != null) {
            view.openThread(post.id);
            trackChoice(1, post.id);
        } else {
            trackChoice(-2, -1);
        }
        state = 0;
    }

    /**
     * Success and failure both return state to 0. Failure goes to showRequestError, not showError.
     */
    private void submitChoice(int eventId, int choiceId) {
        repository.submitChoice(eventId, choiceId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ActivityInfo>() {
                    @Override
                    public void call(ActivityInfo activityInfo) {
                        handleResult(activityInfo);
                    }

                    public void handleResult(ActivityInfo result) {
                        view.showEventResult(result);
                        state = 0;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        if (view != null) {
                            view.showRequestError(throwable);
                        }
                        state = 0;
                    }
                });
    }

    /**
     * Codes used in this class: 1 with the thread id for a picked post, -1 fetch error, -2
     * declined dig, -3 event answered or cancelled, -4 empty result. All codes other than 1 send
     * -1 as the thread id.
     */
    private void trackChoice(int choice, int threadId) {
        EventTracker.getInstance().trackShovelResult(choice, threadId);
    }
}
