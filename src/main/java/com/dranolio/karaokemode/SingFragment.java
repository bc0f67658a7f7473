/*
 * Runs one YouTube video and a voice take recorded over it, tracking progress through the
 * playbackState values. After startTake, recording begins once the video reports playing.
 * finishRun ends a take or a playback when the stop button is pressed, the video stops or it
 * reaches its end; an ended take is left in pendingAudioPath for showSaveDialog to store. During
 * playback, a MediaPlayer plays the take and is started or delayed from videoListener.onPlaying
 * according to seekOffsetMs, and it pauses with the video. showRecordingUi and showReadyUi switch
 * between the two panels, and showReadyUi also prepares the MediaPlayer on first use.
 */
package com.dranolio.karaokemode;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.io.IOException;

/**
 * The YouTube sing screen: records a voice take over the video, plays it back with the video
 * (shifted by seekOffsetMs), and saves it to the recordings list. A video with a path is a saved
 * clip and opens ready to play.
 */
public class SingFragment extends Fragment {

    static final String DEVELOPER_KEY = "";

    // playbackState: 1 nothing runs (a take or nothing), 2 recording, 3 playing, 4 paused, 6 nothing
    // runs on a saved clip.
    static final int STATE_STOPPED = 1;
    static final int STATE_RECORDING = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSED = 4;
    static final int STATE_CLIP = 6;

    Video video;
    YouTubePlayer youTubePlayer;
    MediaPlayer mediaPlayer;
    View rootView;
    SeekBar voiceVolumeBar;
    SeekBar syncBar;
    /**
     * The sync bar runs from 0 to syncRange and starts at its middle.
     */
    int syncRange = 20;
    int progressMax = 100;
    int pendingState = -1;
    int seekOffsetMs = 0;
    int playbackState;
    boolean isRecording = false;
    boolean playbackPending = false;
    /**
     * When set, the next onStopped is swallowed and the flag cleared, so that one stop does not
     * end the run.
     */
    boolean ignoreStop = false;
    /**
     * A take exists at pendingAudioPath but is not yet saved; onDestroy deletes it while this is
     * true.
     */
    boolean hasPendingAudio = false;
    String pendingAudioPath = null;

    private Recorder recorder;
    private VolumeChangeListener volumeListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts the voice from wherever startDelayedPlay left it, which is position 0.
     */
    private final Runnable delayedPlay = () -> {
        if (mediaPlayer != null) mediaPlayer.start();
    };

