package com.dranolio.karaokemode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app keeps its database and preferences in static fields, which outlive a test in the shared
 * sandbox: each test starts from none.
 */
final class TestSupport {

    static void reset() throws Exception {
        Field instance = KaraokeDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        KaraokeDbHelper helper = (KaraokeDbHelper) instance.get(null);
        if (helper != null)
            helper.close();
        instance.set(null, null);
        MainActivity.libraryDatabase = null;
        MainActivity.recentDatabase = null;
        MainActivity.audioDatabaseHelper = null;
        MainActivity.pendingUri = null;
        AddSharedVideoService.prefs = null;
        // FileProvider keeps the roots of the first test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // and LocalBroadcastManager the receivers of earlier tests' activities.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Idles the main looper until the condition holds, for work that other threads finish.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Writes mono 44.1 kHz 16-bit PCM as a WAV file; returns its path.
     */
    static String wav(File file, short[] mono) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44 + mono.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + mono.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(mono.length * 2);
        for (short v : mono)
            b.putShort(v);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file.getPath();
    }

    /**
     * Lets the host's MediaPlayer open the uri, and its metadata give that duration.
     */
    static void playable(Context context, Uri uri, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(ms, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
    }

    /** frame `at` of the engine's mix (left channel) */
    static int mixAt(Context context, int at) throws InterruptedException {
        ByteBuffer buffer = ByteBuffer.allocateDirect(4);
        boolean[] done = {false};
        new JNI(context).requestRawSamples(buffer, at, 1, new JNI.JniCallback() {
            public void onProgress(int progress) {
            }

            public void onError(String error) {
            }

            public void onComplete(String result) {
                done[0] = true;
            }

            public void onCancelled() {
            }
        });
        waitFor("the mix", () -> done[0]);
        return buffer.asShortBuffer().get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
