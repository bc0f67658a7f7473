package com.dranolio.karaokemode;

import android.content.Context;
import android.os.Handler;

import com.dranolio.audio.RawAudioInfo;

import java.nio.ByteBuffer;

/**
 * Wraps the "native" library, which is loaded and initialized once when the class loads. The mode
 * field selects which native call executeCurrentMode makes.
 */
public class JNI {

    /**
     * Static and shared by all instances, so cancelAll stops any running job. Each new job clears
     * the flag first.
     */
    private static boolean cancelled;
    private int mode = 0; // 0 audio raw data, 1 frame gains, 2 song output
    private JniCallback callback = null;
    private static final Object lock = new Object();
    /**
     * Handler() binds to the looper of the constructing thread, so async results are delivered
     * there, and construction needs a thread with a Looper.
     */
    private final Handler handler = new Handler();

    static {
        System.loadLibrary("native");
        initialize();
    }

    public static native void initialize();
    public static native void updateGlobalVolume(float[] volumes, int n);
    public static native void updateFiltersArray(float[] segments, int n, int trackIndex);
    public static native void updateTrimsArray(int[] trims, int n, int trackIndex);
    public static native void releaseAudioSource(String path);
    public static native boolean seekAudioSample(int position, int viewMode, int[] dimensions);
    public static native int setAudioSources(String[] paths, int[] trackIndexes);
    public static native int getGainStep(int[] arrData, int resolution);

    public native RawAudioInfo getRawAudioInfo(int trackIndex);
    private native int getRawSamplesJni(ByteBuffer raw, int position, int frames);
    private native int getFrameGainsJni(ByteBuffer arrData, int blockCodecFrames, int trackIndex);
    public native int renderAudio(String output_path);

    public JNI(Context context) {
    }

    public interface JniCallback {
        void onProgress(int percent);
        void onError(String error);
        void onComplete(String outputPath);
        void onCancelled();
    }

    /**
     * Requests raw audio samples asynchronously.
     * @param callback see JniCallback above
     */
    public void requestRawSamples(ByteBuffer byteBuffer, int position, int frames, JniCallback callback) {
        this.mode = 0;
        this.callback = null;

        this.callback = callback;
        executeAsync(byteBuffer, position, frames);
    }

    /**
     * Runs the progress callback on the calling thread and returns the shared cancel flag.
     */
    public boolean updateJniWorkProgress(int percent) {
        if(callback != null)
            callback.onProgress(percent);
        return cancelled;
    }

    private String executeCurrentMode(int mode, Object... args) {
        switch (mode) {
            case 0:
                // mode 0 = retrieve audio raw data
                return String.valueOf(getRawSamplesJni((ByteBuffer)args[0], (Integer)args[1], (Integer)args[2]));
            case 1:
                // mode 1 = retrieve frame gains
                getFrameGainsJni((ByteBuffer)args[0], (Integer)args[1], (Integer)args[2]);
                // The mode 1 result is discarded, so dispatchResult sees "" and treats it as 0,
                // which leads to onComplete.
                break;
            case 2:
                // mode 2 = render output file
                return String.valueOf(renderAudio((String) args[0]));
            default:
                return "";
        }

        return "";
    }

    /**
     * Runs synchronously on the caller's thread after seeking to sample 0, and returns true if
     * cancelled during the render.
     */
    public boolean renderToFile(String outputFilePath, JniCallback callback) {
        this.mode = 2;
        seekAudioSample(0,MainActivity.viewMode, MainActivity.dimensions);
        this.callback = callback;

        clearCancelFlag();

        String message = executeCurrentMode(mode, outputFilePath);
        dispatchResult(callback, message, outputFilePath);

        return cancelled;
    }

    /**
     * Requests waveform frame gain info asynchronously.
     * @param callback see JniCallback above
     */
    public void requestFrameGains(ByteBuffer byteBuffer, int blockCodecFrames, int trackIndex, JniCallback callback) {
        this.mode = 1;
        this.callback = null;

        this.callback = callback;
        executeAsync(byteBuffer, blockCodecFrames, trackIndex);
    }

    /**
     * A non-numeric message counts as 0. Only -100 means cancelled. Async modes pass a null output
     * path to onComplete.
     */
    private void dispatchResult(JniCallback callback, final String message, String outputPath) {
        if(callback != null) {
            if (cancelled) {
                callback.onError(message);
            } else {
                int resultCode;
                if(StorageUtils.isNumeric(message))
                    resultCode = Integer.parseInt(message);
                else
                    resultCode = 0;
                if (resultCode == -100) {
                    callback.onCancelled();
                }else
                    callback.onComplete(outputPath);
            }
        }
    }

    public static void cancelAll() {
        cancelled = true;
        JNI.setCancelled(true);
    }

    /**
     * Keeps the Java flag and the native flag in step.
     */
    public static void setCancelled(boolean cancelled) {
        JNI.cancelled = cancelled;
        stopItJni(cancelled);
    }

    private static native void stopItJni(boolean cancelled);

    private void clearCancelFlag() {
        JNI.setCancelled(false);
    }

    /**
     * Each request gets a new thread, but the shared lock lets only one native job run at a time.
     * mode and callback are taken here, so each job runs its own mode and gets its own result even
     * when a later request comes before it runs; its callback is set again then, for its progress.
     */
    private void executeAsync(final Object... args) {
        clearCancelFlag();
        final int jobMode = mode;
        final JniCallback jobCallback = callback;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    callback = jobCallback;
                    final String result = executeCurrentMode(jobMode, args);

                    JNI.this.postResult(result, jobCallback);
                }
            }
        }).start();
    }

    private void postResult(final String result, final JniCallback callback) {
        /*
            Uses the handler to dispatch the execution result
            on the handler's thread
         */
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchResult(callback, result, null);
            }
        });
    }
}
