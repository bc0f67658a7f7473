/*
 * Runs a karaoke screen where the user loads a music track and a voice track, lines them up in
 * time and balances them before handing off a name and mime type for saving. Each track gets its
 * own WaveformController drawn into a SoundTrackLayout. Both paths are registered with
 * JNI.setAudioSources, and each is released again through JNI.releaseAudioSource before its path
 * is reset to empty. Load callbacks set musicReady and voiceReady and switch the visible layout
 * groups. Once both tracks are present, the player menu appears and sync and volume are reset. The
 * delay and balance rulers feed applySyncDelay and applyVolume, which push trims, filters and
 * gains to JNI; during playback they wait for playbackController.stopWithCallback and then restart
 * it.
 */
package com.dranolio.karaokemode;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dranolio.audio.WaveformController;
import com.dranolio.myviews.SoundTrackLayout;

import app.dialog.InfoDialog;
import app.dialog.RecordDialog;
import app.dialog.VideoNameDialog;

import java.util.Locale;

public class SingKsFragment extends  Fragment  {
    /**
     * Ruler for the voice-to-music delay in seconds; its range is set the first time the sync
     * panel opens.
     */
    private RulerDecimal  delayRuler;
    /**
     * Ruler for the balance level; its range is set the first time the volume panel opens.
     */
    private RulerDecimal  volumeRuler;
    private View rootView;
    Button        balanceButton;
    /**
     * Set by showRecordDialog; rewindMusic and onPause use it to stop an ongoing recording.
     */
    RecordDialog recordFragment;
    /**
     * Taken from the hosting context in onAttach; receives the chosen name and mime type from the
     * video name dialog.
     */
    SingKsListener listener;

