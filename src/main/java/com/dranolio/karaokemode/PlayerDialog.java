/*
 * Shows a dialog that plays one MediaTrack, with a play/pause button, a seek bar measured in
 * milliseconds, and current and total time labels. The track and duration must be set before
 * onActivityCreated runs; that method wires the views and then posts the creation and preparation
 * of a MediaPlayer, so playback starts automatically. While playing, progressUpdater re-posts
 * itself to keep the seek bar and time label moving. Dragging the bar pauses playback, then seeks
 * and resumes it. Dismissal stops and releases the player and notifies the listener.
 */
package com.dranolio.karaokemode;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

public class PlayerDialog extends AppCompatDialogFragment {

    /**
     * Records whether playback was running when a seek drag began, so onStopTrackingTouch resumes
     * only in that case.
     */
    private boolean wasPlaying = false;
    /**
     * Last whole second written to currentTimeView; it starts at 0, so an update at 0 seconds does
     * not rewrite the label.
     */
    private int lastSecond;
    /**
     * Seconds, supplied through setDuration rather than read from the player; it sets the seek
     * bar's max and the total-time label.
     */
    private float duration = 0;
    private View root;
    private MainActivity activity;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private PlayerListener listener = null;
    private MediaPlayer mediaPlayer = null;
    private MediaTrack track;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        root = getView();
        activity = (MainActivity) getActivity();

        // With no track set, none of the setup below runs; dismiss is posted to run later instead.
        if (track == null) {
            root.post(this::dismiss);
            return;
        }
        View.OnClickListener playPauseListener = (View v) -> {
            if (v.getId() == R.id.player_play_pause) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        };

        currentTimeView = root.findViewById(R.id.player_curr_time);
        root.findViewById(R.id.player_play_pause).setOnClickListener(playPauseListener);
        seekBar = root.findViewById(R.id.player_slider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds; only user drags refresh the label here, because
                // player-driven moves already go through progressUpdater.
                if (fromUser) updateCurrentTime((float) progress / 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) wasPlaying = mediaPlayer.isPlaying();
                // After the pause, isPlaying is false, so progressUpdater stops rescheduling
                // itself and cannot move the bar under the user's finger.
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    int progress = seekBar.getProgress();
                    // Seek bar units are milliseconds, which is what seekTo expects.
                    mediaPlayer.seekTo(progress);
                }
                if (wasPlaying) startPlayback();
            }
        });
        TextView titleView = root.findViewById(R.id.player_title);
        titleView.setText(track.title);
        // Uses whatever setDuration stored; left at 0, the bar's max is 0 and the label reads
        // "0:00".
        showTotalTime(duration);

        // Runs after onActivityCreated returns; prepare() is the synchronous variant, so it blocks
        // the main thread until the source is ready.
        root.post(() -> {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(activity, track.getUri());
                mediaPlayer.prepare();
                // On completion, rewinds to the start and resets the UI to the paused state
                // instead of leaving it at the end.
                mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                    updateCurrentTime(0);
                    updateSeekBar(0);
                    updatePlayButton(false);
                });
                mediaPlayer.setOnErrorListener((MediaPlayer mp, int what, int extra) -> {
                    StorageUtils.showToastFromResource(activity, R.string.something_went_wrong, false);
                    // Returning false tells MediaPlayer the error was not handled, so the
                    // completion listener is also invoked and the UI resets.
                    return false;
                });
                startPlayback();
            } catch (Exception e) {
                // A setup failure closes the dialog; a registered listener is told of it.
                dismiss();
                if (this.listener != null) {
                    this.listener.onError();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_custom_player, container, false);
    }

    /**
     * Formats seconds as m:ss and only touches the TextView when the shown time changes, e.g.
     * 125.4 s gives "2:05".
     */
    private void updateCurrentTime(final float seconds) {
        // Rounds to the nearest second, so 59.6 s becomes 60 and shows "1:00"; the label can run
        // up to half a second ahead.
        int shown = Math.round(seconds);
        int min = shown / 60;
        int sec = shown - min * 60;
        if (shown != lastSecond) {
            currentTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", min, sec));
            lastSecond = shown;
        }
    }

    private void updateSeekBar(float seconds) {
        // Converts seconds to milliseconds by truncation, and skips setProgress when the value is
        // unchanged.
        int progress = (int) (seconds * 1000);
        if (seekBar.getProgress() != progress) seekBar.setProgress(progress);
    }

    /**
     * Reads the player position on the main thread and mirrors it into the bar and the label.
     */
    private final Runnable progressUpdater = () -> {
        if (mediaPlayer != null) {
            float seconds = mediaPlayer.getCurrentPosition() / 1000.0f;
            updateSeekBar(seconds);
            updateCurrentTime(seconds);
            // The loop ends once playback pauses or completes; startPlayback restarts it.
            if (mediaPlayer.isPlaying()) scheduleProgressUpdate();
        }
    };

    private void scheduleProgressUpdate() {
        // Re-posts every 10 ms through the root view's message queue.
        root.postDelayed(progressUpdater, 10);
    }

    private void startPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            updatePlayButton(true);
            scheduleProgressUpdate();
        }
    }

    private void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            updatePlayButton(false);
        }
    }

    private void showTotalTime(float seconds) {
        // For example, 185.7 s rounds to 186 and shows "3:06", while the bar's max is truncated to
        // 185700 ms.
        int min = Math.round(seconds) / 60;
        int sec = Math.round(seconds) - min * 60;
        seekBar.setMax((int) (seconds * 1000));
        ((TextView) root.findViewById(R.id.player_tot_time)).setText(String.format(Locale.ENGLISH, "%d:%02d", min, sec));
    }

    private void updatePlayButton(boolean playing) {
        ImageButton playPauseButton = root.findViewById(R.id.player_play_pause);
        if (playing) {
            playPauseButton.setImageResource(R.drawable.ic_pause_24dp);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play_24dp);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Setting the field to null makes any pending progressUpdater run, or play/pause click, do
        // nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Runs on every dismissal, including one triggered by a setup failure, so a listener can
        // receive both onError and onDismiss.
        if (this.listener != null) this.listener.onDismiss();
    }

    /**
     * Without a track, onActivityCreated skips setup and posts a dismiss.
     */
    public void setTrack(MediaTrack track) {
        this.track = track;
    }

    public interface PlayerListener {
        void onDismiss();
        void onError();
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * In seconds; read once, when onActivityCreated calls showTotalTime.
     */
    public void setDuration(float seconds) {
        this.duration = seconds;
    }
}
