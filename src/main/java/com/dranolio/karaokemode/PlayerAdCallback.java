package com.dranolio.karaokemode;

import android.app.Dialog;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import java.util.Locale;

/**
 * Callback that sets up the player handed to it, restores the saved voice volume and sync delay,
 * and shows a form dialog whose cancel or dismiss leaves the screen.
 */
class PlayerAdCallback implements YouTubePlayer.OnInitializedListener {
    final SingFragment player;

    PlayerAdCallback(SingFragment player) {
        this.player = player;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider form, YouTubePlayer youTubePlayer, boolean youTubeIsAvailable) {

        // The player is stored before branching, so it is set whether or not youTubeIsAvailable is
        // true.
        player.youTubePlayer = youTubePlayer;

        if (!youTubeIsAvailable) {
            // With youTubeIsAvailable false, recording mode is entered only when the video has a
            // path.
            if (player.video.getPath() != null)
                player.isRecording = true;
        }
        else {

            //Go to beginning
            youTubePlayer.seekToMillis(0);

            //Set pending playback state
            player.playbackPending = true;
            player.ignoreStop = true;

            //Determine mode to show
            if(player.hasPendingAudio && null != player.pendingAudioPath) {
                player.playbackState = 1;
                player.showReadyUi();
            }
            else if(player.isRecording) { //Already recording
                player.playbackState = 6;
                player.showReadyUi();
            }
            else {
                player.playbackState = 1;
                player.showRecordingUi();
            }
        }

        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        youTubePlayer.setPlaybackEventListener(player.videoListener);
        youTubePlayer.setPlayerStateChangeListener(player.playerListener);
        if(!youTubeIsAvailable)
            youTubePlayer.cueVideo(player.video.getVideoId());

        // Saved volume and delay are restored only in recording mode.
        if(player.isRecording) {

            //Set last voice volume
            int voiceVolume = player.video.getVoiceVolume();
            // A saved value of -100 falls back to the bar's maximum.
            if (voiceVolume != -100)
                player.voiceVolumeBar.setProgress(voiceVolume);
            else
                player.voiceVolumeBar.setProgress(player.voiceVolumeBar.getMax());
            //Set last sync delay
            int syncDelay = player.video.getSyncDelay();
            // A zero delay takes the centring branch, not the shift calculation.
            if (syncDelay != 0) {

                player.seekOffsetMs = syncDelay;

                //Visually shift sync delay indicator
                int offset = player.syncRange/2;
                // Reverse of DelayChangeListener's formula. Example: syncRange 20, progressMax
                // 100, delay 300 gives 10 + 3 = 13. Integer division truncates, so 350 also gives
                // 13. pendingState is set to match, so the next slider move starts from here.
                int progress = offset + player.seekOffsetMs / player.progressMax;
                player.syncBar.setProgress(progress);

                //Show latest sync delay on player ui
                String delayStr = String.format(Locale.US, "%.1f",
                        player.seekOffsetMs*1.0f/1000);
                TextView delayText = player.rootView.findViewById(R.id.delay);
                delayText.setText(delayStr +
                        "s");
                //Store the slider state matching the offset
                player.pendingState = (int) ((player.seekOffsetMs*1.0f + player.syncRange/2*player.progressMax)/player.progressMax);
            }
            else {
                //Visually center sync delay indicator
                player.syncBar.setProgress(player.syncBar.getMax() / 2);
                //Default to 0s on player ui
                TextView delayText = player.rootView.findViewById(R.id.delay);
                delayText.setText("0s");
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider form, YouTubeInitializationResult admobFormBuilder) {
        //Show error dialog
        if(player.getActivity() == null || admobFormBuilder == null) return;

        // Cancelling and dismissing both go back, so closing the form always leaves the screen.
        // Each callback checks player.getActivity() again because it runs later.
        Dialog adFormDialog = admobFormBuilder
                .getErrorDialog(player.getActivity(),
                        4, dialogInterface -> {
                            //Go back on cancel
                            if(player.getActivity() == null) return;
                            player.getActivity().onBackPressed();
                        });

        //Go back when dismissed
        adFormDialog.setOnDismissListener(dialogInterface -> {
            if(player.getActivity() != null)
                player.getActivity().onBackPressed();
        });
        adFormDialog.show();
    }
}
