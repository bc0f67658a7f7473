package com.dranolio.karaokemode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
