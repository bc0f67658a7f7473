package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audio.AudioPlayer;
import com.dranolio.audio.WaveformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The Karaoke Studio from MainActivity's menu, on WAV files written here: the music is a falling
 * ramp and the voice a rising one (value = -frame / 8 and frame / 8 for the first 5.9 s, 44100 Hz
 * mono), so a frame of the mix at full levels tells the voice trim and the music offset apart:
 * (trim - offset) / 8. The music is a media-store row (MediaStoreProvider), the voice a recording.
 */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {

    private static final int RATE = 44100;
    // long enough that the player's thread cannot reach the end (and complete) within the test
    private static final int SECONDS = 30;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private String musicPath, voicePath;
    private Uri songUri;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        SingKsFragment.volumeLevel = 0;
        JNI.updateGlobalVolume(new float[]{0.5f, 0f}, 2);
        JNI.seekAudioSample(0, 0, new int[]{0, 0});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        musicPath = wav("music.wav", -1);
        voicePath = wav("voice.wav", 1);
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, musicPath);
        song.put(MediaStore.Audio.Media.TITLE, "Backing track");
        songUri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        activity = TestSupport.startMain().get();
        Video take = new Video(activity, "", "My take");
        take.setPath(voicePath);
        new VideoStore(activity).addRecording(take);
    }

    @After
    public void tearDown() {
        JNI.releaseAudioSource(musicPath);
        JNI.releaseAudioSource(voicePath);
    }

    /** SECONDS of mono 16-bit PCM, value sign * (frame % 2^18) / 8 */
    private String wav(String name, int sign) throws Exception {
        short[] mono = new short[SECONDS * RATE];
        for (int i = 0; i < mono.length; i++)
            mono[i] = (short) (sign * (i % 262144) / 8);
        return TestSupport.wav(tmp.newFile(name), mono);
    }

    private SingKsFragment studio() {
        return (SingKsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fr_container);
    }

    private View view(int id) {
        return studio().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        View v = view(id);
        return v.isShown();
    }

    /** taps the first row of the list in the dialog with that tag, once it has one */
    private void pickFirstRow(String dialogTag) throws InterruptedException {
        firstRow(dialogTag).performClick();
        TestSupport.idle();
    }

    private View firstRow(String dialogTag) throws InterruptedException {
        TestSupport.waitFor("rows of " + dialogTag, () -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
            if (dialog == null || ((DialogFragment) dialog).getDialog() == null)
                return false;
            RecyclerView list = ((DialogFragment) dialog).getDialog().findViewById(R.id.list_audios);
            return list != null && list.getChildCount() > 0;
        });
        RecyclerView list = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(dialogTag)).getDialog().findViewById(R.id.list_audios);
        return list.getChildAt(0);
    }

    /** drags the ruler so that its value moves by ticks (positive: up) */
    private void dragRuler(int rulerId, int ticks) {
        View ruler = view(rulerId);
        float spacing = 32 * ruler.getResources().getDisplayMetrics().density;
        float x = ruler.getWidth() / 2f, y = ruler.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - Math.signum(ticks) * 40, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - Math.signum(ticks) * 40 - ticks * spacing, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x - Math.signum(ticks) * 40 - ticks * spacing, y, 0));
        TestSupport.idle();
    }

    private static AudioPlayer player(Object controller) throws Exception {
        java.lang.reflect.Field f = controller.getClass().getDeclaredField("player");
        f.setAccessible(true);
        return (AudioPlayer) f.get(controller);
    }

    private static android.media.AudioTrack track(Object controller) throws Exception {
        java.lang.reflect.Field f = AudioPlayer.class.getDeclaredField("track");
        f.setAccessible(true);
        return (android.media.AudioTrack) f.get(player(controller));
    }

    @Test
    public void thePickersPlayTheirRowsInThePlayerDialog() throws Exception {
        for (Uri uri : new Uri[]{songUri, Uri.fromFile(new File(voicePath))}) {
            TestSupport.playable(activity, uri, SECONDS * 1000);
        }
        shadowOf(activity).clickMenuItem(R.id.action_open_studio);
        TestSupport.idle();

        // a device song (its media-store row), then a recorded voice (its file)
        view(R.id.add_karaoke).performClick();
        // a space typed in the search box leaves the query, and the rows, as they are
        View row = firstRow("mSelectAudioDialogFragment");
        RecyclerView.Adapter<?> rows = ((RecyclerView) row.getParent()).getAdapter();
        int count = rows.getItemCount();
        ((TextView) row.getRootView().findViewById(R.id.search_query)).setText(" ");
        TestSupport.idle();
        assertEquals(count, rows.getItemCount());
        row.findViewById(R.id.play_audio).performClick();
        TestSupport.idle();
        assertPlayerShows("Backing track");
        view(R.id.add_recording_voice).performClick();
        firstRow("mSelectVoiceDialogFragment").findViewById(R.id.play_voice).performClick();
        TestSupport.idle();
        assertPlayerShows("voice");
    }

    private void assertPlayerShows(String title) {
        DialogFragment player = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playerDialog");
        assertEquals(title, ((TextView) player.requireView().findViewById(R.id.player_title)).getText().toString());
        assertEquals("0:" + SECONDS, ((TextView) player.requireView().findViewById(R.id.player_tot_time)).getText().toString());
        player.dismiss();
        TestSupport.idle();
    }

    @Test
    public void studioLoadsMusicAndVoicePlaysAndMixes() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_open_studio);
        TestSupport.idle();

        // music from the device list (the media store)
        view(R.id.add_karaoke).performClick();
        pickFirstRow("mSelectAudioDialogFragment");
        TestSupport.waitFor("music loaded", () -> shown(R.id.karaoke_added));
        assertTrue(studio().musicTrack.waveform.getContentWidth() > 0);

        // the same file as the voice is refused
        view(R.id.add_device_voice).performClick();
        pickFirstRow("mSelectAudioDialogFragment");
        TestSupport.waitFor("warning", () -> activity.getString(R.string.same_path_warning).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.add_device_voice));
        assertFalse(shown(R.id.lay_3));

        // the voice from the recorded voices: both tracks and the player
        view(R.id.add_recording_voice).performClick();
        pickFirstRow("mSelectVoiceDialogFragment");
        TestSupport.waitFor("voice loaded", () -> shown(R.id.voice_added));
        assertTrue(shown(R.id.karaoke_added));
        assertTrue(shown(R.id.lay_3));
        assertTrue(shown(R.id.player_menu));
        assertEquals("0:" + SECONDS, text(R.id.player_total_time));
        assertEquals(0, TestSupport.mixAt(activity, RATE));

        // a delay of 0.3 s cuts 300 ms off the voice, after -0.1 s left no music offset behind;
        // -0.3 s starts the music 300 ms in instead
        view(R.id.sync).performClick();
        TestSupport.idle();
        dragRuler(R.id.ruler_decimal, -1);
        assertEquals("-0.1", text(R.id.sync));
        dragRuler(R.id.ruler_decimal, 4);
        assertEquals("0.3", text(R.id.sync));
        assertEquals(0, MainActivity.dimensions[1]); // the music offset that a play sends
        assertEquals(13230 / 8, TestSupport.mixAt(activity, RATE), 1);
        dragRuler(R.id.ruler_decimal, -13); // -1.0 s is a delay like any other
        assertEquals("-1.0", text(R.id.sync));
        dragRuler(R.id.ruler_decimal, 7);
        assertEquals("-0.3", text(R.id.sync));

        // play, then pause: the device plays 1 s (the host's AudioTrack only counts bytes, the
        // player writes shorts), a frame draws the playhead there and the 1 s tick the time
        WaveformView voice = studio().voiceTrack.waveform;
        view(R.id.player_play).performClick();
        assertTrue(studio().playbackController.isPlaying());
        track(studio().voicePlayer).write(new byte[RATE * 4], 0, RATE * 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap frame = Bitmap.createBitmap(voice.getWidth(), voice.getHeight(), Bitmap.Config.ARGB_8888);
        voice.draw(new Canvas(frame));
        view(R.id.player_play).performClick();
        TestSupport.idle();
        assertFalse(studio().playbackController.isPlaying());
        assertEquals(voice.msToPixel(1000), voice.getPlaybackPos());
        assertEquals("0:01", text(R.id.player_curr_time));
        // the paused player played again goes on from 1 s, where its head stopped
        AudioPlayer player = player(studio().voicePlayer);
        player.play();
        assertEquals(1000, player.getPositionMs());
        player.pause();
        // the waveform drawn mid-track (green over the dark track background)
        assertTrue(Color.green(frame.getPixel(voice.getContentWidth() / 2, voice.getHeight() / 2)) > 0x80);
        // the play sent the music offset with its seek
        assertEquals(-13230 / 8, TestSupport.mixAt(activity, RATE), 1);

        // balance -5: the voice is silent, the music alone remains
        view(R.id.balance).performClick();
        TestSupport.idle();
        dragRuler(R.id.volume_ruler, -5);
        assertEquals("-5", text(R.id.balance));
        assertEquals(-(RATE + 13230) / 8, TestSupport.mixAt(activity, RATE), 1);

        // a ruler whose step is more than one unit: from 2.0, one tick down is 1.5
        RulerDecimal ruler = (RulerDecimal) view(R.id.volume_ruler);
        float[] value = {0};
        ruler.setRulerListener(v -> value[0] = v);
        ruler.setRange(0, 10, 0.5f);
        ruler.setCurrentValue(2.0f);
        TestSupport.idle();
        dragRuler(R.id.volume_ruler, -1);
        assertEquals(1.5f, value[0], 0);

        // back closes the settings panel, then leaves the studio, releasing both tracks
        activity.onBackPressed();
        TestSupport.idle();
        assertFalse(shown(R.id.lay_4));
        activity.onBackPressed();
        TestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fr_container) instanceof MainPagerFragment);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        assertEquals(0, TestSupport.mixAt(activity, RATE));
    }
}
