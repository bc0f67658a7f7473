/*
 * Binds a play button, two time labels and a seek bar to a WaveformController, keeping the shown
 * position in seconds in step with playback. The position comes from the player's progress
 * listener and from a Handler runnable that polls getPositionSeconds about once a second while
 * updating is true. setAudioPlayer must run before playback works, because togglePlayback and the
 * one-argument seekTo return early without a player; passing null detaches it and stops polling.
 * The slider works in milliseconds, with its max set to duration times 1000, so a drag converts
 * progress back to seconds before seeking.
 */
package com.dranolio.karaokemode;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.dranolio.audio.AudioPlayer;
import com.dranolio.audio.WaveformController;

import java.util.Locale;

public class PlaybackController {
    private final ImageButton playButton;
    private final TextView currentTimeView;
    private final TextView totalTimeView;
    private final SeekBar slider;
    private SingKsFragment fragment;
    private MainActivity activity;
    private WaveformController audioPlayer = null;

    /**
     * Current playback position in seconds, read by the labels, the slider and the restart check
     * in togglePlayback.
     */
    public float position = 0f;
    /**
     * Starts at -1 so the first updateCurrentTime call writes the label for a position of zero or
     * more.
     */
    private int shownSeconds = -1;
    private int sliderProgress = 0;
    /**
     * Last value pushed to the slider; the seek paths set it to -1 so the next updateSlider writes
     * again.
     */
    private int lastSliderProgress = 0;
    private float duration = 0f;
    /**
     * True only while a drag has paused playback that should resume on release.
     */
    public boolean userSeeking = false;

    Handler handler = new Handler();
    Runnable progressRunnable;
    private boolean updating = false;
    private WaveformController.ProgressListener playbackListener = null;

