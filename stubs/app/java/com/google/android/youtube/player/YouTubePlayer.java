// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer: only the members
// the app calls. The player behind it is YouTubePlayerSupportFragment's clock-driven stand-in (no network).
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void cueVideo(String videoId);

    void play();

    void pause();

    void seekToMillis(int milliSeconds);

    int getCurrentTimeMillis();

    void release();

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    /**
     * The real ErrorReason has more values, such as NETWORK_ERROR and EMBEDDING_DISABLED; here
     * only these three exist.
     */
    enum ErrorReason { NOT_PLAYABLE, INTERNAL_ERROR, UNKNOWN }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }
}
