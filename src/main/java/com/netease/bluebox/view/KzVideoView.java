/*
 * Plays a video path into a TextureView that fills the frame, and keeps the frame's height at 16:9
 * of its width. startPlayback needs the TextureView's SurfaceTexture to exist. It creates or
 * resets a single MediaPlayer, wires up its listeners and prepares it asynchronously; the prepared
 * callback starts playback and resizes the TextureView to the video's size. stopPlayback, surface
 * destruction and detaching all stop the player, and detaching also releases it. Progress and
 * failures are reported through the optional PlaybackListener.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import unnamed.Logger;

public class KzVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    TextureView textureView;

    private MediaPlayer mediaPlayer;
    private String videoPath;
    /**
     * A newly available surface starts playback only when playRequested and awaitingSurface are
     * both true and a path is set; every stop clears both flags.
     */
    private boolean playRequested = false;
    private boolean awaitingSurface = false;

    /**
     * Kept across players so a new or reset player gets the same volume.
     */
    private boolean soundEnabled = false;

    private PlaybackListener listener;

    private long startTime = 0;

    public KzVideoView(Context context) {
        this(context, null);
    }

    public KzVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KzVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);

        addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private Runnable layoutTask = new Runnable() {
        @Override
        public void run() {

        }
    };

    private void startPlayback() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // reset returns a reused player to the idle state, which setDataSource requires.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(videoPath);
            // Needs the TextureView's SurfaceTexture, which exists only once the view's surface is
            // available.
            Surface surface = new Surface(textureView.getSurfaceTexture());
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {

                    return false;
                }
            });
            // Runs after the player exists, so the stored sound choice takes effect and the
            // listener is told about it.
            setSoundEnable(soundEnabled);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    float ratio = (float) videoWidth / videoHeight;

                    LayoutParams lp = (LayoutParams) textureView.getLayoutParams();
                    // The TextureView takes the video's pixel size, centered: a 640x360 video is
                    // shown at 640 by 360 in the middle of a 1080 by 607 frame, not stretched to
                    // fill it.
                    lp.width = videoWidth;
                    lp.height = videoHeight;
                    lp.gravity = Gravity.CENTER;
                    textureView.setLayoutParams(lp);

                    KzVideoView.this.post(layoutTask);
                    if (listener != null) {
                        listener.onPrepared();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mediaPlayer != null) {
                        // Because looping is set below, completion does not stop playback; it
                        // stops only if looping is later turned off.
                        if (!mediaPlayer.isLooping()) {
                            stopPlayback();
                        }
                    }
                }
            });
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (listener != null) {
                        listener.onPlaybackError();
                    }
                    // Returning true marks the error as handled, so the completion listener is not
                    // called for it.
                    return true;
                }
            });
            Logger.info("GameVideo", "play: begin " + videoPath);
            startTime = System.currentTimeMillis();
            // Prepares without blocking; playback begins in the prepared listener.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onPlaybackError();
            }
        }
    }

    private void resetPlaybackState() {
        playRequested = false;
        removeCallbacks(layoutTask);
        if (listener != null) {
            listener.onPlaybackStopped();
        }
    }

    public void stopPlayback() {
        // Times only the stop call for the debug log.
        long time = System.currentTimeMillis();
        playRequested = false;
        awaitingSurface = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        Logger.debug("GameVideo", "stopPlay: " + (System.currentTimeMillis() - time));
        resetPlaybackState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mediaPlayer != null) {
            stopPlayback();
            // Released and set to null so a later startPlayback builds a new player instead of
            // touching a released one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is width * 9 / 16, truncated: a width of 1080 pixels gives 607.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() / 16f * 9));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (playRequested && videoPath != null && awaitingSurface) {
            awaitingSurface = false;
            startPlayback();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            stopPlayback();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setSoundEnable(boolean enable) {
        soundEnabled = enable;

        // Without a player the choice is only stored, and the listener is not told until the next
        // startPlayback applies it.
        if (mediaPlayer != null) {
            if (soundEnabled) {
                mediaPlayer.setVolume(1f, 1f);
            } else {
                mediaPlayer.setVolume(0f, 0f);
            }
            if (listener != null) {
                listener.onSoundEnableChanged(soundEnabled);
            }
        }
    }

    public void setStatusListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public interface PlaybackListener {
        void onPrepared();
        void onSoundEnableChanged(boolean enable);
        void onPlaybackError();
        void onPlaybackStopped();
    }
}
