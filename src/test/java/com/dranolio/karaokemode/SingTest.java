/*
 * Exercises SingFragment through MainActivity under Robolectric. setUp puts one video into Recent,
 * fixes the YouTube player fragment's length at 10 s through its static fields, and registers a 10
 * s media entry for the take's path so MediaPlayer can open the file the recorder names. Each test
 * opens the screen by clicking a list row, drives it with clicks on its views and advances the
 * main looper's clock with idleFor. It then checks panel visibility, the fragment's fields and the
 * recordings table. tearDown restores the player's static duration and initialization result,
 * which would otherwise carry into later tests.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The YouTube sing screen, opened as a user does it: a Recent row, then record, play the
 * take back, save it, and reopen it from My clips.
 */
@RunWith(RobolectricTestRunner.class)
public class SingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    // Recorder writes the take into the files dir (no external storage here), named by the video
    // id: the title's "/" would point into a folder that does not exist.
    private File take;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Granted before the activity starts, so tapping record needs no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A 10 s video: a playback or a take ends once the looper clock passes this length, which
        // the idleFor(10_000) calls rely on.
        YouTubePlayerSupportFragment.videoDurationMillis = 10_000;
        VideoStore.addToRecent(context, new Video(context, "dQw4w9WgXcQ", "Paper Lanterns / Live Duet"));
        take = new File(context.getFilesDir(), "dQw4w9WgXcQ.m4a");
        // ShadowMediaPlayer only prepares data sources it has MediaInfo for; this one is 10 000 ms
        // long with no preparation delay and is registered for the take's path before anything is
        // recorded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        activity = TestSupport.startMain().get();
    }

    @After
    public void tearDown() {
        // Restores the values other tests expect: a 240 s video and a successful initialization.
        YouTubePlayerSupportFragment.videoDurationMillis = 240_000;
        YouTubePlayerSupportFragment.initializationResult = YouTubeInitializationResult.SUCCESS;
    }

    @Test
    public void recordThenStopGivesATakeThatPlaysWithTheVideoAndIsDroppedUnsaved() throws Exception {
        // Before recording, only the record button shows, not the ready panel.
        SingFragment sing = openRow(0);
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.record).getVisibility());
        assertEquals(View.GONE, sing.rootView.findViewById(R.id.ready_panel).getVisibility());

        click(sing, R.id.record);
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.stop).getVisibility());
        assertEquals(View.GONE, sing.rootView.findViewById(R.id.record).getVisibility());
        // Advances the main looper's clock by 2 s, so the stop comes while a take is running.
        idleFor(2000);
        // The stop also asks the interstitial ad stand-in, whose load fails: the screen goes on.
        click(sing, R.id.stop);
        // hasPendingAudio and pendingAudioPath mark a take that exists but is not saved, which
        // leaving the screen later deletes.
        assertTrue(sing.hasPendingAudio);
        assertEquals(take.getAbsolutePath(), sing.pendingAudioPath);
        assertEquals(View.GONE, sing.rootView.findViewById(R.id.recording_panel).getVisibility());
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.ready_panel).getVisibility());
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.save).getVisibility());

        // Play: the voice runs with the video, and stops at the video's end.
        click(sing, R.id.play);
        assertTrue(sing.mediaPlayer.isPlaying());
        // After 10 s of looper time, the video's end stops the voice player too.
        idleFor(10_000);
        assertFalse(sing.mediaPlayer.isPlaying());

        // Record again: the video's end closes the new take.
        click(sing, R.id.record_again);
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.stop).getVisibility());
        // There is no stop click: the 10 s video length alone ends the new take.
        idleFor(10_000);
        assertTrue(sing.hasPendingAudio);
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.ready_panel).getVisibility());

        // Leaving the screen deletes the unsaved take.
        assertTrue(take.createNewFile());
        back();
        assertFalse(take.exists());
        assertTrue(current() instanceof MainPagerFragment);
    }

    @Test
    public void delaySliderMovesTheVoiceAndShowsTheDelay() {
        SingFragment sing = recordTake();
        TextView delay = sing.rootView.findViewById(R.id.delay);

        // The delay bar maps progress to seconds as (progress - 10) / 10: 13 gives 0.3 s here, and
        // 5 gives -0.5 s below.
        sing.syncBar.setProgress(13);
        TestSupport.idle();
        assertEquals("0.3s", delay.getText().toString());
        // A positive delay seeks the voice forward, so 0.3 s puts the player at 300 ms.
        assertEquals(300, sing.mediaPlayer.getCurrentPosition());

        // A negative delay starts the voice that much after the video.
        sing.syncBar.setProgress(5);
        assertEquals("-0.5s", delay.getText().toString());
        click(sing, R.id.play);
        // With -0.5 s the voice waits: it is not playing right after the click, then plays from 0
        // once 500 ms of looper time have passed.
        assertFalse(sing.mediaPlayer.isPlaying());
        idleFor(500);
        assertTrue(sing.mediaPlayer.isPlaying());
        assertEquals(0, sing.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void savedTakeIsListedInMyClipsAndReopensWithItsVolumeAndDelay() throws Exception {
        SingFragment sing = recordTake();
        // The take file must exist for the saved clip to keep it, which take.exists() checks after
        // leaving.
        assertTrue(take.createNewFile());
        // Volume 40 and delay step 13 are read back below, as 40 and 300 ms in the stored row and
        // as the restored bar positions.
        sing.voiceVolumeBar.setProgress(40);
        sing.syncBar.setProgress(13);
        click(sing, R.id.save);
        // The save dialog is a child fragment of SingFragment tagged saveDialog; its name field
        // becomes the clip's title.
        DialogFragment saveDialog = (DialogFragment) sing.getChildFragmentManager().findFragmentByTag("saveDialog");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) saveDialog.getDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("My take");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(View.GONE, sing.rootView.findViewById(R.id.save).getVisibility());

        back();
        // Unlike the unsaved take in the first test, the saved file survives leaving the screen.
        assertTrue(take.exists());
        // Reads the row straight from MainActivity's static database; the delay is stored in
        // milliseconds, so step 13 comes back as 300.
        try (Cursor row = MainActivity.libraryDatabase.rawQuery(
                "SELECT title_vid2, path, type, voice_volume, delay FROM recordings", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("My take", row.getString(0));
            assertEquals(take.getAbsolutePath(), row.getString(1));
            assertEquals(0, row.getInt(2));
            assertEquals(40, row.getInt(3));
            assertEquals(300, row.getInt(4));
        }

        // The My clips row reopens the clip ready to play, its volume and delay restored.
        SingFragment clip = openRow(2);
        assertEquals(take.getAbsolutePath(), clip.video.getPath());
        assertEquals(View.VISIBLE, clip.rootView.findViewById(R.id.ready_panel).getVisibility());
        assertEquals(View.GONE, clip.rootView.findViewById(R.id.save).getVisibility());
        assertEquals(40, clip.voiceVolumeBar.getProgress());
        assertEquals(13, clip.syncBar.getProgress());
        assertEquals("0.3s", ((TextView) clip.rootView.findViewById(R.id.delay)).getText().toString());
        click(clip, R.id.play);
        assertTrue(clip.mediaPlayer.isPlaying());
        // The restored 300 ms delay seeks the voice player as it starts.
        assertEquals(300, clip.mediaPlayer.getCurrentPosition());
        back();

        // Its "sing" item starts a fresh take on the same video.
        RowMenuTest.row(activity, 2, 0).findViewById(R.id.options).performClick();
        TestSupport.idle();
        // The row menu shows as a popup window whose content is a ListView of MenuItems; the loop
        // clicks the one whose id is popup_sing.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.popup_sing)
                items.performItemClick(null, i, i);
        TestSupport.idle();
        SingFragment again = (SingFragment) current();
        // The new take keeps the clip's video id but has no path and no media player, so it starts
        // at the record step.
        assertEquals("dQw4w9WgXcQ", again.video.getVideoId());
        assertNull(again.video.getPath());
        assertNull(again.mediaPlayer);
        assertEquals(View.VISIBLE, again.rootView.findViewById(R.id.record).getVisibility());
    }

    @Test
    public void youTubeInitializationFailureShowsItsErrorAndLeavesTheScreen() {
        // SERVICE_MISSING makes the player's initialization fail, so opening the row shows the
        // error dialog.
        YouTubePlayerSupportFragment.initializationResult = YouTubeInitializationResult.SERVICE_MISSING;
        openRow(0);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(current() instanceof MainPagerFragment);

        // Cancelling (back key) also calls the dismiss listener: the screen is left once only.
        openRow(0);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestSupport.idle();
        assertTrue(current() instanceof MainPagerFragment);
        // A second pop would have left the pager as well and finished MainActivity.
        assertFalse(activity.isFinishing());
    }

    /**
     * Records a 2 s take on Recent row 0 and stops it, leaving the ready panel with a pending
     * take.
     */
    private SingFragment recordTake() {
        SingFragment sing = openRow(0);
        click(sing, R.id.record);
        idleFor(2000);
        click(sing, R.id.stop);
        return sing;
    }

    /**
     * tab picks the main pager's page as RowMenuTest.row does; clicking the row puts a
     * SingFragment into fr_container.
     */
    private SingFragment openRow(int tab) {
        RowMenuTest.row(activity, tab, 0).performClick();
        TestSupport.idle();
        return (SingFragment) current();
    }

    /**
     * Each click is followed by an idle, so posted UI work has run before the caller asserts.
     */
    private static void click(SingFragment sing, int id) {
        sing.rootView.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * Moves the paused main looper's clock forward, running everything scheduled up to then, such
     * as the end of the 10 s video.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Goes through the OnBackPressedDispatcher so the fragments' back callbacks run, as a back key
     * would.
     */
    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.idle();
    }

    /**
     * Returns the fragment shown in fr_container: the pager or the sing screen.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fr_container);
    }
}
