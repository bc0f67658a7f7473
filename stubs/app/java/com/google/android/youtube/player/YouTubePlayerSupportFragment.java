// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerSupportFragment
// (here an androidx Fragment). No network: a cued video "plays" on a clock (main-looper Handler) for
// videoDurationMillis, reporting position, pause, seek and end to the listeners. Initialization always reports
// wasRestored = false. Knobs for tests: videoDurationMillis, initializationResult (anything but SUCCESS makes
// initialize report onInitializationFailure with it).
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

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    /** Duration of every cued video (the real one can't be fetched here). */
    public static int videoDurationMillis = 240_000;
    /** Result initialize reports; SUCCESS gives a player. */
    public static YouTubeInitializationResult initializationResult = YouTubeInitializationResult.SUCCESS;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ClockPlayer player;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The real fragment shows the player's own view with video and controls; this one only
        // ever shows a black, empty frame.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        handler.post(() -> {
            if (initializationResult != YouTubeInitializationResult.SUCCESS) {
                listener.onInitializationFailure(this, initializationResult);
                return;
            }
            if (player == null) player = new ClockPlayer();
            listener.onInitializationSuccess(this, player, false);
        });
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }

    private final class ClockPlayer implements YouTubePlayer {
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;
        private String videoId;
        private int duration;
        private int position;
        private long playStart;
        private boolean playing;
        private boolean started;
        private boolean released;
        private final Runnable end = () -> {
            position = duration;
            playing = false;
            if (playbackListener != null) playbackListener.onStopped();
            if (stateListener != null) stateListener.onVideoEnded();
        };

        private void post(Runnable r) {
            handler.post(() -> {
                if (!released) r.run();
            });
        }

        @Override
        public void cueVideo(String id) {
            handler.removeCallbacks(end);
            videoId = id;
            duration = videoDurationMillis;
            position = 0;
            playing = false;
            started = false;
            post(() -> {
                if (stateListener == null) return;
                stateListener.onLoading();
                if (id == null || id.isEmpty()) stateListener.onError(ErrorReason.NOT_PLAYABLE);
                else stateListener.onLoaded(id);
            });
        }

        @Override
        public void play() {
            if (released || playing || videoId == null || videoId.isEmpty()) return;
            if (position >= duration) position = 0;
            playing = true;
            playStart = SystemClock.uptimeMillis();
            handler.postDelayed(end, duration - position);
            boolean first = !started;
            started = true;
            post(() -> {
                if (playbackListener != null) playbackListener.onPlaying();
                if (first && stateListener != null) stateListener.onVideoStarted();
            });
        }

        @Override
        public void pause() {
            if (!playing) return;
            position = getCurrentTimeMillis();
            playing = false;
            handler.removeCallbacks(end);
            post(() -> {
                if (playbackListener != null) playbackListener.onPaused();
            });
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            position = Math.max(0, Math.min(milliSeconds, duration));
            if (playing) {
                playStart = SystemClock.uptimeMillis();
                handler.removeCallbacks(end);
                handler.postDelayed(end, duration - position);
            }
            int newPosition = position;
            post(() -> {
                if (playbackListener != null) playbackListener.onSeekTo(newPosition);
            });
        }

        @Override
        public int getCurrentTimeMillis() {
            if (!playing) return position;
            return (int) Math.min(duration, position + SystemClock.uptimeMillis() - playStart);
        }

        /**
         * The real player forbids any further use after release. Here later calls are still
         * accepted: play returns at once, the posted callbacks are dropped by post, and cueVideo,
         * seekToMillis and pause still change the fields.
         */
        @Override
        public void release() {
            released = true;
            playing = false;
            handler.removeCallbacks(end);
        }

        /**
         * The style is ignored, so the controls never change. The real player switches its
         * controls with it; CHROMELESS, for one, hides them.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
