// Stand-in for the YouTube Android Player API (not served by Maven Central): an androidx Fragment
// showing a plain black view, whose initialize() hands over a player that simulates playback on
// the main looper's clock (SystemClock.uptimeMillis). A video lasts 60-240 s, computed from its
// id; an id that is not 11 characters of letters, digits, '-' or '_' is NOT_PLAYABLE. Callbacks
// are posted to the main thread, as the real player delivers them.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Gives the app a player that plays nothing: initialize always succeeds on the main thread and
 * ignores the developer key, where the real API can report a failure such as a missing YouTube
 * service app. The player only tracks position and duration on the main looper's uptime clock and
 * posts the matching callbacks.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private SimulatedPlayer player;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** Releases any earlier player and hands a new one to the listener on the main thread. */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (player != null) player.release();
        final SimulatedPlayer p = player = new SimulatedPlayer();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!p.released) listener.onInitializationSuccess(this, p, false);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }

    private static final class SimulatedPlayer implements YouTubePlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private OnFullscreenListener fullscreenListener;
        private boolean released, playing, started, fullscreen;
        private String videoId; // the loaded video; null while none is loaded
        private int duration, position; // position as of 'since' while playing
        private long since;
        private int loads; // bumped by every load and by release, so a stale load stops

        private final Runnable end = () -> {
            position = duration;
            playing = false;
            if (playbackListener != null) playbackListener.onStopped();
            if (stateListener != null) stateListener.onVideoEnded();
        };

        private void check() {
            if (released) throw new IllegalStateException("This YouTubePlayer has been released");
        }

        @Override
        public void release() {
            released = true;
            playing = false;
            loads++;
            handler.removeCallbacksAndMessages(null);
        }

        /** Reports loading and loaded, then starts playing unless something else took over. */
        @Override
        public void loadVideo(final String id) {
            check();
            handler.removeCallbacks(end);
            playing = false;
            started = false;
            videoId = null;
            duration = position = 0;
            final int load = ++loads;
            handler.post(() -> {
                if (load != loads) return;
                if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) {
                    if (stateListener != null) stateListener.onError(ErrorReason.NOT_PLAYABLE);
                    return;
                }
                if (stateListener != null) stateListener.onLoading();
                if (load != loads) return;
                videoId = id;
                duration = 60_000 + Math.floorMod(id.hashCode(), 180_001);
                if (stateListener != null) stateListener.onLoaded(id);
                if (load == loads && !playing) play();
            });
        }

        @Override
        public void play() {
            check();
            if (videoId == null || playing) return;
            if (position >= duration) position = 0;
            playing = true;
            since = SystemClock.uptimeMillis();
            handler.postDelayed(end, duration - position);
            final boolean first = !started;
            started = true;
            handler.post(() -> {
                if (first && stateListener != null) stateListener.onVideoStarted();
                if (playbackListener != null) playbackListener.onPlaying();
            });
        }

        @Override
        public void pause() {
            check();
            if (!playing) return;
            position = getCurrentTimeMillis();
            playing = false;
            handler.removeCallbacks(end);
            handler.post(() -> {
                if (playbackListener != null) playbackListener.onPaused();
            });
        }

        @Override
        public boolean isPlaying() {
            check();
            return playing;
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            check();
            if (videoId == null) return;
            position = Math.max(0, Math.min(duration, milliSeconds));
            since = SystemClock.uptimeMillis();
            if (playing) {
                handler.removeCallbacks(end);
                handler.postDelayed(end, duration - position);
            }
            final int to = position;
            handler.post(() -> {
                if (playbackListener != null) playbackListener.onSeekTo(to);
            });
        }

        @Override
        public int getCurrentTimeMillis() {
            check();
            return playing ? (int) Math.min(duration, position + SystemClock.uptimeMillis() - since) : position;
        }

        @Override
        public int getDurationMillis() {
            check();
            return duration;
        }

        @Override
        public void setFullscreen(final boolean fullscreen) {
            check();
            if (this.fullscreen == fullscreen) return;
            this.fullscreen = fullscreen;
            handler.post(() -> {
                if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
            });
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            check();
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            check();
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            check();
            playbackListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            check();
            fullscreenListener = listener;
        }
    }
}
