/*
 * A layout that plays a game video through a local caching proxy. It has a seek bar, a time label
 * and a play button on a controller bar that hides itself three seconds after it is shown.
 * setVideo stores the video and, when autoplay is asked for, points the VideoView at the proxy
 * URL; play, pause and resume then drive the player, and a 100 ms timer runs during playback to
 * copy the position into the seek bar and label. Player errors are reported to EventTracker and
 * retried by stopping and resuming. Detaching from the window cancels the timers and unregisters
 * from the proxy.
 */
package com.netease.bluebox.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.netease.bluebox.R;
import com.netease.bluebox.data.GameVideo;
import com.netease.bluebox.view.KzTextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import unnamed.EventTracker;
import unnamed.Logger;
import unnamed.ProxyCacheListener;
import unnamed.VectorDrawableUtils;
import unnamed.FileNameUtils;
import unnamed.VideoProxyServer;

public class KzVideoPreview extends RelativeLayout implements ProxyCacheListener, SeekBar.OnSeekBarChangeListener {

    @Bind(R.id.video_view)
    VideoView mVideoView;

    @Bind(R.id.seekbar)
    SeekBar mSeekBar;

    @Bind(R.id.controller)
    View mViewControllerBar;

    @Bind(R.id.play)
    ImageView mPlayBtn;

    @Bind(R.id.position)
    KzTextView mTimePos;

    /**
     * Holds the delayed steps of error recovery so onDetachedFromWindow can cancel them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Pending auto-hide of the controller bar, replaced each time the bar is shown.
     */
    private Subscription hideSubscription;

    /**
     * The repeating progress refresh, kept only while playback is active.
     */
    private Subscription progressSubscription;

    private GameVideo gameVideo;

    private int videoId;

    private PlaybackListener listener;

    /**
     * Playback this view wants. resume starts the player only when this is set.
     */
    private boolean playing = false;

    private boolean prepared = false;

    private boolean soundEnabled = true;

    /**
     * Last known position in milliseconds. It is -1 after completion and 0 for a fresh start, and
     * play and resume seek to it only when it is above zero.
     */
    private int position = -1;

    /**
     * Length in milliseconds, taken from the prepared player. It stays zero until onPrepared.
     */
    private int duration = 0;

    /**
     * Latest buffering percentage from the player, 0 to 100, used to decide whether a forward seek
     * may go ahead.
     */
    private int bufferPercent = 0;

    /**
     * True while the user drags the seek thumb, which keeps refreshProgress from moving it.
     */
    private boolean seeking = false;

