/*
 * Records microphone audio to an AAC .m4a file using MediaRecorder. beginRecording picks a
 * directory: a KaraokeMode Audios folder under the public Music directory when external storage is
 * mounted, otherwise the app's internal files directory. It then chooses a file name that does not
 * clash, saves the path in recPrefs under lastPathToDelete, and prepares a new MediaRecorder.
 * start, stop and release act on that recorder. Errors from prepare and start go to a
 * RecorderErrorListener instead of being thrown.
 */
package com.dranolio.karaokemode;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Recorder {
    private Context context;
    private MediaRecorder recorder = null;
    private File recordingDir = null;
    private File outputFile = null;
    private RecorderErrorListener listener;


    Recorder(Context context){
        this.context = context;
    }

    /**
     * Adds a millisecond timestamp only when name.m4a already exists, so "song" becomes song.m4a
     * or, on a clash, song_<millis>.m4a; the timestamped path is not checked again.
     */
    private String uniqueFilePath(String name){
        String path = recordingDir.getPath() + File.separator + name + ".m4a";
        File file = new File(path);
        if (file.exists()){
            String uniqueString = String.valueOf(System.currentTimeMillis());
            path = recordingDir.getPath() + File.separator + name + "_" + uniqueString + ".m4a";
        }
        return path;
    }


    private void prepareDirectory() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            this.recordingDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "KaraokeMode Audios");
            if (!recordingDir.exists()) {
                boolean madeDirs = recordingDir.mkdirs();
                // A failed mkdirs leaves recordingDir null, and beginRecording then returns
                // without creating or preparing a recorder.
                if (!madeDirs) {
                    Log.d("KaraokeMode Audios", "failed to create directory");
                    this.recordingDir = null;
                }
            }
        } else { //use internal storage
            this.recordingDir = context.getFilesDir();
        }
    }

    void beginRecording(String name){
        prepareDirectory();
        // With no directory, the method returns early and skips the preferences update and the
        // recorder setup.
        if (recordingDir != null){
            String recordingPath = uniqueFilePath(name);
            Log.i("DevUser_del", "****recording path = " + recordingPath);
            outputFile  = new File(recordingPath);

            //update the shared pref
            SharedPreferences recPrefs = context.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = recPrefs.edit();
            editor.putString("lastPathToDelete", recordingPath);
            editor.apply();

            // The old recorder is released before a new one is created, so calling beginRecording
            // again does not leak a native recorder instance.
            if (recorder != null){
                recorder.release();
                recorder = null;
            }
            if (outputFile.exists()) {
                boolean deleted = outputFile.delete();
                if (!deleted)
                    Log.e("Recorder", "Couldn't delete the file " + outputFile);
            }
        } else //no directory to record into
            return;

        // MediaRecorder's state machine requires this order: source, then format, then encoder and
        // its parameters, then setOutputFile, then prepare.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100); // 44100 is the standard SamplingRate
        recorder.setAudioChannels(1); // 1 = mono, 2 = stereo
        recorder.setAudioEncodingBitRate(128000);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (Exception e){
            if (listener != null)
                listener.onError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, e.getMessage());
        }
    }


    /**
     * Changes only the file used by getOutputPath and deleteRecording; the recorder keeps writing
     * to the path it was given in beginRecording.
     */
    void setOutputPath(String path){
        this.outputFile = new File(path);
    }


    public void start(){
        try {
            recorder.start();
        } catch (Exception e){
            if (listener != null)
                listener.onError(2, e.getMessage());
        }

    }

    /**
     * Exceptions are swallowed; MediaRecorder.stop throws a RuntimeException when no valid audio
     * was captured, for example when it is called right after start.
     */
    public void stop(){
        try {
            recorder.stop();
        } catch (Exception ignored){ }

    }

    String getOutputPath(){
        if (outputFile != null)
            return outputFile.getAbsolutePath();
        else
            return null;
    }

    public void release() {
        if (recorder != null)
            recorder.release();
    }

    void deleteRecording() {
        if (outputFile != null && outputFile.exists())
            outputFile.delete();
    }

    public interface RecorderErrorListener {
        // error codes: 1 = prepare failed, 2 = start failed
        void onError(int error, String message);
    }
}
