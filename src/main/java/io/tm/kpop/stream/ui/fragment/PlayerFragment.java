/*
 * Hosts a YouTube player inside the layout_player container and forwards its events to a
 * PlayerFragmentListener. initView adds and initializes the YouTube support fragment, and on
 * success attaches the three listener fields to the player. startPlay stores videoId and loads it.
 * Playback callbacks start and stop a Handler loop that reports the position every 100 ms. A
 * NOT_PLAYABLE error starts a probe through checkPlayer. If the probe loads, the stored video is
 * reported as failed; if the probe also fails, the player is released and re-created to load
 * videoId again.
 */
package io.tm.kpop.stream.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseFragment;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.Util;

public class PlayerFragment extends BaseFragment {
    /**
     * May be null; every callback checks it before forwarding, so events are dropped until
     * setListener is called.
     */
    PlayerFragmentListener listener;
    /**
     * Null until initialization succeeds. After release the field still points to the old instance
     * until a re-initialization replaces it.
     */
    YouTubePlayer player;
    YouTubePlayerSupportFragment youtubeFragment;
    /**
     * Created in initView. The playback callbacks post to it without a null check.
     */
    Handler playerHandler = null;
    boolean isFullScreen = false;
    /**
     * Id passed to the last startPlay; an empty string means there is nothing to retry after a
     * NOT_PLAYABLE error.
     */
    String videoId = "";
    /**
     * True only from checkPlayer until the next onLoaded or NOT_PLAYABLE error; it tells those
     * callbacks that the event belongs to the probe video.
     */
    private boolean checkingPlayer = false;
    YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        public void onAdStarted() {
        }