    final YouTubePlayer.PlaybackEventListener videoListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
            // playbackPending lets only the first onPlaying after startTake start the recorder, so
            // a resume after buffering does not start it again.
            if (playbackState == STATE_RECORDING && playbackPending) {
                playbackPending = false;
                recorder.start();
            } else if (playbackState == STATE_PLAYING && mediaPlayer != null) {
                // The voice runs seekOffsetMs ahead of the video; a negative shift waits.
                int position = youTubePlayer.getCurrentTimeMillis() + seekOffsetMs;
                if (position >= 0) {
                    mediaPlayer.seekTo(position);
                    mediaPlayer.start();
                } else
                    startDelayedPlay(-position);
            }
        }

        @Override
        public void onPaused() {
            // Also drops any queued delayed start.
            pauseVoice();
        }

        @Override
        public void onStopped() {
            if (ignoreStop) {
                ignoreStop = false;
                return;
            }
            finishRun();
        }

        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
        }
    };

    final YouTubePlayer.PlayerStateChangeListener playerListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded(String videoId) {
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
            // The video's end finishes a take or a playback just like the stop button.
            finishRun();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            Toast.makeText(getContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    };

    public static SingFragment newInstance(Video video) {
        SingFragment fragment = new SingFragment();
        Bundle args = new Bundle();
        // The video travels as its string form and is rebuilt in onCreate, so it survives
        // re-creation of the fragment.
        args.putString("video", video.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = new Video(requireContext(), requireArguments().getString("video"));
        // A video with a path opens as a saved clip; any other opens ready to record.
        playbackState = video.getPath() != null ? STATE_CLIP : STATE_STOPPED;
        recorder = new Recorder(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sing, container, false);
        voiceVolumeBar = rootView.findViewById(R.id.voice_volume);
        syncBar = rootView.findViewById(R.id.sync_delay);
        syncBar.setMax(syncRange);
        syncBar.setProgress(syncRange / 2);
        volumeListener = new VolumeChangeListener(this);
        voiceVolumeBar.setOnSeekBarChangeListener(volumeListener);
        syncBar.setOnSeekBarChangeListener(new DelayChangeListener(this));

        rootView.findViewById(R.id.record).setOnClickListener(v -> requestRecord());
        rootView.findViewById(R.id.record_again).setOnClickListener(v -> requestRecord());
        rootView.findViewById(R.id.stop).setOnClickListener(v -> {
            // The video is paused rather than stopped, and finishRun is called here directly.
            youTubePlayer.pause();
            finishRun();
        });
        rootView.findViewById(R.id.play).setOnClickListener(v -> togglePlay());
        rootView.findViewById(R.id.save).setOnClickListener(v -> showSaveDialog());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved clip or an unsaved take opens the ready panel; anything else opens the recording
        // panel.
        if (hasPendingAudio || video.getPath() != null) showReadyUi();
        else showRecordingUi();
        YouTubePlayerSupportFragment playerFragment = (YouTubePlayerSupportFragment)
                getChildFragmentManager().findFragmentById(R.id.youtube_player);
        playerFragment.initialize(DEVELOPER_KEY, new PlayerAdCallback(this));
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(delayedPlay);
        if (youTubePlayer != null) youTubePlayer.release();
        // A take still running is stopped before the recorder is released.
        if (playbackState == STATE_RECORDING) recorder.stop();
        recorder.release();
        // A take that was never saved is not kept.
        if (hasPendingAudio || playbackState == STATE_RECORDING) recorder.deleteRecording();
        releaseVoice();
        super.onDestroy();
    }

    void showRecordingUi() {
        rootView.findViewById(R.id.ready_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.recording_panel).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.record).setVisibility(playbackState == STATE_RECORDING ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.stop).setVisibility(playbackState == STATE_RECORDING ? View.VISIBLE : View.GONE);
    }

    void showReadyUi() {
        rootView.findViewById(R.id.recording_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.ready_panel).setVisibility(View.VISIBLE);
        // Save is offered only for an unsaved take.
        rootView.findViewById(R.id.save).setVisibility(hasPendingAudio ? View.VISIBLE : View.GONE);
        ((ImageButton) rootView.findViewById(R.id.play)).setImageResource(
                playbackState == STATE_PLAYING ? R.drawable.ic_pause_32dp : R.drawable.ic_play_32dp);
        // The player is created once per source; releaseVoice sets it to null, so after a new take
        // the next call loads the new file.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(hasPendingAudio ? pendingAudioPath : video.getPath());
                mediaPlayer.prepare();
            } catch (IOException | RuntimeException e) {
                // On failure the player is released and set to null, so the next showReadyUi tries
                // again.
                releaseVoice();
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Replays the slider callback so the new player takes the slider's current volume.
            volumeListener.onProgressChanged(voiceVolumeBar, voiceVolumeBar.getProgress(), false);
        }
    }

    /**
     * Starts the voice after ms, from its beginning, while the take plays.
     */
    void startDelayedPlay(int ms) {
        handler.removeCallbacks(delayedPlay);
        // Only applies during playback; removeCallbacks has already dropped any earlier delay.
        if (playbackState != STATE_PLAYING || mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        handler.postDelayed(delayedPlay, ms);
    }

    /**
     * Drops a pending delayed start; while the take plays, the voice goes on at once.
     */
    void cancelDelayedPlay() {
        handler.removeCallbacks(delayedPlay);
        // The voice resumes from wherever it was paused, for example at 0 when a delay was
        // pending.
        if (playbackState == STATE_PLAYING && mediaPlayer != null && !mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    private void requestRecord() {
        MainActivity.permissionRequester.requestPermission(Manifest.permission.RECORD_AUDIO,
                getString(R.string.record_rationale_permission), (name, granted) -> {
                    // Nothing happens when permission is refused or the video player is not ready
                    // yet.
                    if (granted && youTubePlayer != null) startTake();
                });
    }

    private void startTake() {
        // An unsaved earlier take is replaced.
        if (hasPendingAudio) recorder.deleteRecording();
        releaseVoice();
        hasPendingAudio = false;
        pendingAudioPath = null;
        // Named by the video id: a title may hold "/" or be empty, which no file name can.
        recorder.beginRecording(video.getVideoId());
        playbackState = STATE_RECORDING;
        // The recorder starts when the video does (videoListener.onPlaying).
        playbackPending = true;
        showRecordingUi();
        // The video restarts from 0, so the take lines up with the start of the video.
        youTubePlayer.seekToMillis(0);
        youTubePlayer.play();
    }

    private void togglePlay() {
        if (youTubePlayer == null) return;
        if (playbackState == STATE_PLAYING) {
            youTubePlayer.pause();
            pauseVoice();
            playbackState = STATE_PAUSED;
        } else {
            // A resume keeps the video's position; any other start rewinds it to 0, and onPlaying
            // then places the voice.
            if (playbackState != STATE_PAUSED) youTubePlayer.seekToMillis(0);
            playbackState = STATE_PLAYING;
            youTubePlayer.play();
        }
        showReadyUi();
    }

    /**
     * Ends a take (stop button or the video's end) or a playback; does nothing otherwise.
     */
    private void finishRun() {
        if (playbackState == STATE_RECORDING) {
            recorder.stop();
            playbackPending = false;
            pendingAudioPath = recorder.getOutputPath();
            hasPendingAudio = true;
            ((MainActivity) requireActivity()).interstitialAdManager.maybeShowAd(false);
        } else if (playbackState != STATE_PLAYING && playbackState != STATE_PAUSED)
            return;
        pauseVoice();
        // Ending the playback of an unsaved take returns to STATE_STOPPED; ending a saved clip
        // returns to STATE_CLIP.
        playbackState = hasPendingAudio ? STATE_STOPPED : STATE_CLIP;
        showReadyUi();
    }

    private void showSaveDialog() {
        // A new Video object is used, so the shown video stays unchanged until saving succeeds.
        Video take = new Video(requireContext(), video.getVideoId(), video.getTitle());
        take.setPath(pendingAudioPath);
        take.setType(0);
        take.listType = 2;
        SaveDialogFragment saveDialog = new SaveDialogFragment();
        saveDialog.setVideo(take);
        saveDialog.setSaveListener(saved -> {
            VideoStore store = new VideoStore(requireContext());
            if (!store.addRecording(saved)) {
                // On failure the take stays pending, so Save is still offered.
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            // addRecording does not hand back the row id; the volume and delay are stored on it.
            for (Video recording : store.getRecordedAudios())
                if (saved.getPath().equals(recording.getPath())) saved.rowId = recording.rowId;
            saved.setVoiceVolume(voiceVolumeBar.getProgress());
            saved.setSyncDelay(seekOffsetMs);
            video = saved;
            isRecording = true;
            // With hasPendingAudio now false, onDestroy no longer deletes the saved file.
            hasPendingAudio = false;
            pendingAudioPath = null;
            // A run that is playing or paused keeps its state; finishRun later sets STATE_CLIP
            // because no take is pending.
            if (playbackState == STATE_STOPPED) playbackState = STATE_CLIP;
            showReadyUi();
            ((MainActivity) requireActivity()).interstitialAdManager.maybeShowAd(true);
        });
        saveDialog.show(getChildFragmentManager(), "saveDialog");
    }

    private void pauseVoice() {
        handler.removeCallbacks(delayedPlay);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    private void releaseVoice() {
        // Queued starts are dropped first, so none remains for a released player.
        handler.removeCallbacks(delayedPlay);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }
}
