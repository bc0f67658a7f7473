/*
 * Runs a voice recording session in a dialog: start records microphone audio to a fixed temporary
 * .m4a file, stop ends it, play hands the file to MainActivity's player, and accept passes its
 * path to the listener and closes. The integer state decides which buttons updateButtons shows,
 * while a CountDownTimer updates the elapsed-time text and a Handler loop moves the seek bar
 * against the duration given through setDuration. A HeadsetStateReceiver, created in
 * onCreateDialog and registered from onStart to onStop, lets a connect event hide the headset
 * warning. Dismissal stops any recording, deletes the temporary file and releases the recorder.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dranolio.karaokemode.HeadsetStateReceiver;
import com.dranolio.karaokemode.JNI;
import com.dranolio.karaokemode.MainActivity;
import com.dranolio.karaokemode.MediaTrack;
import com.dranolio.karaokemode.R;
import com.dranolio.karaokemode.StorageUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecordDialog extends DialogFragment
{
    /**
     * Built in connectHeadsetStateReceiver during onCreateDialog, which runs before onStart
     * registers it.
     */
    private HeadsetStateReceiver headsetReceiver;

    public interface RecordingListener
    {
        void onRecordingStarted();

        void onRecordingAccepted(String path);

        void onRecordingStopped();
    }

    View dialogView;
    Handler handler;
    RecordingListener listener;
    TextView timeText;
    MediaRecorder recorder = null;
    File outputFile = null;
    MainActivity activity;
    CountDownTimer timer;
    /**
     * Elapsed milliseconds carried into the next timer; cancelTimer saves elapsedMs here, but
     * startTimer resets it to 0, so every new recording counts from zero.
     */
    long timeOffset = 0;
    private SeekBar seekBar;
    LinearLayout timeContainer;
    /**
     * Last whole second written to timeText; -1 makes the first tick always redraw.
     */
    private int lastSecond = -1;
    private long elapsedMs = 0;
    /**
     * -1 means nothing has been recorded yet; updateButtons maps each value to a set of visible
     * buttons.
     */
    private int state = -1;//0 is recording 1 is paused 2 is stopped.
    private boolean showing = false;
    private boolean headsetIgnored = false;

    /**
     * Length to measure progress against, in seconds; 0 or less keeps the seek bar at 0.
     */
    private float durationSeconds = 0;
    private boolean recording = false;
    /**
     * Wall-clock start used by updateProgress, separate from the CountDownTimer's own elapsed
     * count.
     */
    private long startTime = 0;

    /**
     * Releases any previous recorder and deletes the old temporary file, then configures a new one
     * as mono AAC in an MPEG-4 container at 44.1 kHz and 128 kbit/s. The calls follow
     * MediaRecorder's required order (source, format, encoder, parameters, output file); prepare()
     * and start() are left to the caller.
     */
    private void setupRecorder()
    {
        if (recorder != null)
        {
            recorder.release();
            recorder = null;
        }
        // A failed delete only shows a toast; setup continues and the recorder writes to the same
        // path.
        if (outputFile.exists())
        {
            if (!outputFile.delete())
            {
                Toast.makeText(getContext(), getString(R.string.error_deleting), Toast.LENGTH_SHORT).show();
            }
        }

        Log.i("RecLog", "setupRecord: " + outputFile.getAbsolutePath());

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioChannels(1);
        recorder.setAudioEncodingBitRate(128000);
        recorder.setOutputFile(outputFile.getAbsolutePath());
    }

    private void createTimer()
    {
        // The countdown lasts 10,000,000 ms (about 2.8 hours) and serves only as a 100 ms ticker;
        // elapsed time is duration minus remaining. Example: with timeOffset 0 and
        // millisUntilFinished 9,996,500, elapsedMs is 3,500 and nowSecond is 3.
        long duration = 10000000;
        long interval = 100;
        timer = new CountDownTimer(duration, interval)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                elapsedMs = timeOffset + (duration - millisUntilFinished);
                int nowSecond = (int) (elapsedMs / 1000f);
                // Redraws only when the whole second changes, so roughly one tick in ten touches
                // the text view.
                if (nowSecond != lastSecond)
                {
                    lastSecond = nowSecond;
                    timeText.setText(formatTime(elapsedMs));
                }
            }

            @Override
            public void onFinish()
            {
            }
        };
    }

    private void startTimer()
    {
        timeOffset = 0;
        lastSecond = -1;
        createTimer();
        timer.start();
    }

    private void cancelTimer()
    {
        // Stores the elapsed time before cancelling, so a timer started with this offset could
        // continue from it.
        timeOffset = elapsedMs;
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Under one hour gives mm:ss, otherwise hh:mm:ss; each field subtracts the share of the larger
     * units. Example: 3,725,000 ms is 1 h 2 min 5 s and prints 01:02:05, while 65,000 ms prints
     * 01:05.
     */
    private String formatTime(long millis)
    {
        if (millis < 3600000)
        {
            return String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }
        else
        {
            return String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Undoes the registrations made in onStart so the receiver isn't left attached after the
        // dialog stops.
        if (getActivity() != null)
            getActivity().unregisterReceiver(headsetReceiver);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The one receiver is registered under four filters: wired headset plug, Bluetooth link
        // connect and disconnect, and Bluetooth adapter state changes.
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Created on the calling thread's looper, the main thread here, which scheduleProgress
        // posts to.
        handler = new Handler();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_record, null);

        connectHeadsetStateReceiver();

        // The cast requires the host to be MainActivity; play and accept call into it.
        activity = (MainActivity) getActivity();
        timeText = dialogView.findViewById(R.id.recorded_time);
        timeContainer = dialogView.findViewById(R.id.recorded_time_container);
        View.OnClickListener onClickListener = RecordDialog.this::onButtonClick;
        dialogView.findViewById(R.id.accept_recording).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.play_recording).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.stop_recording).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.start_recording).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.ignore_headset).setOnClickListener(onClickListener);

        File playlistDir = StorageUtils.getStorageDir(activity, null);
        // Fixed name in the storage directory, so each new recording overwrites the last; the
        // accept branch compares the first pending item's file name with this same name.
        outputFile = new File(playlistDir, "temp_recording_sj2431nfj3.m4a");

        seekBar = dialogView.findViewById(R.id.seeker_indicator);
        // Consumes every touch so the seek bar only shows progress and can't be dragged.
        seekBar.setOnTouchListener((v, e) -> true);
        // With state still -1, only the start button is visible.
        updateButtons();

        builder.setView(dialogView);
        // isShowing reports true from here until onDismiss clears it.
        showing = true;
        return builder.create();
    }

    public boolean isRecording()
    {
        return state == 0;
    }

    public boolean isShowing()
    {
        return showing;
    }

    /**
     * Public stop for use from outside the dialog; since no click handler runs afterwards, it
     * fills the seek bar and refreshes the buttons itself.
     */
    public void stopRecording()
    {
        if (recorder != null)
        {
            try
            {
                recorder.stop();
            }
            catch (Exception e)
            {
                Log.i("RecLog", "Exception when Stopping: " + e.getMessage());
            }
        }

        // Clearing this stops scheduleProgress from posting its loop again.
        recording = false;
        stopTimer();
        if (seekBar != null){
            seekBar.setProgress(seekBar.getMax());
        }
        state = 2;
        updateButtons();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Cleanup order: stop an active recorder, cancel the timer, delete the temporary file,
        // then release the recorder.
        showing = false;
        recording = false;
        // stop() is only attempted in states 0 and 1; a recorder already stopped in state 2 is
        // just released below.
        if (state == 0 || state == 1)
        {//recording or paused
            if (recorder != null)
            {
                try
                {
                    recorder.stop();
                }
                catch (Exception e)
                {
                    Log.i("RecLog", "Exception when Stopping: " + e.getMessage());
                }
                state = 2;
            }
        }
        stopTimer();

        // The temporary file is removed on every dismissal, including the one that follows accept.
        if (outputFile.exists())
        {
            if (!outputFile.delete())
            {
                requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), getString(R.string.error_deleting), Toast.LENGTH_SHORT).show());
            }
        }

        if (recorder != null)
        {
            recorder.release();
            recorder = null;
        }
        super.onDismiss(dialog);
    }

    private void onButtonClick(View v)
    {
        int id = v.getId();
        if (id == R.id.start_recording)
        {
            // Without a connected headset the start click only reveals the warning; ignore_headset
            // sets headsetIgnored so later clicks record anyway.
            if (!headsetReceiver.isConnected() && !headsetIgnored)
            {
                dialogView.findViewById(R.id.lay_warning_headset).setVisibility(View.VISIBLE);
            }
            else
            {
                // A failure in setup, prepare or start lands in the catch, which logs and toasts;
                // state is set only after start() succeeds, so the buttons stay as they were.
                try
                {
                    setupRecorder();
                    recorder.prepare();
                    recorder.start();
                    startTimer();
                    state = 0;
                    if (listener != null) listener.onRecordingStarted();
                    startTime = System.currentTimeMillis();
                    recording = true;
                    // The bar restarts at 0 and scheduleProgress updates it every 200 ms while
                    // recording is true.
                    seekBar.setProgress(0);
                    scheduleProgress();
                }
                catch (Exception e)
                {
                    Log.i("RecLog_ex", "Caught exception: " + e.getMessage());
                    requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show());
                }
            }
        }
        else if (id == R.id.stop_recording)
        {
            // The stop button is visible only while recording, so recorder is set here. Unlike
            // stopRecording(), this path notifies the listener and leaves the bar where it is. As
            // there, a stop right after start() throws; it is logged and the state still moves on.
            try
            {
                recorder.stop();
            }
            catch (Exception e)
            {
                Log.i("RecLog", "Exception when Stopping: " + e.getMessage());
            }
            recording = false;
            // Removing every queued callback ends the progress loop at once instead of after its
            // next run.
            handler.removeCallbacksAndMessages(null);
            stopTimer();
            state = 2;
            if (listener != null) listener.onRecordingStopped();
        }
        else if (id == R.id.play_recording)
        {
            if (outputFile.exists())
            {
                // Play does nothing until the file exists; MainActivity builds a track from the
                // path and plays it.
                MediaTrack item = activity.createPlayerItem(outputFile.getAbsolutePath());
                activity.playItem(item);
            }
        }
        else if (id == R.id.ignore_headset)
        {
            headsetIgnored = true;
            dialogView.findViewById(R.id.lay_warning_headset).setVisibility(View.GONE);
        }
        else if (id == R.id.accept_recording)
        {
            if (outputFile.exists())
            {
                // Deselects the first pending item and, when its title path has the temporary
                // file's name, releases the native audio source held on that path.
                if (activity.pendingItems != null && activity.pendingItems.size() > 0)
                {
                    activity.pendingItems.get(0).selected = false;
                    String realPath = activity.pendingItems.get(0).title;
                    String name = StorageUtils.getFileName(realPath);
                    if (name.equals("temp_recording_sj2431nfj3.m4a"))
                    {
                        JNI.releaseAudioSource(realPath);
                    }
                }

                if (listener != null)
                {
                    listener.onRecordingAccepted(outputFile.getAbsolutePath());
                }
            }
            // Dismisses even when no file exists, so accept always closes the dialog.
            dismiss();
        }
        // Runs after every click so the visible buttons follow the new state.
        updateButtons();
    }

    /**
     * Maps state to buttons: -1 shows only start, 0 and 1 show only stop, and 2 shows start, play
     * and accept. State 1 leaves the time color and background as they were.
     */
    private void updateButtons()
    {
        ImageButton accept = dialogView.findViewById(R.id.accept_recording);
        ImageButton play = dialogView.findViewById(R.id.play_recording);
        ImageButton stop = dialogView.findViewById(R.id.stop_recording);
        ImageButton start = dialogView.findViewById(R.id.start_recording);

        switch (state)
        {
            case -1:
                accept.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                stop.setVisibility(View.GONE);
                start.setVisibility(View.VISIBLE);
                timeText.setTextColor(0xffaaaaaa);
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_off);
                break;
            case 0:
                accept.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                play.setVisibility(View.GONE);
                start.setVisibility(View.GONE);
                timeText.setTextColor(getResources().getColor(R.color.colorPrimary));
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_on);
                break;
            case 1:
                accept.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                play.setVisibility(View.GONE);
                start.setVisibility(View.GONE);
                break;
            case 2:
                accept.setVisibility(View.VISIBLE);
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
                start.setVisibility(View.VISIBLE);
                // The context check keeps the color lookup from failing when stopRecording runs
                // after the fragment has lost its context.
                if (getContext() != null)
                    timeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_secondary));
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_off);
        }
    }

    public void setListener(RecordingListener listener)
    {
        this.listener = listener;
    }

    private void stopTimer()
    {
        cancelTimer();
    }

    public void setDuration(float duration)
    {
        this.durationSeconds = duration;
    }

    /**
     * Self-reposting 200 ms loop on the main-thread handler; it checks recording after each
     * update, so one last update still runs after recording turns false unless the callbacks are
     * removed.
     */
    private void scheduleProgress()
    {
        handler.postDelayed(() ->
        {
            updateProgress();
            if (recording) scheduleProgress();
        }, 200);
    }

    private void updateProgress()
    {
        // Progress is elapsed wall time as a percentage of durationSeconds. Example: 30 s into a
        // 120 s duration gives 30 * 100 / 120 = 25; past the duration the value exceeds 100, and
        // ProgressBar clamps anything above its max.
        float elapsed = (System.currentTimeMillis() - startTime) / 1000f;
        int progress = durationSeconds > 0 ? (int) (elapsed * 100f / durationSeconds) : 0;
        seekBar.setProgress(progress);
    }

    private void connectHeadsetStateReceiver()
    {
        // Only connect events act, by hiding the headset warning; disconnects change nothing and
        // don't interrupt a recording.
        headsetReceiver = new HeadsetStateReceiver(getContext());
        headsetReceiver.setConnectionListener(new HeadsetStateReceiver.ConnectionListener()
        {
            @Override
            public void onConnected()
            {
                Log.i("RecLog", "onHeadsetConnected()");
                dialogView.findViewById(R.id.lay_warning_headset).setVisibility(View.GONE);
            }

            @Override
            public void onDisconnected()
            {
            }
        });
    }
}