        public void onError(YouTubePlayer.ErrorReason reason) {
            LogUtil.log("Browser YOUTUBE ERROR " + reason.name());
            // Trace: startPlay("a") fails with NOT_PLAYABLE while checkingPlayer is false, so
            // checkPlayer loads the probe. If the probe also fails, this branch releases the
            // player and builds a new one that loads "a" again.
            if (reason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {
                if (PlayerFragment.this.checkingPlayer) {
                    PlayerFragment.this.checkingPlayer = false;
                    PlayerFragment.this.player.release();
                    // Attaches the same listeners as initView, then reloads the stored videoId on
                    // the new instance.
                    PlayerFragment.this.youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                            PlayerFragment.this.player = player;
                            PlayerFragment.this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                            PlayerFragment.this.player.setPlayerStateChangeListener(PlayerFragment.this.playerStateChangeListener);
                            PlayerFragment.this.player.setPlaybackEventListener(PlayerFragment.this.playbackEventListener);
                            PlayerFragment.this.player.setOnFullscreenListener(PlayerFragment.this.onFullscreenListener);
                            PlayerFragment.this.player.loadVideo(PlayerFragment.this.videoId);
                        }

                        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                        }
                    });
                } else if (!TextUtils.isEmpty(PlayerFragment.this.videoId)) {
                    PlayerFragment.this.checkPlayer();
                }
            } else if (reason == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY) {
                // Released without re-initialization; only the exception path in startPlay builds
                // a new player afterwards.
                PlayerFragment.this.player.release();
            }
        }

        // While probing, loadedVideoId is the probe's id rather than the requested video's id.
        public void onLoaded(String loadedVideoId) {
            if (PlayerFragment.this.checkingPlayer) {
                PlayerFragment.this.checkingPlayer = false;
                // Captured before videoId is cleared, so the listener still receives the id that
                // failed.
                String failedVideoId = PlayerFragment.this.videoId;
                if (PlayerFragment.this.player != null) {
                    PlayerFragment.this.player.loadVideo(PlayerFragment.this.videoId);
                    // Clearing videoId means a second NOT_PLAYABLE for this reload fails the
                    // isEmpty check, so at most one probe runs per startPlay.
                    PlayerFragment.this.videoId = "";
                }
                if (PlayerFragment.this.listener != null) {
                    PlayerFragment.this.listener.onVideoLoadFail(failedVideoId);
                    return;
                }
                return;
            }
            // Normal load: reports the id and the starting position with fromSeek false.
            if (PlayerFragment.this.listener != null) {
                PlayerFragment.this.listener.onVideoLoaded(loadedVideoId);
                PlayerFragment.this.listener.setVideoTime(PlayerFragment.this.player.getCurrentTimeMillis(), PlayerFragment.this.player.getDurationMillis(), false);
            }
        }

        public void onLoading() {
        }

        public void onVideoEnded() {
            if (PlayerFragment.this.listener != null) {
                PlayerFragment.this.listener.onVideoEnded();
            }
        }

        public void onVideoStarted() {
        }
    };
    YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener(){

        public void onBuffering(boolean isBuffering) {
        }

        public void onPaused() {
            if (PlayerFragment.this.listener != null) {
                PlayerFragment.this.listener.setVideoControl(false);
            }
            // Stops the polling loop so no position updates arrive while paused.
            PlayerFragment.this.playerHandler.removeCallbacks(PlayerFragment.this.videoTimeUpdater);
        }

        public void onPlaying() {
            if (PlayerFragment.this.listener != null) {
                PlayerFragment.this.listener.setVideoControl(true);
            }
            // Starts the polling loop; after this first post, each run reschedules itself only
            // while the player is playing.
            PlayerFragment.this.playerHandler.postDelayed(PlayerFragment.this.videoTimeUpdater, 100);
        }

        public void onSeekTo(int newPositionMillis) {
            // Restarts polling after a seek; if playback is paused, the first run sees isPlaying
            // false and does not reschedule.
            PlayerFragment.this.playerHandler.postDelayed(PlayerFragment.this.videoTimeUpdater, 100);
        }

        public void onStopped() {
            PlayerFragment.this.playerHandler.removeCallbacks(PlayerFragment.this.videoTimeUpdater);
        }

    };
    YouTubePlayer.OnFullscreenListener onFullscreenListener = new YouTubePlayer.OnFullscreenListener(){

        public void onFullscreen(boolean isFullscreen) {
            // Recorded so isBackPressed can leave fullscreen before allowing normal back handling.
            PlayerFragment.this.isFullScreen = isFullscreen;
            if (PlayerFragment.this.isFullScreen) {
                PlayerFragment.this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            } else {
                PlayerFragment.this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            }
            if (PlayerFragment.this.listener != null) {
                PlayerFragment.this.listener.onFullScreened(isFullscreen);
            }
        }

    };
    /**
     * Self-rescheduling position reporter that runs every 100 ms. It stops when the player is null
     * or not playing, or when no listener is set. Any exception thrown by the player also ends the
     * loop, because the repost is skipped.
     */
    Runnable videoTimeUpdater = new Runnable(){

        public void run() {
            try {
                if (PlayerFragment.this.player != null && PlayerFragment.this.player.isPlaying() && PlayerFragment.this.listener != null) {
                    PlayerFragment.this.listener.setVideoTime(PlayerFragment.this.player.getCurrentTimeMillis(), PlayerFragment.this.player.getDurationMillis(), false);
                    LogUtil.log("CURRENT : " + Util.getTimeString(PlayerFragment.this.player.getCurrentTimeMillis()));
                    PlayerFragment.this.playerHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    /**
     * Replaces the container's content with a new YouTube fragment and requests a player. The
     * listeners are attached only in the asynchronous success callback.
     */
    private void initView() {
        this.youtubeFragment = YouTubePlayerSupportFragment.newInstance();
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.layout_player, this.youtubeFragment);
        trans.commit();
        // Initialization failure is ignored, so player stays null and every public control method
        // returns without effect.
        this.youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                PlayerFragment.this.player = player;
                PlayerFragment.this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                PlayerFragment.this.player.setPlayerStateChangeListener(PlayerFragment.this.playerStateChangeListener);
                PlayerFragment.this.player.setPlaybackEventListener(PlayerFragment.this.playbackEventListener);
                PlayerFragment.this.player.setOnFullscreenListener(PlayerFragment.this.onFullscreenListener);
            }

            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            }
        });
        this.playerHandler = new Handler();
        // Consume clicks on the player area without further action.
        fv(R.id.layout_player).setOnClickListener(v -> {
        });
    }

    // Loads a known video to probe whether the player itself still works.
    private void checkPlayer() {
        // With no player yet the probe is skipped and checkingPlayer stays false.
        if (this.player == null) {
            return;
        }
        this.checkingPlayer = true;
        this.player.loadVideo("XIMLoLxmTDw");
    }

    /**
     * Releases the player before the fragment's own teardown.
     */
    public void onDestroy() {
        if (this.player != null) {
            this.player.release();
        }
        super.onDestroy();
    }

    public int getPlayerHeight() {
        // Returns 0 before the container has been laid out.
        return fv(R.id.layout_player).getHeight();
    }

    /**
     * Returns true when the caller should handle back itself. Returns false when the press was
     * used to leave fullscreen; onFullscreen then updates isFullScreen.
     */
    public boolean isBackPressed() {
        if (this.player == null || !this.isFullScreen) {
            return true;
        }
        this.player.setFullscreen(false);
        return false;
    }

    public void startPlay(String videoId) {
        // Stored even when player is null. In that case nothing is loaded, and this id is later
        // used only by retries.
        this.videoId = videoId;
        if (this.player != null) {
            try {
                if (this.player.isPlaying()) {
                    // Pauses the current video before loading the new one.
                    this.player.pause();
                }
                this.player.loadVideo(videoId);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the current player, for example after release, leads to a new
                // player that loads the stored videoId once ready.
                this.youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                        PlayerFragment.this.player = player;
                        PlayerFragment.this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                        PlayerFragment.this.player.setPlayerStateChangeListener(PlayerFragment.this.playerStateChangeListener);
                        PlayerFragment.this.player.setPlaybackEventListener(PlayerFragment.this.playbackEventListener);
                        PlayerFragment.this.player.setOnFullscreenListener(PlayerFragment.this.onFullscreenListener);
                        PlayerFragment.this.player.loadVideo(PlayerFragment.this.videoId);
                    }

                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                    }
                });
            }
        }
    }

    // A released player throws on every call: play, pause and seek then do nothing until
    // startPlay initializes a new one.
    public void playVideo() {
        try {
            if (this.player != null && !this.player.isPlaying()) {
                this.player.play();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void pauseVideo() {
        try {
            if (this.player != null && this.player.isPlaying()) {
                this.player.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks and, when paused, pushes one position update with fromSeek true, since the polling
     * loop does not run while paused.
     */
    public void onSeekMoved(int millis) {
        if (this.player != null) {
            try {
                this.player.seekToMillis(millis);
                if (!this.player.isPlaying() && this.listener != null) {
                    this.listener.setVideoTime(this.player.getCurrentTimeMillis(), this.player.getDurationMillis(), true);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result reaches the listener through onFullscreenListener, not from this call.
     */
    public void onFullscreenButtonClicked() {
        if (this.player != null) {
            this.player.setFullscreen(true);
        }
    }

    /**
     * Toggles play and pause. An IllegalStateException from a released player is only logged.
     */
    public void onPlayButtonClicked() {
        if (this.player == null) {
            return;
        }
        try {
            if (!this.player.isPlaying()) {
                this.player.play();
            } else {
                this.player.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses and releases without clearing the field, so later controls go through their exception
     * handling, and startPlay re-initializes.
     */
    public void onRelease() {
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.pause();
            }
            this.player.release();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_player;
    }

    /**
     * Replaces any earlier listener; passing null silences all callbacks.
     */
    public void setListener(PlayerFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Receives player events. setVideoControl gets true on playing and false on pause.
     * onVideoLoadFail gets a video id that failed while the probe video loaded.
     */
    public interface PlayerFragmentListener {
        void onClickedPlayerLayout();

        void onFullScreened(boolean isFullScreen);

        void onVideoEnded();

        void onVideoLoadFail(String videoId);

        void onVideoLoaded(String videoId);

        void setVideoControl(boolean isPlaying);

        /**
         * fromSeek is true only when called from onSeekMoved; the polling loop and onLoaded pass
         * false.
         */
        void setVideoTime(long currentMillis, long durationMillis, boolean fromSeek);
    }
}
