package com.dranolio.karaokemode;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The slider's centre, syncRange/2, means no delay. Each step away from it is progressMax
 * milliseconds.
 */
class DelayChangeListener implements SeekBar.OnSeekBarChangeListener {
    final SingFragment player;

    DelayChangeListener(SingFragment player) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Example: syncRange 20 gives offset 10. With progressMax 100, progress 13 gives
        // seekOffsetMs 300, shown as "0.3s".
        int offset = player.syncRange/2;

        // -1 means no earlier state, so the first move is measured from the centre.
        if(player.pendingState == -1) player.pendingState = offset;

        // This is the step difference since the last callback, converted to milliseconds below.
        int change = progress - player.pendingState;

        change = player.progressMax * change;
        //Seek offset duration
        player.seekOffsetMs = (progress - offset)*player.progressMax;

        // Locale.US keeps the decimal point a dot whatever the device locale.
        String delayStr = String.format(Locale.US, "%.1f", player.seekOffsetMs*1.0f/1000);
        TextView delayText = player.rootView.findViewById(R.id.delay);
        delayText.setText(delayStr +
                "s");

        //Move playback if playing
        if(player.mediaPlayer != null) {
            //Get current position
            int currentPosition = player.mediaPlayer.getCurrentPosition();
            //Move by change
            int newPosition = currentPosition + change;
            //If seek position is not negative(before start of audio)
            if(newPosition >= 0) {
                //Seek to new position
                player.mediaPlayer.seekTo(newPosition);

                //Cancel delayed play process, if running
                player.cancelDelayedPlay();
            }
            else
                //Start delayed play process
                player.startDelayedPlay(Math.abs(newPosition));
        }

        //Keep last state
        player.pendingState = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
