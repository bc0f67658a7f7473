/*
 * Drives song creation end to end under Robolectric: the studio's save button opens the naming
 * dialog, its create button replaces the studio with CreatingAudioFragment, that fragment starts
 * AudioCreatorService, and the service's worker thread renders the two loaded tones into a row of
 * the test media provider. Each test calls the helpers in one order: openNameDialogOnTwoTracks,
 * chooseAndCreate, optionally the cancel button, startService, then finish. The assertions then
 * read the screen, the stored row and file, the notification and the library database.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audio.RawAudioInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.creator.CreatingAudioFragment;

@RunWith(RobolectricTestRunner.class)
public class CreateSongTest {

    /**
     * Gives each test a fresh folder for the generated WAV tones and for the copies that
     * assertDecodes reads back.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openNameDialogOnTwoTracks; current, click and clickAlert all read it, so that helper
     * has to run first in every test.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // MainActivity.pendingUri and libraryDatabase are static and are checked by the
        // assertions, so each test begins from TestSupport.reset rather than from what an earlier
        // test left.
        TestSupport.reset();
        // The rendering flag is static (NativeEngineTest stops it to cancel a render), so each
        // test allows rendering again before it creates anything.
        AudioCreatorService.resumeRendering();
        // Registers MediaStoreProvider under the "media" authority, so the MediaStore uris the app
        // writes and queries reach this provider; the first test asserts that authority on the
        // saved song.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Audio read access lets the app load the library, and notification access lets the
        // service post the progress notification read below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void m4aSongEndsOnTheDonePanelInMySongsAndTheNotificationReopensIt() throws Exception {
        openNameDialogOnTwoTracks();
        chooseAndCreate("Duet", 1);
        CreatingAudioFragment screen = (CreatingAudioFragment) current();
        // The action bar takes the song's name as soon as the creating screen shows.
        assertEquals("Duet", activity.getSupportActionBar().getTitle().toString());

        // cancel holds the render at its first progress report; "no" lets it go on
        click(R.id.cancel_creation);
        // The service starts only after cancel was pressed, so the render pauses at its first
        // report and the notification can be inspected while it waits.
        ServiceController<AudioCreatorService> service = startService();
        NotificationManager notifications = service.get().getSystemService(NotificationManager.class);
        // The screen's percent and the notification are updated separately, so both are polled
        // before either is read.
        TestSupport.waitFor("the first progress", () -> "0%".equals(text(screen, R.id.left_text))
                && shadowOf(notifications).getNotification(AudioCreatorService.renderingNotificationId) != null);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Notification progress = shadowOf(notifications).getNotification(AudioCreatorService.renderingNotificationId);
        // The notification text is the rendering string with the percent appended, here "0%".
        assertEquals(app.getString(R.string.rendering) + "0%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Kept from the foreground notification while the service still runs; it reopens the app
        // further down.
        PendingIntent tap = shadowOf(service.get()).getLastForegroundNotification().contentIntent;
        // Answering with alert_cancel lets the paused render go on; finish then waits until the
        // service stops itself.
        clickAlert(R.id.alert_cancel);
        finish(service);

        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.cv_created_panel).getVisibility());
        Uri uri = MainActivity.pendingUri;
        assertEquals("media", uri.getAuthority());
        // The default of true makes this fail unless the finished render wrote false to the
        // "rendering" preference.
        assertFalse(StorageUtils.getBooleanPref(app, "rendering", true));
        // Quality index 1 produced an MP4 container, so the copy must start with an ftyp box and
        // decode to about half a second.
        assertDecodes(uri, ".m4a");
        try (Cursor row = app.getContentResolver().query(uri, new String[]{"_display_name", "mime_type"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The display name is the chosen name plus the quality's extension.
            assertEquals("Duet.m4a", row.getString(0));
            assertEquals("audio/m4a", row.getString(1));
        }

        // the progress notification opens the app on this screen
        assertTrue(shadowOf(tap).isActivityIntent());
        // Building a new activity from the PendingIntent's saved intent shows where a tap on the
        // notification lands.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, shadowOf(tap).getSavedIntent()).setup().get();
        TestSupport.idle();
        Fragment shown = reopened.getSupportFragmentManager().findFragmentById(R.id.fr_container);
        assertTrue(shown instanceof CreatingAudioFragment);
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.cv_created_panel).getVisibility());

        // share: a FileProvider uri through the chooser
        click(R.id.video_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream extra is the uri offered to other apps.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dranolio.karaokemode.provider", shared.getAuthority());

        // Makes every source the shadow player opens report a 1000 ms duration with no preparation
        // delay, so the player dialog can open on the new song.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(R.id.video_play);
        TestSupport.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("playerDialog"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playerDialog")).dismiss();
        TestSupport.idle();

        // The list of the user's songs then holds exactly the new song, shown by its name without
        // the extension.
        click(R.id.goto_my_audios);
        RecyclerView list = current().getView().findViewById(R.id.videos_list);
        TestSupport.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Duet", ((TextView) list.getChildAt(0).findViewById(R.id.vid_title)).getText().toString());
    }

    @Test
    public void emptyNameIsRefusedThenMp3SongIsCreated() throws Exception {
        View dialog = openNameDialogOnTwoTracks();
        ((EditText) dialog.findViewById(R.id.video_name)).setText("");
        // An empty name keeps the dialog open with the empty_name error and no creating screen.
        dialog.findViewById(R.id.create_video).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_msg_cont).getVisibility());
        assertEquals(app.getString(R.string.empty_name), ((TextView) dialog.findViewById(R.id.error_msg)).getText().toString());
        assertFalse(current() instanceof CreatingAudioFragment);

        // chooseAndCreate finds the dialog again by its "VideoName" tag, which shows it stayed
        // open after the refusal.
        chooseAndCreate("Solo", 0);
        // Without a cancel the render runs straight to the end, so the service can be finished at
        // once.
        finish(startService());
        assertTrue(MainActivity.pendingUri != null);
        // Quality index 0 gives MP3, checked by an ID3 tag or a leading frame sync byte.
        assertDecodes(MainActivity.pendingUri, ".mp3");
    }

    @Test
    public void cancelWithYesStopsTheRenderAndLeavesNoSong() throws Exception {
        openNameDialogOnTwoTracks();
        chooseAndCreate("Dropped", 1);
        click(R.id.cancel_creation);
        ServiceController<AudioCreatorService> service = startService();
        // Gives the service's worker thread time to start the render before the question is
        // answered.
        Thread.sleep(200);
        // Answering alert_ok ends the render; the studio comes back and neither the recordings
        // table nor the media store gains a row.
        clickAlert(R.id.alert_ok);
        finish(service);

        assertTrue(current() instanceof SingKsFragment);
        assertNull(MainActivity.pendingUri);
        try (Cursor rows = MainActivity.libraryDatabase.rawQuery("SELECT * FROM recordings", null)) {
            assertEquals(0, rows.getCount());
        }
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void removingTheTaskWhileTheCancelQuestionShowsStopsTheRender() throws Exception {
        openNameDialogOnTwoTracks();
        chooseAndCreate("Swiped", 1);
        click(R.id.cancel_creation);
        ServiceController<AudioCreatorService> service = startService();
        Thread.sleep(200);
        // Removing the task while the cancel question is open ends the render like a yes answer,
        // so no song uri is set.
        service.get().onTaskRemoved(null);
        finish(service);
        assertNull(MainActivity.pendingUri);
    }

    /** Opens the studio with a voice and a music tone in the engine and taps its save button. */
    private View openNameDialogOnTwoTracks() throws Exception {
        activity = TestSupport.startMain().get();
        activity.openKaraokeStudio();
        TestSupport.idle();
        // as SingKsFragment.loadVoiceTrack hands both tracks to the engine
        assertEquals(2, JNI.setAudioSources(new String[]{wav("voice", 440), wav("music", 220)}, new int[]{0, 1}));
        click(R.id.qm_save);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VideoName");
        // The dialog window's root view, from which callers reach the name field, the spinner, the
        // error views and the create button.
        return dialog.getDialog().findViewById(R.id.video_name).getRootView();
    }

    private void chooseAndCreate(String name, int quality) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VideoName");
        View view = dialog.getDialog().findViewById(R.id.video_name).getRootView();
        ((Spinner) view.findViewById(R.id.quality_spinner)).setSelection(quality);
        TestSupport.idle();
        ((EditText) view.findViewById(R.id.video_name)).setText(name);
        view.findViewById(R.id.create_video).performClick();
        TestSupport.idle();
        assertTrue(current() instanceof CreatingAudioFragment);
        // The naming dialog is gone once the creating screen replaced the studio.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("VideoName"));
    }

    /** The fragment starts the service on a thread; the service is then run with the intent it sent. */
    private ServiceController<AudioCreatorService> startService() throws Exception {
        // The fragment starts the service from another thread, so the started intent is polled
        // for.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, from the exact intent
        // the fragment sent.
        return Robolectric.buildService(AudioCreatorService.class, intent).create().startCommand(0, 1);
    }

    /** The render runs on the service's worker thread; its broadcasts reach the screen once it stopped. */
    private void finish(ServiceController<AudioCreatorService> service) throws Exception {
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        TestSupport.idle();
    }

    private void assertDecodes(Uri uri, String extension) throws Exception {
        // The native decoder takes file paths, so the content uri is copied into a real file
        // first.
        File copy = tmp.newFile("song" + extension);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        byte[] head = new byte[8];
        System.arraycopy(Files.readAllBytes(copy.toPath()), 0, head, 0, 8);
        // An MP4 file begins with a four-byte box size followed by the box type, so bytes 4 to 7
        // hold the type.
        if (extension.equals(".m4a"))
            assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        else
            assertTrue(new String(head, 0, 3, "US-ASCII").equals("ID3") || (head[0] & 0xff) == 0xff);
        // The copy alone is loaded on track 0 so its decoded length can be read.
        assertEquals(1, JNI.setAudioSources(new String[]{copy.getPath()}, new int[]{0}));
        RawAudioInfo info = new JNI(app).getRawAudioInfo(0);
        // Each tone is 22050 frames long, so the song should decode to about that; the margin of
        // 4095 frames absorbs codec padding and framing.
        assertTrue("frames " + info.estimatedNumSamples, Math.abs(info.estimatedNumSamples - 22050) < 4096);
    }

    /** Half a second of a 16-bit 44.1 kHz tone. */
    private String wav(String name, int hz) throws Exception {
        // 22050 samples at 44100 Hz make half a second.
        short[] mono = new short[22050];
        for (int i = 0; i < mono.length; i++)
            mono[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100));
        return TestSupport.wav(tmp.newFile(name + ".wav"), mono);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fr_container);
    }

    private void click(int id) {
        current().getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    private void clickAlert(int id) {
        activity.customAlert.getDialog().findViewById(id).performClick();
        TestSupport.idle();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Polls every 50 ms up to 300 times, about 15 s, then checks once more so a condition met at
     * the last poll still passes and a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
