/*
 * Drives MainActivity under Robolectric to check the player dialog opened from a row on the tab at
 * index 3, and the microphone permission flow of the sing screen's record button. Each test seeds
 * storage after TestSupport.reset and then starts the main screen. Time moves only when the test
 * idles the main looper. Playback positions therefore advance by exactly the idled milliseconds,
 * so asserts can compare them to sums such as start + 2000. The helpers record and answer work as
 * a pair: record taps the button and returns the new permission request, and answer feeds a result
 * for that request back to the activity.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The player dialog of a My songs row plays, pauses and seeks. An action that needs a
 * permission (the sing screen's record button) asks for it, explains it after a denial, and goes
 * on only when it is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerAndPermissionTest {

    /**
     * The application context, used for storage paths, string resources and the seeded videos.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned by each test when it starts the main screen; the private helpers read it, so they
     * only work after that.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test and ahead of any seeding, so the reset cannot wipe what a test
        // stores.
        TestSupport.reset();
    }

    @Test
    public void playerDialogPlaysPausesAndSeeks() throws Exception {
        // An empty file is enough here, because the player's length of 65000 ms is registered
        // through TestSupport.playable and is not read from the file.
        File song = new File(StorageUtils.getStorageDir(context, null), "Tune.m4a");
        new FileOutputStream(song).close();
        Uri uri = Uri.fromFile(song);
        Video mix = new Video(context, "", "Tune");
        mix.setPath(uri.toString());
        // With type 1, the recording is listed on the tab at index 3, which is where the row below
        // is taken from.
        mix.setType(1);
        new VideoStore(context).addRecording(mix);
        // Registers a 65000 ms length for this URI with the shadow player; the slider's maximum is
        // checked against it.
        TestSupport.playable(context, uri, 65000);
        activity = TestSupport.startMain().get();

        // Row 0 of tab 3 is the only seeded recording; choosing Play in its menu opens the dialog
        // tagged playerDialog.
        RowMenuTest.choose(RowMenuTest.row(activity, 3, 0), R.id.popup_play);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playerDialog");
        View view = dialog.getView();
        // The dialog's private mediaPlayer is read by reflection, so the test can query its
        // playing state and position directly.
        Field field = PlayerDialog.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(dialog);
        ImageButton button = view.findViewById(R.id.player_play_pause);
        SeekBar bar = view.findViewById(R.id.player_slider);
        TextView time = view.findViewById(R.id.player_curr_time);
        assertEquals(65000, bar.getMax());

        // It plays at once; the bar and the time follow.
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Later positions are checked against this reading, not against zero.
        int start = player.getCurrentPosition();
        // Idling 2000 ms moves both the player and the dialog's updates by exactly that amount;
        // 2000 ms shows as 0:02.
        idleFor(2000);
        assertEquals(start + 2000, player.getCurrentPosition());
        assertEquals(start + 2000, bar.getProgress());
        assertEquals("0:02", time.getText().toString());

        // A drag while playing seeks and plays on.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Starting a drag pauses playback even though the player was playing.
        drag.onStartTrackingTouch(bar);
        assertFalse(player.isPlaying());
        // setProgress alone does not reach the listener, so onProgressChanged is called by hand
        // with fromUser true, as a real drag would; 30000 ms shows as 0:30.
        bar.setProgress(30000);
        drag.onProgressChanged(bar, 30000, true);
        assertEquals("0:30", time.getText().toString());
        // Playback was on when the drag began, so releasing the bar seeks to its progress and
        // resumes playing.
        drag.onStopTrackingTouch(bar);
        TestSupport.idle();
        assertTrue(player.isPlaying());
        // The 50 ms tolerance allows for the idle after the release carrying the position a little
        // past 30000.
        assertEquals(30000, player.getCurrentPosition(), 50);

        // Pause holds the position; a drag while paused seeks without playing.
        button.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        // While paused, idling for 1000 ms must leave this position unchanged.
        int paused = player.getCurrentPosition();
        idleFor(1000);
        assertEquals(paused, player.getCurrentPosition());
        // This drag skips onProgressChanged, so the release alone must seek to the 60000 set on
        // the bar.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(60000);
        drag.onStopTrackingTouch(bar);
        TestSupport.idle();
        assertFalse(player.isPlaying());
        assertEquals(60000, player.getCurrentPosition());

        // Play runs to the end, which rewinds to the start.
        button.performClick();
        assertTrue(player.isPlaying());
        // Starting from 60000 of 65000, idling 7000 ms passes the end; completion stops the
        // player, rewinds it to 0 and shows the play icon again.
        idleFor(7000);
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(R.drawable.ic_play_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());

        // 59.7 s rounds up into the minutes.
        dialog.dismiss();
        // Short.m4a is not created here; only its URI is registered as playable, with a length of
        // 59700 ms.
        File shorter = new File(song.getParentFile(), "Short.m4a");
        TestSupport.playable(context, Uri.fromFile(shorter), 59700);
        // 59700 ms is 59.7 s, and the total time shows 1:00 rather than 0:59, so the length is
        // rounded to 60 s and not cut down.
        activity.playItem(activity.createPlayerItem(shorter.getPath()));
        TestSupport.idle();
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playerDialog");
        assertEquals("1:00", ((TextView) dialog.getView().findViewById(R.id.player_tot_time)).getText().toString());
    }

    @Test
    public void aSourceThatCannotBeOpenedClosesThePlayerWithAnError() {
        activity = TestSupport.startMain().get();
        String path = new File(StorageUtils.getStorageDir(context, null), "Missing.m4a").getAbsolutePath();
        // The shadow player throws IOException for this data source, which is built from the same
        // file URI that playItem opens for this path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.fromFile(new File(path))), new IOException());

        activity.playItem(activity.createPlayerItem(path));
        TestSupport.idle();
        // When the source fails, the dialog is removed and the generic error toast is shown.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("playerDialog"));
        assertEquals(context.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordAsksForTheMicrophoneAndGoesOnOnlyWhenGranted() throws Exception {
        // One recent video gives the Recent tab a row from which to open the sing screen.
        VideoStore.addToRecent(context, new Video(context, "dQw4w9WgXcQ", "Take"));
        activity = TestSupport.startMain().get();
        ShadowActivity shadow = shadowOf(activity);
        // Tapping row 0 of tab 0 shows the sing screen in fr_container.
        RowMenuTest.row(activity, 0, 0).performClick();
        TestSupport.idle();
        SingFragment sing = (SingFragment) current();

        // Denied without a rationale: nothing more happens.
        ShadowActivity.PermissionsRequest request = record(sing);
        // With no rationale set, a denial leaves the record button showing and opens no
        // explanation dialog.
        answer(request, PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.record).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("mPermissionExplanationDialog"));

        // Denied with a rationale: the explanation, whose grant button asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The rationale flag set on the package manager shadow makes this denial open the
        // explanation dialog.
        request = record(sing);
        answer(request, PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.record).getVisibility());
        assertFalse(sing.isRecording);
        DialogFragment explanation = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mPermissionExplanationDialog");
        View body = explanation.getDialog().findViewById(R.id.tv_body);
        assertEquals(context.getString(R.string.record_rationale_permission), ((TextView) body).getText().toString());
        // Grant in the explanation sends a new request instead of recording; the record button
        // stays visible until a grant result arrives.
        explanation.getDialog().findViewById(R.id.btn_grant).performClick();
        TestSupport.idle();
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        // assertNotSame proves a fresh request was made, rather than the earlier request still
        // being the last one.
        assertNotSame(request, again);
        assertEquals(Manifest.permission.RECORD_AUDIO, again.requestedPermissions[0]);
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.record).getVisibility());

        // Granted: the take starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is both granted on the application shadow and reported as granted, so the
        // fragment sees it however it checks; the record button then hides and the stop button
        // shows.
        answer(again, PackageManager.PERMISSION_GRANTED);
        assertEquals(View.GONE, sing.rootView.findViewById(R.id.record).getVisibility());
        assertEquals(View.VISIBLE, sing.rootView.findViewById(R.id.stop).getVisibility());
    }

    /**
     * Returns the request made by one tap on record; comparing it with the last request before the
     * tap proves that the tap itself asked for RECORD_AUDIO.
     */
    private ShadowActivity.PermissionsRequest record(SingFragment sing) {
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        sing.rootView.findViewById(R.id.record).performClick();
        TestSupport.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(before, request);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        return request;
    }

    /**
     * Delivers the answer straight to the activity, using the request's own code and permissions
     * and a single result, then idles so the fragment can act on it.
     */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        TestSupport.idle();
    }

    /**
     * The fragment currently shown in the main container.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fr_container);
    }

    /**
     * Runs the main-looper tasks that fall due within the given span, moving the clock forward by
     * that span.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
