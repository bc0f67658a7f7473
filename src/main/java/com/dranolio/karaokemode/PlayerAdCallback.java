package com.dranolio.karaokemode;

import android.app.Dialog;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import java.util.Locale;

/**
 * Callback that sets up the player handed to it, restores the saved voice volume and sync delay,
 * and shows an error dialog whose cancel or dismiss leaves the screen.
 */
class PlayerAdCallback implements YouTubePlayer.OnInitializedListener {
    final SingFragment fragment;

    PlayerAdCallback(SingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {

        // The player is stored before branching, so it is set whether or not wasRestored is
        // true.
        fragment.youTubePlayer = youTubePlayer;

        if (!wasRestored) {
            // With wasRestored false, recording mode is entered only when the video has a
            // path.
            if (fragment.video.getPath() != null)
                fragment.isRecording = true;
        }
        else {

            //Go to beginning
            youTubePlayer.seekToMillis(0);

            //Set pending playback state
            fragment.playbackPending = true;
            fragment.ignoreStop = true;

            //Determine mode to show
            if(fragment.hasPendingAudio && null != fragment.pendingAudioPath) {
                fragment.playbackState = SingFragment.STATE_STOPPED;
                fragment.showReadyUi();
            }
            else if(fragment.isRecording) { //Already recording
                fragment.playbackState = SingFragment.STATE_CLIP;
                fragment.showReadyUi();
            }
            else {
                fragment.playbackState = SingFragment.STATE_STOPPED;
                fragment.showRecordingUi();
            }
        }

        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        youTubePlayer.setPlaybackEventListener(fragment.videoListener);
        youTubePlayer.setPlayerStateChangeListener(fragment.playerListener);
        if(!wasRestored)
            youTubePlayer.cueVideo(fragment.video.getVideoId());

        // Saved volume and delay are restored only in recording mode.
        if(fragment.isRecording) {

            //Set last voice volume
            int voiceVolume = fragment.video.getVoiceVolume();
            // A saved value of -100 falls back to the bar's maximum.
            if (voiceVolume != -100)
                fragment.voiceVolumeBar.setProgress(voiceVolume);
            else
                fragment.voiceVolumeBar.setProgress(fragment.voiceVolumeBar.getMax());
            //Set last sync delay
            int syncDelay = fragment.video.getSyncDelay();
            // A zero delay takes the centring branch, not the shift calculation.
            if (syncDelay != 0) {

                fragment.seekOffsetMs = syncDelay;

                //Visually shift sync delay indicator
                int offset = fragment.syncRange/2;
                // Reverse of DelayChangeListener's formula. Example: syncRange 20, progressMax
                // 100, delay 300 gives 10 + 3 = 13. Integer division truncates, so 350 also gives
                // 13. pendingState is set to match, so the next slider move starts from here.
                int progress = offset + fragment.seekOffsetMs / fragment.progressMax;
                fragment.syncBar.setProgress(progress);

                //Show latest sync delay on player ui
                String delayStr = String.format(Locale.US, "%.1f",
                        fragment.seekOffsetMs*1.0f/1000);
                TextView delayText = fragment.rootView.findViewById(R.id.delay);
                delayText.setText(delayStr +
                        "s");
                //Store the slider state matching the offset
                fragment.pendingState = (int) ((fragment.seekOffsetMs*1.0f + fragment.syncRange/2*fragment.progressMax)/fragment.progressMax);
            }
            else {
                //Visually center sync delay indicator
                fragment.syncBar.setProgress(fragment.syncBar.getMax() / 2);
                //Default to 0s on player ui
                TextView delayText = fragment.rootView.findViewById(R.id.delay);
                delayText.setText("0s");
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        //Show error dialog
        if(fragment.getActivity() == null || result == null) return;

        // Cancelling and dismissing both go back, so closing the dialog always leaves the screen.
        // Each callback checks fragment.getActivity() again because it runs later.
        Dialog errorDialog = result
                .getErrorDialog(fragment.getActivity(),
                        4, dialogInterface -> {
                            //Go back on cancel
                            if(fragment.getActivity() == null) return;
                            fragment.getActivity().onBackPressed();
                        });

        //Go back when dismissed
        errorDialog.setOnDismissListener(dialogInterface -> {
            if(fragment.getActivity() != null)
                fragment.getActivity().onBackPressed();
        });
        errorDialog.show();
    }
}
