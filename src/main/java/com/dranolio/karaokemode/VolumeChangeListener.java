/*
 * Maps a voice-volume seek bar to the player volume along an exponential curve.
 */
package com.dranolio.karaokemode;

import android.widget.SeekBar;

class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
    final SingFragment player;

    VolumeChangeListener(SingFragment player) {
        this.player = player;
    }

    /**
     * Progress 0 gives 0, 100 gives 1 and 50 about 0.38; the value is dropped while mediaPlayer is
     * null.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //Exponential volume curve
        final double volume = (Math.exp(progress/100f) - 1)/(Math.E - 1);
        if(null != player.mediaPlayer) player.mediaPlayer.setVolume((float) volume, (float) volume);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