    public PlaybackController(SingKsFragment fragment) {
        this.fragment = fragment;
        this.activity = (MainActivity) fragment.getActivity();

        //Attach player controls
        View rootView = fragment.getView();
        this.playButton = rootView.findViewById( R.id.player_play);
        playButton.setOnClickListener(this::onPlayClick);
        this.currentTimeView = rootView.findViewById(R.id.player_curr_time);
        this.totalTimeView = rootView.findViewById(R.id.player_total_time);
        this.slider = rootView.findViewById(R.id.player_slider);
        ViewCompat.setLayoutDirection(slider, ViewCompat.LAYOUT_DIRECTION_LTR);

        this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // For a 200 s track (max 200000), progress 50000 gives 50000 / 200000 * 200 =
                    // 50 s. The seek passes false so the slider being dragged is not rewritten.
                    position = progress / (slider.getMax() * 1.0f) *
                            duration;
                    seekTo(position, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is paused for the drag, and userSeeking marks it to be resumed in
                // onStopTrackingTouch.
                if (null != audioPlayer && isPlaying()) {
                    togglePlayback();
                    userSeeking = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // If nothing was playing when the drag started, restartPlayback is called instead
                // of resuming.
                if (userSeeking) {
                    togglePlayback();
                    userSeeking = false;
                } else if (null != audioPlayer) audioPlayer.restartPlayback();

            }
        });
    }

    /**
     * Polling is stopped first because the runnable holds its own reference to the old player and
     * must not run again.
     */
    private void detachPlayer() {
        stopUpdates();
        audioPlayer = null;
        playbackListener = null;
    }

    private void stopUpdates() {
        updating = false;
        handler.removeCallbacks(progressRunnable);
    }

    private void updateSlider() {
        // Converts seconds to slider milliseconds, so 12.3456 s gives 12345 after the cast
        // truncates. setProgress is skipped when the value is unchanged.
        sliderProgress = (int) (position * 1000);
        if (sliderProgress != lastSliderProgress) {
            slider.setProgress(sliderProgress);
            lastSliderProgress = sliderProgress;
        }
    }

    private void startUpdates() {
        updating = true;
        // The runnable calls startUpdates again after each tick, which makes a one-second polling
        // loop that ends once updating turns false.
        handler.postDelayed(progressRunnable, 1000);
    }

    public void updateCurrentTime() {
        // Example: 125.4 rounds to 125 seconds, 2 minutes and 5 seconds, shown as "2:05".
        int shown = Math.round(position);
        int mins = shown / 60;
        int secs = shown - mins * 60;

        // The label is rewritten only when the displayed time changes.
        if (shown != shownSeconds) {
            currentTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", mins, secs));
            shownSeconds = shown;
        }
    }

    public void updateTotalTime() {
        // The total is rounded before it is split, so 59.6 s shows as "1:00".
        int mins = Math.round(duration) / 60;
        int secs = Math.round(duration) - mins * 60;
        totalTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", mins, secs));
    }

    public void togglePlayback() {
        if (null == audioPlayer) return;

        // Each toggle replaces the progress listener with one whose onProgress does nothing, so
        // position then comes only from polling. On completion it moves position to the total and
        // resets the slider to 0.
        audioPlayer.setProgressListener(new WaveformController.ProgressListener() {
            @Override
            public void onProgress(float seconds) {

            }

            @Override
            public void onComplete() {
                updating = false;
                position = audioPlayer.getTotalSeconds();
                setPosition(position);
                updatePlayIcon(false);
                slider.setProgress(0);
            }
        });

        //Check if looping is enabled on the current or pending player
        boolean isPendingLoop = false;
        // Looping on either the activity's current or pending player prevents the restart below.
        // For example, with a duration of 180 s, a position of 179.6 s restarts at 0 unless
        // looping is on.
        if(null != activity.player && activity.player.loopEnabled)
            isPendingLoop = activity.player.loopEnabled;
        else if(null != activity.pendingPlayer && activity.pendingPlayer.loopEnabled)
            isPendingLoop = activity.pendingPlayer.loopEnabled;

        //Play from start when at the end of audio
        if (position > duration - 0.5f && !isPendingLoop)
            position = 0;

        // Both branches pass the current position to the player; only the start branch also calls
        // deferSeek and begins polling.
        if (isPlaying()) {
            audioPlayer.togglePlayback(position);
            updatePlayIcon(false);
            stopUpdates();
        } else {
            audioPlayer.togglePlayback(position);
            audioPlayer.deferSeek();
            updatePlayIcon(true);
            startUpdates();
        }
    }

    public void stopWithCallback(AudioPlayer.ReadyCallback streamReady) {
        // The play icon is reset even without a player. If playback has already stopped,
        // streamReady runs at once here; otherwise it is handed to the player.
        updatePlayIcon(false);
        if (null == audioPlayer)
            return;
        if (!isPlaying()) {
            //If already stopped
            if (null != streamReady) streamReady.onReady();
            return;
        }

        audioPlayer.stopWithCallback(streamReady);
    }

    public void setPosition(float pos) {
        position = pos;
        updateCurrentTime();
        updateSlider();
    }

    public void setAudioPlayer(WaveformController audioPlayer) {

        //If player is reset
        if (audioPlayer == null) {
            //Detach the old player from playback controller
            detachPlayer();
            return;
        }

        // The lambda captures the parameter, not the field, so it keeps polling the player passed
        // in this call.
        progressRunnable = () -> {
            if (updating) {
                setPosition(audioPlayer.getPositionSeconds());
                startUpdates(); //Continue with interval
            }
        };

        this.audioPlayer = audioPlayer;
        //Register progress listener
        playbackListener = new WaveformController.ProgressListener() {
            @Override
            public void onProgress(float seconds) {
                Log.i("AudioDebug", "on playing progress = " + seconds);
                setPosition(seconds);
            }

            @Override
            public void onComplete() {
                Log.i("AudioDebug", "onAudioEnded");
                position = PlaybackController.this.audioPlayer.getTotalSeconds();
                setPosition(position);
                updatePlayIcon(false);
            }
        };

        this.audioPlayer.setProgressListener(playbackListener);
        // Duration and slider range come from the new player, and position resets to 0 before the
        // total label is drawn.
        duration = audioPlayer.getTotalSeconds();
        slider.setMax((int) (duration * 1000));
        position = 0;
        slider.setProgress(0);
        updateTotalTime();
    }

    private void updatePlayIcon(boolean isPlaying) {
        if (isPlaying)
            playButton.setImageResource(R.drawable.ic_pause_32dp);
        else
            playButton.setImageResource(R.drawable.ic_play_32dp);
    }

    private void onPlayClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.player_play:
                if(this.audioPlayer != null) {

                    // A button press clears the player's loopEnabled before toggling.
                    this.audioPlayer.loopEnabled = false;
                    togglePlayback();
                }
                break;
        }
    }

    /**
     * Unlike seekTo(float, boolean), this version does nothing without a player, and it forces a
     * slider redraw by resetting lastSliderProgress.
     */
    public void seekTo(float pos) {
        if (null == audioPlayer) return;

        position = pos;
        updateTotalTime();
        updateCurrentTime();
        lastSliderProgress = -1;
        updateSlider();

        audioPlayer.seekToSeconds(pos);
    }

    /**
     * Adopts a new duration and clamps a position past it. For example, a position of 95 s with a
     * duration of 90 s becomes 90 s and slider progress 90000.
     */
    public void setDuration(float totalDuration) {
        duration = totalDuration;
        slider.setMax((int) (totalDuration * 1000));

        if (position > duration) {
            position = duration;
            slider.setProgress((int) (duration * 1000));
        }

        updateTotalTime();
        updateTotalTime();
        updateCurrentTime();
    }

    public boolean isPlaying() {
        return audioPlayer != null && audioPlayer.isPlaying();
    }

    /**
     * Moves the label and, if one is attached, the player. The slider is redrawn only on request,
     * which the drag handler avoids.
     */
    public void seekTo(float pos, boolean updateSlider) {
        position = pos;

        updateCurrentTime();
        if (null != audioPlayer) audioPlayer.seekToSeconds(pos);

        if (updateSlider) {
            lastSliderProgress = -1;
            updateSlider();
        }
    }

    /**
     * The menu is made fully opaque only if the fragment still has a view.
     */
    public void enableControls() {
        playButton.setEnabled(true);
        slider.setEnabled(true);

        View rootView = fragment.getView();
        if (null != rootView)
        //Show options menu
            rootView.findViewById(R.id.player_menu).setAlpha(1);
    }
}