    public KzVideoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_preview_full_screen, this);
        ButterKnife.bind(this);

        mSeekBar.setPadding(0, 0, 0, 0);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KzVideoPreview);
        // Index 0 of the KzVideoPreview styleable is read as whether sound is on, with true as the
        // default.
        soundEnabled = a.getBoolean(0, true);

        // The player listeners are set after binding because they use the bound VideoView.
        initVideoView();
        Logger.debug("onCreate finish");
    }


    public void setVideo(GameVideo gameVideo, int videoId, boolean autoPlay, boolean resumePlay) {
        this.videoId = videoId;
        this.gameVideo = gameVideo;
        if (this.gameVideo != null) {
            // A new name for this play (videoId and a UUID) is written into the passed video
            // object.
            this.gameVideo.uuid = FileNameUtils.generateFileName(videoId);
            this.playing = autoPlay;
            mSeekBar.setOnSeekBarChangeListener(this);

            // A resumed play takes the position saved on the video object; otherwise playback
            // starts from the beginning.
            if (resumePlay) {
                position = this.gameVideo.mCurrentPlayingPos;
            } else {
                position = 0;
            }
            EventTracker.getInstance().trackVideoPlay(videoId, this.gameVideo.uuid, gameVideo.mVideoUri, autoPlay, resumePlay, progressRatio());
            if (playing) {
                // Without autoplay the proxy path is not set here; resume sets it later.
                prepareProxyVideo();
            }
            setControllerVisible(true);
        }
    }

    private float progressRatio() {
        // Fraction of the video played: position 30000 with duration 120000 gives 0.25. It is zero
        // until the duration is known, which avoids dividing by zero.
        return duration == 0 ? 0 : position / (float) duration;
    }

    private void prepareProxyVideo() {

        VideoProxyServer vpServ = VideoProxyServer.getInstance();
        VideoProxyServer.VideoData data = VideoProxyServer.createVideoData(videoId, gameVideo.mVideoUri, gameVideo.mMime, gameVideo.mSize, gameVideo.uuid);
        // Registering first lets the proxy send cache progress for this video to onCacheProgress
        // once the VideoView reads the proxy URL.
        vpServ.registerCacheListener(this, data);
        Logger.debug("video proxy=" + vpServ.getProxyUrl(gameVideo.mVideoUri));
        mVideoView.setVideoPath(vpServ.getProxyUrl(gameVideo.mVideoUri));

    }

    public void pause() {
        if (playing) {
            // Refreshing first stores the current position, so a later play or resume seeks back
            // to it.
            refreshProgress();
            mVideoView.pause();
            playing = false;
            updatePlayState(false);
        }
    }

    public void play() {
        // A position of 0 or -1 needs no seek, so the player starts from wherever it is.
        if (position > 0) {
            mVideoView.seekTo(position);
        }
        mVideoView.start();
        playing = true;
        updatePlayState(true);
    }

    public void resume() {
        // The path is set again on each call, which reopens the video through the proxy before the
        // seek.
        prepareProxyVideo();
        if (position > 0) {
            mVideoView.seekTo(position);
        }
        if (playing) {
            Logger.debug("video start");
            mVideoView.start();
            updatePlayState(true);
        }
    }

    private void updatePlayState(boolean playing) {
        if (listener != null) {
            listener.onPlaybackChanged(playing);
        }
        // The button is selected while stopped and unselected while playing.
        mPlayBtn.setSelected(!playing);
        updateProgressTimer(playing);
    }

    @OnClick(R.id.play)
    public void onBtnPlay() {
        // The toggle follows the player's own state, not the playing flag.
        if (mVideoView.isPlaying()) {
            pause();
            if (listener != null) {
                listener.onPlayToggled(false);
            }
        } else {
            play();
            if (listener != null) {
                listener.onPlayToggled(true);
            }
        }
    }

    private void initVideoView() {
        Logger.debug("initVideoView");
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.debug("onPrepared");
                if (!soundEnabled) {
                    // mute
                    mp.setVolume(0.f, 0.f);
                }
                // The duration is cached so the seek and progress maths can use it without
                // querying the player.
                duration = mVideoView.getDuration();

                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        Logger.verbose("onBufferingUpdate: " + percent, new Object[0]);
                        bufferPercent = percent;
                    }
                });

            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing both positions makes the next play, or a resumed setVideo, start from
                // the beginning.
                position = -1;
                gameVideo.mCurrentPlayingPos = -1;
                mPlayBtn.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_play, R.color.ColorIconInvert));
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, final int extra) {
                Logger.error("MediaPlayer::onError" + what + ":" + extra);
                // The player is reset first, which clears its error state before the error is
                // reported and retried.
                mp.reset();
                // Every case sends the same report and differs only in its text. A code not listed
                // is sent with a general text that includes the code.
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频连接超时", progressRatio());
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频编码错误", progressRatio());
                        break;
                    case -1099:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频底层错误(ERROR_CORRUPT_NAL)", progressRatio());
                        break;
                    case -2147483648:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频底层错误(视频编码异常)", progressRatio());
                        break;
                    case -1005:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频底层错误(ERROR_CONNECTION_LOST)", progressRatio());
                        break;
                    case -1004:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频io错误", progressRatio());
                        break;
                    case -1011:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频底层错误(ERROR_END_OF_STREAM)", progressRatio());
                        break;
                    case -1010:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频格式不支持", progressRatio());
                        break;
                    case -1003:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频底层错误(ERROR_CANNOT_CONNECT)", progressRatio());
                        break;
                    default:
                        EventTracker.getInstance().trackVideoPlayError(videoId, gameVideo.uuid, gameVideo.mVideoUri, extra, "视频未知错误" + extra + ")", progressRatio());
                }
                VideoProxyServer.getInstance().releaseUrl(gameVideo.mVideoUri);

                // stop, then restart playback shortly after
                subscriptions.add(Observable.timer(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        mVideoView.stopPlayback();
                        // The second 100 ms wait runs after stopPlayback. resume then sets the
                        // proxy path again, seeks to the last saved position and starts the player
                        // if playing is set.
                        subscriptions.add(Observable.timer(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long along) {
                                resume();
                            }
                        }));
                    }
                }));

                // Returning true marks the error as handled, so the VideoView shows no error
                // dialog and the completion callback does not follow.
                return true;
            }
        });
    }

    /**
     * Formats a count of seconds as MM:SS, adding a leading HH: only when there is at least one
     * hour. For example, 3725 gives "01:02:05", 65 gives "01:05", and a negative count gives an
     * empty string.
     */
    private String formatTime(int total) {
        if (total < 0) {
            return "";
        }

        int h = total / 3600;
        int m = total % 3600 / 60;
        int s = total % 3600 % 60;

        String ret = "";

        if (h > 0) {
            ret += (h >= 10 ? (h + "") : ("0" + h)) + ":";
        }

        ret += (m >= 10 ? (m + "") : ("0" + m)) + ":" +
                (s >= 10 ? (s + "") : ("0" + s));

        return ret;
    }

    @OnClick(R.id.controller_toggle)
    void onControllerToggle() {
        setControllerVisible(mViewControllerBar.getVisibility() != View.VISIBLE);
    }

    private void setControllerVisible(boolean visible) {
        // Any pending hide is cancelled first, so each call restarts the three-second countdown.
        if (hideSubscription != null) {
            hideSubscription.unsubscribe();
        }

        if (visible) {
            mViewControllerBar.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onControllerVisibilityChanged(true);
            }
            hideSubscription = Observable.timer(3000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    // The bar field can be cleared by unbind before the timer fires.
                    if (mViewControllerBar != null) {
                        mViewControllerBar.setVisibility(INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onControllerVisibilityChanged(false);
                    }
                }
            });
        } else {
            mViewControllerBar.setVisibility(INVISIBLE);
            if (listener != null) {
                listener.onControllerVisibilityChanged(false);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only a user drag keeps the bar shown. Progress set by refreshProgress does not.
        if (seeking) {
            setControllerVisible(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        setControllerVisible(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        setControllerVisible(true);
        if (mVideoView.isPlaying()) {
            int proposedPos = seekBar.getProgress();
            // The bar runs from 0 to 100, so the target is that percent of the duration: a 200000
            // ms video at progress 40 gives 80000.
            int targetPos = mVideoView.getDuration() * proposedPos / 100;
            int currentPos = mVideoView.getCurrentPosition();

            // A forward seek is made only into buffered data. With 30 percent buffered and the
            // player at 50000, the seek to 80000 is skipped, while a move backwards always goes
            // through.
            if (bufferPercent >= proposedPos || targetPos <= currentPos) {
                mVideoView.seekTo(targetPos);
                mTimePos.setText(formatTime(targetPos / 1000) + " / " + formatTime(duration / 1000));

                if (listener != null) {
                    listener.onSeek(targetPos);
                }
            }
        }
    }

    private void refreshProgress() {
        if (mVideoView.isPlaying()) {
            position = mVideoView.getCurrentPosition();
            // During a drag the bar and label are left to the user.
            if (!seeking) {
                if (duration > 0) {
                    // The seek bar shows whole percents: position 30000 of 120000 sets it to 25.
                    mSeekBar.setProgress(position * 100 / duration);
                }
                mTimePos.setText(formatTime(position / 1000) + " / " + formatTime(duration / 1000));
            }
        }
    }

    private void updateProgressTimer(boolean active) {
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
        }

        if (active) {
            // The first tick comes after 100 ms and then every 100 ms, delivered on the main
            // thread where the views may be touched.
            progressSubscription = Observable.interval(100, 100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long tick) {
                    refreshProgress();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logger.error(throwable.toString());
                }
            });
        } else {
            // Stopping still does one last refresh, so the saved position is current.
            refreshProgress();
        }
    }

    @Override
    public void onCacheProgress(File file, String url, int percentsAvailable) {
        // The proxy's cached percentage of the file is shown as secondary progress.
        mSeekBar.setSecondaryProgress(percentsAvailable);
    }


    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playing) {
            // The timer is cancelled on detach, so it is restarted if the view is attached again
            // while playing.
            updateProgressTimer(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (hideSubscription != null) {
            hideSubscription.unsubscribe();
        }
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
        }
        // clear cancels any pending error retries and leaves the composite usable for later
        // additions.
        subscriptions.clear();
        VideoProxyServer.getInstance().unregisterCacheListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Callbacks to the host: onPlaybackChanged follows every play state change, onPlayToggled
     * follows only button taps, and onSeek gets the target in milliseconds.
     */
    public interface PlaybackListener {
        void onCompleted();

        void onSeek(long position);

        void onPlayToggled(boolean playing);

        void onControllerVisibilityChanged(boolean shown);

        void onPlaybackChanged(boolean playing);
    }
}