    /**
     * Delay in milliseconds, computed as ruler seconds times 1000; a negative value shifts the
     * music and a positive value shifts the voice.
     */
    private int syncDelay;
    /**
     * Delay last applied to the players; a deferred run compares it with syncDelay to see whether
     * another ruler move arrived meanwhile.
     */
    private int lastSyncDelay;
    private SongPickerFragment audioDialog = null;
    /**
     * Holds only the latest isVoicePlaying result taken by applySyncDelay or applyVolume.
     */
    private boolean playing = false;
    /**
     * True while a delay change is waiting inside stopWithCallback; further ruler moves then only
     * store syncDelay.
     */
    private boolean syncing = false;
    /**
     * Volume counterpart of syncing: true while a balance change waits for stopWithCallback.
     */
    private boolean volumeSyncing = false;
    /**
     * Balance value last sent to JNI; it is compared with volumeLevel after a deferred update.
     */
    private int lastVolume = 0;
    /**
     * Static, so the value is shared by every instance. It holds the latest balance request in
     * -5..5 and is shown on the balance button.
     */
    public static int volumeLevel = 0;
    /**
     * Where the voice came from, which picks the icon in showVoiceAddedState: 0 for a fresh
     * recording, 1 for one chosen in VoiceSelectDialog, and 2 for a device file, URI copy or
     * search query.
     */
    private int sourceType = 0;
    public androidx.appcompat.app.AppCompatDialogFragment videoNameDialog = null;
    public ProgressAlertDialog progressDialog = null;
    /**
     * Created by loadVoiceTrack with mode 0; null until a voice has been loaded.
     */
    public WaveformController voicePlayer = null;
    /**
     * Created by loadMusicTrack with mode 1; null until music has been loaded.
     */
    public WaveformController musicPlayer = null;
    public PlaybackController          playbackController = null;
    /**
     * Set only after the waveform finishes loading, not when the path is set. It is cleared in
     * onCreateView and by the delete handlers.
     */
    private boolean musicReady = false;
    private boolean voiceReady = false;
    /**
     * Tells the shared picker callbacks which track they fill: 0 for voice, anything else for
     * music.
     */
    private int pickTarget = 0;
    public SoundTrackLayout voiceTrack = null;
    public SoundTrackLayout musicTrack = null;
    /**
     * Zoom level passed to both controllers when they are created.
     */
    public int trackIndex = 0;
    /**
     * An empty string means no voice source is registered. Every release goes through
     * JNI.releaseAudioSource and then resets this to empty.
     */
    private String voicePath = "";
    private String musicPath = "";
    /**
     * Becomes true when the delay ruler's range is first scheduled, so the setup runs once per
     * view.
     */
    private boolean delayRulerReady = false;
    private boolean volumeRulerReady = false;
    /**
     * Set just before the code moves a ruler itself. The ruler listener then drops its next
     * callback and clears the flag, so the reset does not count as a user change.
     */
    private boolean skipDelayCallback = false;
    private boolean skipVolumeCallback = false;
    /**
     * Handles events from the voice waveform: a touch pauses playback, and a finished load wires
     * the voice into the player controls.
     */
    private final WaveformController.PlaybackListener voiceListener = new WaveformController.PlaybackListener() {
        @Override
        public void onTouchDown(int mode) {
            // Touching the voice waveform stops playback, so scrolling or editing does not fight
            // the running position.
            pausePlayback();
        }

        @Override
        public void onWaveformLoaded() {
            voiceReady = true;
            // The balance resets only when both tracks are loaded, which puts both channels back
            // to the neutral mix.
            if (musicReady) {
                resetVolume();

            }
            showVoiceAddedState();
            // Voice becomes the controller's audio player, so playback position and duration
            // follow the voice track.
            playbackController.enableControls();
            playbackController.setAudioPlayer(voicePlayer);
            // If music is already loaded, its scroll is reset and it seeks to the voice's
            // position, keeping both waveforms at the same point in time.
            if (musicPlayer != null) {
                musicPlayer.setScrollOffset(0);
                musicPlayer.setScrollOffsetY(0);
                musicPlayer.updateViewWidth();
                musicPlayer.seekBy(voicePlayer.getPlaybackPos());

            }

        }

        // Error, envelope, selection, position, scroll and segment events from the voice waveform
        // cause no action here.
        @Override
        public void onLoadError() {

        }

        @Override
        public void onEnvelopeTouchStart() {

        }

        @Override
        public void onEnvelopeTouchEnd() {

        }

        @Override
        public void onSelectionEndReached() {

        }

        @Override
        public void onPositionSelected(float position) {

        }

        @Override
        public void onScrolled(int offset) {

        }

        @Override
        public void onSegmentsRefreshed() {

        }
    };
    /**
     * Handles the music waveform's load-finished event; all other music callbacks are left empty.
     */
    private final WaveformController.PlaybackListener musicListener = new WaveformController.PlaybackListener() {
        @Override
        public void onWaveformLoaded() {
            // The whole body runs through runOnUiThread, so every view change here happens on the
            // UI thread whatever thread raised the callback.
            requireActivity().runOnUiThread(() -> {
                musicReady = true;

                if (voiceReady) {
                    resetVolume();
                }
                // Order matters: showKaraokeAddedState hides lay2 when no voice is ready, and
                // showRecordVoiceState then shows lay2 again with the recording and picking
                // buttons.
                showKaraokeAddedState();

                if (!voiceReady) {
                    showRecordVoiceState();

                }
                playbackController.enableControls();
                // When a voice is already loaded, its scroll is reset and redrawn and the
                // controller seeks to 0. This re-aligns both tracks to the start after the new
                // music arrives.
                if (voicePlayer != null) {
                    voicePlayer.setScrollOffset(0);
                    voicePlayer.drawWaveformPaths();
                    playbackController.seekTo(0f);
                    musicPlayer.updateViewWidth();
                    musicPlayer.waveformView.invalidate();

                }
                // The music track view is shown only once its waveform has loaded.
                musicTrack.setVisibility(View.VISIBLE);


            });
        }

        @Override
        public void onLoadError() {

        }

        @Override
        public void onEnvelopeTouchStart() {

        }

        @Override
        public void onEnvelopeTouchEnd() {

        }

        @Override
        public void onSelectionEndReached() {

        }

        @Override
        public void onTouchDown(int mode) {

        }

        @Override
        public void onSegmentsRefreshed() {

        }

        @Override
        public void onPositionSelected(float position) {

        }

        @Override
        public void onScrolled(int offset) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again on the same fragment instance, so readiness flags and ruler
        // setup are reset here while the fields themselves survive.
        rootView = inflater.inflate(R.layout.fragment_sing_ks, container, false);
        musicReady = false;
        voiceReady = false;
        delayRulerReady = false;
        volumeRulerReady = false;
        syncing = false;
        ImageView recordVoice = rootView.findViewById(R.id.record_voice);
        ImageView addKaraoke = rootView.findViewById(R.id.add_karaoke);
        ImageView addDeviceVoice = rootView.findViewById(R.id.add_device_voice);
        ImageView addRecordingVoice = rootView.findViewById(R.id.add_recording_voice);
        ImageButton qmSave = rootView.findViewById(R.id.qm_save);
        ImageView deleteMusic = rootView.findViewById(R.id.delete_music);
        ImageView deleteVoice = rootView.findViewById(R.id.delete_voice);
        Button syncButton = rootView.findViewById(R.id.sync);
        balanceButton = rootView.findViewById(R.id.balance);
        // The sync button toggles: if the settings host lay_4 is visible and already shows the
        // sync panel, it hides; any other case opens the sync panel.
        syncButton.setOnClickListener((View v) -> {
            if (rootView.findViewById(R.id.lay_4).getVisibility() == View.VISIBLE) {
                if (rootView.findViewById(R.id.lay_sync).getVisibility() == View.VISIBLE) {
                    hideSettingsPanel();
                }
                else {
                    showSyncPanel();
                }

            }
            else {
                showSyncPanel();
            }
        });
        // Works like the sync toggle, but tests the balance ruler's container seek_bar_container.
        balanceButton.setOnClickListener((View v) -> {
            if (rootView.findViewById(R.id.lay_4).getVisibility() == View.VISIBLE) {
                if (rootView.findViewById(R.id.seek_bar_container).getVisibility() == View.VISIBLE) {
                    hideSettingsPanel();
                }
                else {
                    showVolumePanel();
                }

            }
            else {
                showVolumePanel();
            }
        });
        // Deletion happens only after the confirm dialog. The music waveform is cleared at once
        // and its source is released as the comment below describes.
        deleteMusic.setOnClickListener((View v) -> {
            DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog();
            deleteConfirmDialog.setConfirmListener(() -> {
                musicTrack.envelope.setVisibility(View.GONE);
                musicTrack.waveform.clear();
                musicTrack.waveform.refresh();
                musicTrack.waveform.invalidate();
                // While playing, the native source is released and the path cleared only inside
                // the stopWithCallback callback. Otherwise it is released at once, and an empty
                // path is skipped.
                if (playbackController != null && playbackController.isPlaying()) {
                    playbackController.stopWithCallback(() -> {
                        JNI.releaseAudioSource(musicPath);
                        musicPath = "";
                    });

                }
                else if (musicPath.length() > 0) {
                    JNI.releaseAudioSource(musicPath);
                    musicPath = "";
                }
                // Choose the layout by what remains: with no voice the screen returns to empty;
                // otherwise only the music slot resets and the player panels hide.
                if (!voiceReady) {
                    showEmptyState();

                }
                else {
                    showEmptyMusicState();
                    hidePlayerPanels();

                }
                musicReady = false;
            });
            deleteConfirmDialog.show(requireActivity().getSupportFragmentManager(), "confirmationDialogFragment");
        });

        // Mirrors music deletion for the voice track: the waveform clears at once and the source
        // is released now or inside the stop callback.
        deleteVoice.setOnClickListener((View v) -> {
            DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog();
            deleteConfirmDialog.setConfirmListener(() -> {
                voiceTrack.envelope.setVisibility(View.GONE);
                voiceTrack.waveform.clear();
                voiceTrack.waveform.refresh();
                voiceTrack.waveform.invalidate();
                if (playbackController != null && playbackController.isPlaying()) {
                    playbackController.stopWithCallback(() -> {
                        JNI.releaseAudioSource(voicePath);
                        voicePath = "";
                    });
                }
                else if (voicePath.length() > 0) {
                    JNI.releaseAudioSource(voicePath);
                    voicePath = "";
                }
                // voiceReady is cleared before choosing the layout, so the fallback states below
                // see the voice as gone.
                voiceReady = false;
                if (!musicReady) {
                    showEmptyState();
                }
                else {
                    showRecordVoiceState();
                    hidePlayerPanels();
                }
                voiceTrack.waveform.clear();
            });
            deleteConfirmDialog.show(requireActivity().getSupportFragmentManager(), "confirmationDialogFragment");
        });
        // Recording needs storage access first, and a missing storage permission only shows a
        // toast. The record-audio permission is then requested if needed; when it is denied and
        // the system would not show a rationale again, a toast explains why.
        recordVoice.setOnClickListener((View v) -> {
            if (PermissionRequester.missingStoragePermission(requireContext()).isEmpty()) {
                if (PermissionRequester.hasRecordPermission(requireContext())) {
                    showRecordDialog();
                }
                else {
                    MainActivity.permissionRequester.requestPermission(Manifest.permission.RECORD_AUDIO, getString(R.string.record_rationale_permission), (permission, granted) -> {
                        if (granted) {
                            showRecordDialog();
                        }
                        else if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                            Toast.makeText(requireContext(), getString(R.string.record_rationale_permission), Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
            else {
                Toast.makeText(requireContext(), PermissionRequester.getStorageRationale(requireContext()), Toast.LENGTH_LONG).show();
            }
        });
        // Unlike the voice buttons, adding music asks for the missing storage permission instead
        // of only showing a toast. On grant it opens the picker aimed at the music slot.
        addKaraoke.setOnClickListener((View v) -> {
            String missingPermission = PermissionRequester.missingStoragePermission(requireContext());
            if (missingPermission.isEmpty()) {
                pickTarget = 1;
                showSelectAudioDialog();
            }
            else {
                MainActivity.permissionRequester.requestPermission(missingPermission, PermissionRequester.getStorageRationale(requireContext()), (permission, granted) -> {
                    if (granted) {
                        pickTarget = 1;
                        showSelectAudioDialog();
                    }
                    else if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                        Toast.makeText(requireContext(), PermissionRequester.getStorageRationale(requireContext()), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // Picks a voice file from the device; without storage permission it only shows a toast.
        addDeviceVoice.setOnClickListener((View v) -> {
            if (PermissionRequester.missingStoragePermission(requireContext()).isEmpty()) {
                pickTarget = 0;
                showSelectAudioDialog();
            }
            else {
                Toast.makeText(requireContext(), PermissionRequester.getStorageRationale(requireContext()), Toast.LENGTH_LONG).show();
            }
        });
        // Picks an existing recording through VoiceSelectDialog, aimed at the voice slot, with no
        // permission check here.
        addRecordingVoice.setOnClickListener((View v) -> {
            pickTarget = 0;
            showSelectVoiceDialog();
        });
        // Saving needs storage permission and then asks for a name through showVideoNameDialog.
        qmSave.setOnClickListener((View v) -> {
            if (PermissionRequester.missingStoragePermission(requireContext()).isEmpty()) {
                showVideoNameDialog();
            }
            else {
                Toast.makeText(requireContext(), PermissionRequester.getStorageRationale(requireContext()), Toast.LENGTH_LONG).show();
            }
        });
        voiceTrack = rootView.findViewById(R.id.track_voice);
        musicTrack = rootView.findViewById(R.id.track_music);
        delayRuler = rootView.findViewById(R.id.ruler_decimal);
        volumeRuler = rootView.findViewById(R.id.volume_ruler);
        delayRuler.setBgColor(31889);
        volumeRuler.setBgColor(31889);
        // User moves of the delay ruler reach applySyncDelay, except for one callback after a
        // reset done in code.
        delayRuler.setRulerListener((float value) -> {
            if (skipDelayCallback) {
                skipDelayCallback = false;
                return;
            }
            applySyncDelay(value);
        });
        // Ruler values are cast to int before use; the range is -5..5 in steps of 1, so the values
        // are whole numbers.
        volumeRuler.setRulerListener((float value) -> {
            if (skipVolumeCallback) {
                skipVolumeCallback = false;
                return;
            }
            applyVolume((int) value);
        });
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Through the activity: a title set on the bar itself stops later setTitle calls reaching it.
            requireActivity().setTitle(R.string.ks_title);
        }
        // The fragment starts empty, and any sources left over from an earlier view are released
        // so the native side holds no stale paths.
        showEmptyState();
        if (musicPath.length() > 0) {
            JNI.releaseAudioSource(musicPath);
            musicPath = "";
        }
        if (voicePath.length() > 0) {
            JNI.releaseAudioSource(voicePath);
            voicePath = "";
        }
        // The activity's add-videos button is hidden while this screen is shown.
        requireActivity().findViewById(R.id.fb_add_videos).setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Dismisses and forgets the name dialog; if none is stored, nothing happens.
     */
    private void dismissVideoNameDialog() {
        if (videoNameDialog != null) {
            videoNameDialog.dismiss();
            videoNameDialog = null;
        }
    }

    /**
     * Hides the player menu, music track, lay_3 and the settings host, then runs the fade-out hide
     * on lay_4.
     */
    private void hidePlayerPanels() {
        rootView.findViewById(R.id.player_menu).setVisibility(View.GONE);
        rootView.findViewById(R.id.track_music_lay).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_3).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_4).setVisibility(View.GONE);
        hideSettingsPanel();

    }

    private boolean isVoicePlaying() {
        return voicePlayer != null && voicePlayer.isPlaying();
    }

    /**
     * Toggles only when playback is running, so this can stop playback but never start it.
     */
    private void pausePlayback() {
        if (playbackController != null && playbackController.isPlaying()) {
            playbackController.togglePlayback();
        }
    }

    /**
     * Called when recording starts: the music is moved to position 0 and a progress listener is
     * installed. The listener replaces any earlier one on the music controller.
     */
    private void rewindMusic() {
        if (musicPlayer != null) {
            if (musicPlayer.isPlaying()) {
                musicPlayer.pauseAt(0);
            }
            musicPlayer.pauseAt(0);
        }
        if (musicPlayer != null) {
            // stop the recording once the music has played to the end
            musicPlayer.setProgressListener(new WaveformController.ProgressListener() {
                @Override
                public void onProgress(float elapsed) {

                }

                @Override
                public void onComplete() {
                    if (recordFragment != null) {
                        recordFragment.stopRecording();
                    }
                }
            });
        }
    }

    // Helper Functions
    private void showVolumePanel() {
        // lay_4 hosts both settings panels; the volume panel shows seek_bar_container and hides
        // lay_sync, with a 300 ms fade-in.
        rootView.findViewById(R.id.lay_4).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lay_sync).setVisibility(View.GONE);
        rootView.findViewById(R.id.seek_bar_container).setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(300);
        rootView.findViewById(R.id.seek_bar_container).startAnimation(alphaAnimation);
        balanceButton.setText(String.valueOf(volumeLevel));
        TextView textView = rootView.findViewById(R.id.txt_opt);
        ImageView imgOpt = rootView.findViewById(R.id.img_opt);
        textView.setText(R.string.ks_info_volume);
        textView.setVisibility(View.GONE);
        // The info icon's click handler is replaced on each open, so it toggles the text set just
        // above, the volume hint.
        imgOpt.setOnClickListener((View v) -> {
            if (textView.getVisibility() == View.GONE) {
                textView.setVisibility(View.VISIBLE);
            }
            else {
                textView.setVisibility(View.GONE);
            }
        });
        // The range is set inside post so it runs after the ruler has been laid out. The first
        // value is set with the skip flag, so it does not trigger applyVolume.
        if (!volumeRulerReady) {
            volumeRuler.post(() -> {
                volumeRuler.setRange(-5.0f, 5.0f, 1.0f);
                skipVolumeCallback = true;
                volumeRuler.setCurrentValue(0.0f);
            });
            volumeRulerReady = true;
        }
    }

    /**
     * Initial layout: only the add-music controls in lay_1 are shown, and the voice area, player
     * menu, tracks and settings are hidden.
     */
    private void showEmptyState() {
        rootView.findViewById(R.id.lay_1).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lay2).setVisibility(View.GONE);
        rootView.findViewById(R.id.player_menu).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_3).setVisibility(View.GONE);
        rootView.findViewById(R.id.track_music_lay).setVisibility(View.GONE);
        rootView.findViewById(R.id.karaoke_added).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_karaoke).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.delete_music).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_4).setVisibility(View.GONE);
    }

    /**
     * Puts the delay back to zero. The voice segments restart at 0 and are re-sent to JNI, the
     * music's vertical offset returns to 0, channel volumes are updated, and the sync label and
     * ruler show 0 without firing the listener. Both players must be non-null.
     */
    private void resetSync() {
        int musicIndex = musicPlayer.waveformView.indexAt(musicPlayer.getScrollOffsetY());
        voicePlayer.initSegments(0);
        applyTrims(voicePlayer);
        if (musicIndex > 0) {
            musicPlayer.setScrollOffsetY(0);

        }
        setChannelVolumes(voicePlayer.getScrollOffsetX(), musicPlayer.getScrollOffsetY());
        ((Button) rootView.findViewById(R.id.sync)).setText(String.format(Locale.US, "%.1f", 0f));
        if (delayRuler != null) {
            skipDelayCallback = true;
            delayRuler.setCurrentValue(0.0f);
        }
    }

    /**
     * Resets only the music slot to its add state and leaves the voice area as it is.
     */
    private void showEmptyMusicState() {
        rootView.findViewById(R.id.lay_1).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.track_music_lay).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_karaoke).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.karaoke_added).setVisibility(View.GONE);
        rootView.findViewById(R.id.delete_music).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_4).setVisibility(View.GONE);
    }

    /**
     * Passes a null callback to stopWithCallback, which runs stopWithCallback with nothing
     * attached.
     */
    private void clearPlaybackCallback() {
        if (playbackController != null) {
            playbackController.stopWithCallback(null);
        }
    }

    /**
     * Sends the neutral gains {0.5, 0} straight to JNI without waiting for playback to stop, then
     * moves the ruler to 0 with its callback skipped.
     */
    private void resetVolume() {
        JNI.updateGlobalVolume(
                new float[]{0.5f, 0f}, 2);
        volumeLevel = 0;
        if (volumeRuler != null) {
            skipVolumeCallback = true;
            volumeRuler.setCurrentValue(0);
        }
        balanceButton.setText(String.valueOf(volumeLevel));
    }

    /**
     * Voice slot ready to be filled: record and pick buttons shown, the voice track and player
     * controls hidden.
     */
    private void showRecordVoiceState() {
        rootView.findViewById(R.id.lay2).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lay_3).setVisibility(View.GONE);
        rootView.findViewById(R.id.player_menu).setVisibility(View.GONE);
        rootView.findViewById(R.id.track_voice_lay).setVisibility(View.GONE);
        rootView.findViewById(R.id.record_voice).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.add_recording_voice).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.add_device_voice).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.voice_added).setVisibility(View.GONE);
        rootView.findViewById(R.id.delete_voice).setVisibility(View.GONE);
    }

    /**
     * Music loaded: the music slot shows its added and delete icons. The player menu appears only
     * if a voice is also ready, and that path also resets sync and volume.
     */
    private void showKaraokeAddedState() {
        rootView.findViewById(R.id.lay_1).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.track_music_lay).setVisibility(View.GONE);
        rootView.findViewById(R.id.karaoke_added).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.add_karaoke).setVisibility(View.GONE);
        rootView.findViewById(R.id.delete_music).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lay_4).setVisibility(View.GONE);
        if (voiceReady) {
            showPlayerMenu();
            rootView.findViewById(R.id.lay_3).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.lay2).setVisibility(View.GONE);
            rootView.findViewById(R.id.lay_3).setVisibility(View.GONE);
            rootView.findViewById(R.id.player_menu).setVisibility(View.GONE);
        }

    }

    /**
     * Voice loaded: the player menu shows, and through showPlayerMenu sync and volume are reset.
     * The added icon is chosen from sourceType.
     */
    private void showVoiceAddedState() {
        rootView.findViewById(R.id.lay2).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lay_3).setVisibility(View.VISIBLE);
        showPlayerMenu();
        rootView.findViewById(R.id.track_voice_lay).setVisibility(View.GONE);
        rootView.findViewById(R.id.record_voice).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_recording_voice).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_device_voice).setVisibility(View.GONE);
        rootView.findViewById(R.id.voice_added).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.delete_voice).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lay_4).setVisibility(View.GONE);
        if (sourceType == 0) {
            ((ImageView) rootView.findViewById(R.id.voice_added)).setImageResource(R.drawable.recorded_checked_24dp);
        }
        else if (sourceType == 1) {
            ((ImageView) rootView.findViewById(R.id.voice_added)).setImageResource(R.drawable.voice_added_24dp);
        }
        else {
            ((ImageView) rootView.findViewById(R.id.voice_added)).setImageResource(R.drawable.music_checked_24dp);
        }
    }

    /**
     * Layout while music loads: its track view is visible and the add and delete icons are hidden
     * until onWaveformLoaded runs.
     */
    private void showMusicTrackState() {
        rootView.findViewById(R.id.lay_1).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.player_menu).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_3).setVisibility(View.GONE);
        rootView.findViewById(R.id.track_music_lay).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.karaoke_added).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_karaoke).setVisibility(View.GONE);
        rootView.findViewById(R.id.delete_music).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_4).setVisibility(View.GONE);
    }

    /**
     * Layout while the voice loads: its track view is visible and the slot's buttons are hidden.
     */
    private void showVoiceTrackState() {
        rootView.findViewById(R.id.lay2).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.track_voice_lay).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.record_voice).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_recording_voice).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_device_voice).setVisibility(View.GONE);
        rootView.findViewById(R.id.voice_added).setVisibility(View.GONE);
        rootView.findViewById(R.id.delete_voice).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_4).setVisibility(View.GONE);
    }

    /**
     * Order: the delay is reset first, then the balance, then any pending stop callback is
     * replaced by a null one.
     */
    private void showPlayerMenu() {
        rootView.findViewById(R.id.player_menu).setVisibility(View.VISIBLE);
        resetSync();
        resetVolume();
        clearPlaybackCallback();
    }

    /**
     * Reads musicPlayer.getTotalSeconds, so music must be loaded before the record dialog opens;
     * the recording length is set to the music length.
     */
    private void showRecordDialog() {
        recordFragment = new RecordDialog();
        recordFragment.setDuration(musicPlayer.getTotalSeconds());
        recordFragment.setListener(new RecordDialog.RecordingListener() {
            // An accepted recording stops the music, marks the source as recorded and loads it as
            // the voice.
            @Override
            public void onRecordingAccepted(String path) {
                stopMusicIfPlaying();
                sourceType = 0;
                loadVoiceTrack(path);
            }

            @Override
            public void onRecordingStarted() {
                rewindMusic();
            }

            @Override
            public void onRecordingStopped() {
                stopMusicIfPlaying();
            }
        });
        recordFragment.show(requireActivity().getSupportFragmentManager(), "mRecordFragment");
    }

    /**
     * A picked song is handed to the activity to play, and a picked URI is copied to a local file
     * first. A search query is used directly as a path for whichever slot pickTarget names.
     */
    private void showSelectAudioDialog() {
        audioDialog = new SongPickerFragment();
        audioDialog.setSongPickerListener(new SongPickerFragment.SongPickerListener() {
            @Override
            public void onSongSelected(SongInfo song) {
                MainActivity activity = (MainActivity) requireActivity();
                activity.playItem(activity.createPlayerItemFromInfo(song));
            }

            @Override
            public void onAudioSelected(Uri uri) {
                loadAudioFromUri(uri);
            }

            @Override
            public void onSearchQuery(String query) {
                if (pickTarget == 0) {
                    sourceType = 2;
                    loadVoiceTrack(query);
                }
                else {
                    loadMusicTrack(query);
                }
            }
        });
        audioDialog.show(requireActivity().getSupportFragmentManager(), "mSelectAudioDialogFragment");
    }

    /**
     * A chosen recording goes to the voice slot with sourceType 1 when pickTarget is 0, otherwise
     * to the music slot.
     */
    private void showSelectVoiceDialog() {
        VoiceSelectDialog voiceDialog = new VoiceSelectDialog();
        voiceDialog.setVoiceSelectListener(new VoiceSelectDialog.VoiceSelectListener() {
            @Override
            public void onVoiceSelected(String path) {
                if (pickTarget == 0) {
                    sourceType = 1;
                    loadVoiceTrack(path);
                }
                else {
                    loadMusicTrack(path);
                }
            }
        });
        voiceDialog.show(requireActivity().getSupportFragmentManager(), "mSelectVoiceDialogFragment");
    }

    /**
     * Opens the delay panel in lay_4 with lay_sync visible and the balance ruler hidden. It works
     * like showVolumePanel, but the range is -2..2 seconds in 0.1 steps.
     */
    private void showSyncPanel() {
        rootView.findViewById(R.id.lay_4).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lay_sync).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.seek_bar_container).setVisibility(View.GONE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation.setDuration(300);
        rootView.findViewById(R.id.lay_sync).startAnimation(alphaAnimation);
        TextView textView = rootView.findViewById(R.id.txt_opt);
        ImageView imgOpt = rootView.findViewById(R.id.img_opt);
        textView.setText(R.string.ks_info_delay);
        textView.setVisibility(View.GONE);
        imgOpt.setOnClickListener((View v) -> {
            if (textView.getVisibility() == View.GONE) {
                textView.setVisibility(View.VISIBLE);
            }
            else {
                textView.setVisibility(View.GONE);
            }
        });
        if (!delayRulerReady) {
            delayRuler.post(() -> {
                delayRuler.setRange(-2.0f, 2.0f, 0.1f);
                skipDelayCallback = true;
                delayRuler.setCurrentValue(0.0f);
            });
            delayRulerReady = true;
        }
    }

    /**
     * pauseAt(0) runs only while the music is playing.
     */
    private void stopMusicIfPlaying() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pauseAt(0);
        }
    }

    /**
     * lay_4 is set to INVISIBLE, not GONE, so the toggle checks against VISIBLE see it as hidden
     * while it keeps its space.
     */
    public void hideSettingsPanel() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        alphaAnimation.setDuration(300);
        rootView.findViewById(R.id.lay_4).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.lay_4).startAnimation(alphaAnimation);
    }

    public boolean isSettingsPanelVisible() {
        return rootView.findViewById(R.id.lay_4).getVisibility() == View.VISIBLE;
    }

    /**
     * Teardown for the host: it flags cancellation to JNI, stops playback and clears the voice
     * segments, re-sending the now-empty trims. It then releases both sources and clears both
     * waveforms. musicTrack and voiceTrack must be set, so the view must have been created.
     */
    public void stopAndRelease() {
        JNI.setCancelled(true);
        pausePlayback();
        if (voicePlayer != null) {
            voicePlayer.clearSegments();
            applyTrims(voicePlayer);
        }
        if (voicePlayer != null) {
            voicePlayer.pauseView();
        }
        if (musicPath.length() > 0) {
            JNI.releaseAudioSource(musicPath);
            musicPath = "";
        }
        if (voicePath.length() > 0) {
            JNI.releaseAudioSource(voicePath);
            voicePath = "";
        }
        musicTrack.waveform.clear();
        voiceTrack.waveform.clear();
    }

    /**
     * The dialog is stored after show so dismissVideoNameDialog can close it from either the
     * create or cancel path.
     */
    public void showVideoNameDialog() {
        VideoNameDialog nameDialog = new VideoNameDialog();
        nameDialog.setCancelable(true);
        nameDialog.setListener(new VideoNameDialog.VideoCreateListener() {
            @Override
            public void onCreateVideo(String name, String mime) {
                // While playing, the hand-off and the dismissal wait for the stopWithCallback
                // callback.
                if (playbackController != null && playbackController.isPlaying()) {
                    playbackController.stopWithCallback(() -> {
                        if (listener != null) {
                            listener.onSongSelected(name, mime);
                        }
                        dismissVideoNameDialog();

                    });
                }
                else {
                    if (listener != null) {
                        listener.onSongSelected(name, mime);
                    }
                    dismissVideoNameDialog();

                }
            }

            @Override
            public void onCancel() {
                dismissVideoNameDialog();

            }
        });
        nameDialog.show(requireActivity().getSupportFragmentManager(), "VideoName");
        videoNameDialog = nameDialog;
    }

    public void showInfoDialog() {
        InfoDialog dialogFragment = new InfoDialog();
        dialogFragment.show(requireActivity().getSupportFragmentManager(), "infoDialogFragment");
    }

    /**
     * Cancel dismisses the dialog. Dismissal sets the static UriFileCopier.cancelled flag and
     * drops the reference, so a copy in progress can see the cancel.
     */
    public void showLoadingDialog() {
        showProgress(getString(R.string.loading), "", getString(R.string.cancel), new DialogListener() {

            @Override
            public void onCancel() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onDismiss() {
                UriFileCopier.cancelled = true;
                if (progressDialog != null) {
                    progressDialog = null;
                }
            }

            @Override
            public void onConfirm() {

            }
        });
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses playback. A recording in progress is stopped together with the
        // music, so no recording keeps running in the background.
        pausePlayback();

        if (recordFragment != null && recordFragment.isShowing()) {
            if (recordFragment.isRecording()) {
                stopMusicIfPlaying();
                recordFragment.stopRecording();
            }
        }
        super.onPause();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement SingKsListener; otherwise attaching fails with a
        // ClassCastException naming the context.
        super.onAttach(context);
        try {
            listener = (SingKsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SingKsFragment");
        }
    }

    /**
     * Turns ruler seconds into a delay and applies it: for example -1.5 gives syncDelay -1500,
     * which moves the music by timeToOffset(1500), while 0.5 gives 500 and starts the voice
     * segments at 500. The sync button then shows the delay in seconds, such as "-1.5".
     */
    private void applySyncDelay(float value) {
        // NaN re-applies the last requested delay (-1.0 is a delay the ruler gives)
        if (!Float.isNaN(value)) {
            syncDelay = (int) ((value * 10f) * 100);
        }
        // While one change waits for stopWithCallback, later ruler moves only update syncDelay.
        // When the callback ends, it compares syncDelay with lastSyncDelay and runs once more, so
        // the newest value wins.
        if (syncing) {
            return;
        }
        lastSyncDelay = syncDelay;
        // The music's current segment index is read before any reset, so the zero-offset step
        // below knows whether the music had been shifted.
        int musicIndex = musicPlayer.waveformView.indexAt(musicPlayer.getScrollOffsetY());
        playing = isVoicePlaying();
        if (playing) {
            syncing = true;
            playbackController.stopWithCallback(() -> {
                // Inside the callback the delay is rebuilt from zero: voice segments reset, music
                // offset cleared, and then only the side the sign selects is shifted.
                voicePlayer.initSegments(0);
                applyTrims(voicePlayer);
                if (musicIndex > 0) {
                    musicPlayer.setScrollOffsetY(0);

                }
                setChannelVolumes(voicePlayer.getScrollOffsetX(), musicPlayer.getScrollOffsetY());
                if (syncDelay < 0) {
                    musicPlayer.setScrollOffsetY(musicTrack.waveform.timeToOffset(-syncDelay));
                    applyTrims(musicPlayer);

                }
                else if (syncDelay > 0) {
                    voicePlayer.initSegments(syncDelay);
                    applyTrims(voicePlayer);
                }
                // Playback restarts only if nothing started it during the stop.
                if (playbackController != null && !playbackController.isPlaying()) {
                    playbackController.togglePlayback();
                }
                syncing = false;
                if (syncDelay != lastSyncDelay) {
                    applySyncDelay(Float.NaN);
                }
            });
        }
        else {
            // Without playback the same rebuild runs at once, with no deferral and no restart.
            voicePlayer.initSegments(0);
            applyTrims(voicePlayer);
            if (musicIndex > 0) {
                musicPlayer.setScrollOffsetY(0);
            }
            setChannelVolumes(voicePlayer.getScrollOffsetX(), musicPlayer.getScrollOffsetY());

            if (syncDelay < 0) {
                musicPlayer.setScrollOffsetY(musicTrack.waveform.timeToOffset(-syncDelay));
                applyTrims(musicPlayer);

            }
            else if (syncDelay > 0) {
                voicePlayer.initSegments(syncDelay);
                applyTrims(voicePlayer);

            }
        }
        ((Button) rootView.findViewById(R.id.sync)).setText(String.format(Locale.US, "%.1f", syncDelay / 1000f));
    }

    /**
     * Sends the controller's segment pairs (start, end in samples) as trims to JNI, with the pair
     * count as half the array length, and then its filters. The trimmed length sets totalSamples
     * and the duration: pairs 100..4510 and 9000..13410 remove 4410 + 4410 = 8820 samples.
     */
    private void applyTrims(WaveformController controller) {
        int[] segmentPoints = controller.getSegmentPoints();
        JNI.updateTrimsArray(segmentPoints, segmentPoints.length / 2, controller.mode);
        applyFilters(controller);
        int trimmed = 0;
        for (int i = 0; i < segmentPoints.length; i += 2) {
            trimmed += (segmentPoints[i + 1] - segmentPoints[i]);
        }
        controller.loader.totalSamples = controller.loader.estimatedSamples - trimmed;
        // Multiplying by 1f forces float division. 8820 trimmed samples at a sampleRate of 44100
        // give 0.2, which is then taken off getEstimatedSeconds.
        float durationSeconds = (trimmed / (controller.loader.sampleRate * 1f));
        durationSeconds = controller.getEstimatedSeconds() - durationSeconds;
        // Mode 0 is the voice: its duration drives the controller, and the music is re-scrolled
        // and seeked to match the voice.
        if (controller.mode == 0) {
            playbackController.setDuration(durationSeconds);
            if (musicPlayer != null) {
                musicPlayer.setScrollOffset(voicePlayer.getScrollOffsetX());
                musicPlayer.updateViewWidth();
                musicPlayer.seekBy(voicePlayer.getPlaybackPos());
            }

        }
        else {
            // For music, the duration is set only when no voice is loaded; otherwise the music
            // just seeks to the voice's position.
            if (voicePlayer == null) {
                playbackController.setDuration(durationSeconds);

            }
            else if (controller.mode == 1) {
                musicPlayer.seekBy(voicePlayer.getPlaybackPos());

            }


        }
        // With both tracks loaded, channel levels are refreshed: 0 for the voice and the music's
        // point at its vertical offset.
        if (voicePlayer != null && musicPlayer != null) {
            setChannelVolumes(0, musicPlayer.waveformView.pointAt(musicPlayer.getScrollOffsetY()));
        }
    }

    /**
     * Segment values come in groups of five floats per segment, so the count sent is the array
     * length divided by five.
     */
    private void applyFilters(WaveformController controller) {
        float[] filters = controller.getSegmentValues();
        JNI.updateFiltersArray(filters, filters.length / 5, controller.mode);
    }

    /**
     * Rejects a path already used for the voice. It registers the sources with ids 0 for voice and
     * 1 for music, adding the voice only when it exists. The new mode 1 controller then loads the
     * waveform, which ends in musicListener.
     */
    private void loadMusicTrack(String path) {
        if (path.equals(voicePath)) {
            Toast.makeText(getActivity(), getString(R.string.same_path_warning), Toast.LENGTH_LONG).show();
            return;
        }
        showMusicTrackState();
        musicPath = path;
        if (voicePath.length() > 0) {
            JNI.setAudioSources(new String[]{voicePath, musicPath}, new int[]{0, 1});
        }
        else {
            JNI.setAudioSources(new String[]{musicPath}, new int[]{1});
        }
        musicPlayer = new WaveformController(getActivity(), musicTrack);
        musicPlayer.setZoomLevel(trackIndex);
        musicPlayer.mode = 1;
        musicPlayer.setPlaybackListener(musicListener);
        musicPlayer.initView();
        musicTrack.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        if (audioDialog != null) {
            audioDialog.dismiss();
        }
    }

    /**
     * Rejects a path already used for the music. It registers both paths with ids 0 and 1 and
     * builds a mode 0 controller whose load ends in voiceListener.
     */
    public void loadVoiceTrack(String path) {
        if (path.equals(musicPath)) {
            Toast.makeText(getActivity(), getString(R.string.same_path_warning), Toast.LENGTH_LONG).show();
            return;
        }
        if (musicPath == null) {
            Toast.makeText(getContext(), "You have to load the music first", Toast.LENGTH_SHORT).show();
            return;
        }
        showVoiceTrackState();
        voicePath = path;
        JNI.setAudioSources(new String[]{voicePath, musicPath}, new int[]{0, 1});
        voicePlayer = new WaveformController(getActivity(), voiceTrack);
        voicePlayer.setZoomLevel(trackIndex);
        voicePlayer.mode = 0;
        voicePlayer.setPlaybackListener(voiceListener);
        voicePlayer.initView();
        voiceTrack.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        if (audioDialog != null) {
            audioDialog.dismiss();
        }
    }

    /**
     * Shows the loading dialog, then copies the URI into local cache. The copy callback closes the
     * dialog and routes the local path by pickTarget; a null path shows an error toast.
     */
    private void loadAudioFromUri(Uri uri) {
        showLoadingDialog();
        UriFileCopier copier = new UriFileCopier(getActivity());
        copier.copyToCache(uri, new UriFileCopier.CopyCallback() {
            @Override
            public void onCopied(String localPath, boolean copied) {
                dismissProgressDialog();
                if (localPath != null) {
                    if (pickTarget == 0) {
                        sourceType = 2;
                        loadVoiceTrack(localPath);
                    }
                    else {
                        loadMusicTrack(localPath);
                    }
                }
                else {
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onProgress(int percent) {
                if (progressDialog != null) {
                    progressDialog.updateProgress(percent);
                }
            }

            @Override
            public void onCopyCancelled() {
            }
        });
    }

    /**
     * The dialog is modal with progress out of 100, and the description goes into the OK text. An
     * IllegalStateException from show is swallowed, so then no dialog appears, but progressDialog
     * still holds the new instance.
     */
    public void showProgress(String title, String description, String cancel, DialogListener callback) {
        progressDialog = null;
        progressDialog = new ProgressAlertDialog();
        progressDialog.setCancelable(false);
        progressDialog.setMaxProgress(100);
        progressDialog.setTitleText(title);
        progressDialog.setOkText(description);
        progressDialog.setCancelText(cancel);
        progressDialog.setCallback(callback);
        try {
            progressDialog.show(requireActivity().getSupportFragmentManager(), "MyProgressDialog");
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // playbackController is created here, after onCreateView, so view listeners find it set
        // only once this has run.
        playbackController = new PlaybackController(this);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (((MainActivity) requireActivity()).getSupportActionBar() != null) {
            ((MainActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) requireActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * volumeLevel is stored before the busy check, so a deferred update can pick up the newest
     * value when its callback finishes.
     */
    private void applyVolume(int value) {
        volumeLevel = value;
        if (volumeSyncing) {
            return;
        }
        lastVolume = value;
        // maps the balance -5..5 to a gain of 0..1 on the first channel
        float balance = value * 1f / 5;
        // Examples: -5 gives 0, 0 gives 0.5, 3 gives 0.8 and 5 gives 1. The 1f keeps balance fractional;
        // integer division would make it 0 for every value except -5 and 5. The second channel is
        // always 0.
        float vol1 = (1 + balance) / 2;
        float[] volumeBalance = new float[]{vol1, 0f};
        balanceButton.setText(String.valueOf(value));
        playing = isVoicePlaying();
        // While the voice plays, the gains are sent inside stopWithCallback and playback is
        // toggled back on. If the level moved meanwhile, the newest level is applied once more.
        if (playing) {
            volumeSyncing = true;
            playbackController.stopWithCallback(() -> {
                JNI.updateGlobalVolume(volumeBalance, volumeBalance.length);
                playbackController.togglePlayback();
                volumeSyncing = false;
                if (lastVolume != volumeLevel) {
                    applyVolume(volumeLevel);
                }
            });
        }
        else {
            JNI.updateGlobalVolume(volumeBalance, 2);
        }

    }

    /**
     * Writes straight into the array held by MainActivity.dimensions: index 0 takes the voice
     * level and index 1 the music level.
     */
    public void setChannelVolumes(int voiceVolumeLevel, int musicVolumeLevel) {
        int[] volumes = MainActivity.dimensions;
        volumes[0] = voiceVolumeLevel;
        volumes[1] = musicVolumeLevel;
    }

    /**
     * Implemented by the host activity, which gets the video name and mime type chosen in the save
     * dialog.
     */
    public interface SingKsListener {
        void onSongSelected(String name, String mime);
    }

}
