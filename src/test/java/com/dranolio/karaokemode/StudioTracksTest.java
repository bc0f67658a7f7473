/*
 * Drives the karaoke studio (SingKsFragment) from MainActivity's menu under Robolectric, on 10 s
 * ramp WAV files written to a temporary folder. It registers two content providers:
 * MediaStoreProvider for media rows, and DocumentsProvider under the documents authority, which
 * hides file paths so a picked document has to be read as a stream. setUp fixes the native mix
 * levels and seek through JNI, and tearDown frees the sources loaded by path. TestSupport.mixAt
 * samples one frame of the mix, whose value tells which tracks are loaded. The single test walks
 * the info dialog, picking music, recording a voice and deleting both tracks, in that order.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The studio's recorded voice, music from the document picker, track deletion and info dialog, on
 * ramps as in StudioTest (music -frame / 8, voice frame / 8: the mix at RATE is 0, the music alone -RATE / 8).
 */
@RunWith(RobolectricTestRunner.class)
public class StudioTracksTest {

    /**
     * Sample rate of the written files; the mix is sampled at frame RATE, where the music gives
     * -RATE / 8 and the voice RATE / 8.
     */
    private static final int RATE = 44100;

    /** The document picker's provider: the media rows, without a file path (as documents give none). */
    public static class DocumentsProvider extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries that do not ask for _data pass through unchanged; one that does gets a
            // single row of nulls, so a caller reading the path gets null.
            if (projection == null || !Arrays.asList(projection).contains("_data"))
                return super.query(uri, projection, selection, args, order);
            MatrixCursor noPath = new MatrixCursor(projection);
            noPath.addRow(new Object[projection.length]);
            return noPath;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Calls super.query directly with a null projection, bypassing the null-path override,
            // so the real file behind the row can still be opened.
            try (Cursor c = super.query(uri, null, null, null, null)) {
                c.moveToFirst();
                return ParcelFileDescriptor.open(new File(c.getString(c.getColumnIndex("_data"))), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private String musicPath, voicePath;
    private File take, copy;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // volumeLevel is static, so it is reset before a studio opens.
        SingKsFragment.volumeLevel = 0;
        // Applies the same mix levels and zero seek as StudioTest, so the mix values asserted
        // below hold from the start.
        JNI.updateGlobalVolume(new float[]{0.5f, 0f}, 2);
        JNI.seekAudioSample(0, 0, new int[]{0, 0});
        // Granted ahead, so neither picking, copying nor recording stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Registered under the documents authority, so the URI inserted in the test resolves to
        // DocumentsProvider.
        Robolectric.setupContentProvider(DocumentsProvider.class, "com.android.providers.media.documents");
        musicPath = wav("music.wav", -1);
        voicePath = wav("voice.wav", 1);
        activity = TestSupport.startMain().get();
        // The temporary path the recorder records to in the storage dir; after a take is accepted
        // this file no longer exists.
        take = new File(StorageUtils.getStorageDir(activity, null), "temp_recording_sj2431nfj3.m4a");
        // The name the picked document is copied under, with its "+" kept, so its length can be
        // compared with the source.
        copy = new File(StorageUtils.getStorageDir(activity, null), "Backing+Drums.wav");
    }

    @After
    public void tearDown() {
        // Frees the native sources keyed by these paths, so they do not carry into the next test.
        JNI.releaseAudioSource(take.getPath());
        JNI.releaseAudioSource(copy.getPath());
    }

    private String wav(String name, int sign) throws Exception {
        // Ten seconds of mono samples with value sign * i / 8: at frame 44100 the music is -5512
        // and the voice 5512, which sum to 0.
        short[] mono = new short[10 * RATE];
        for (int i = 0; i < mono.length; i++)
            mono[i] = (short) (sign * i / 8);
        return TestSupport.wav(tmp.newFile(name), mono);
    }

    private SingKsFragment studio() {
        return (SingKsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fr_container);
    }

    private View view(int id) {
        return studio().requireView().findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).isShown();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles after each click, so the dialog or view it brings up exists before the next lookup.
     */
    private void click(View v) {
        v.performClick();
        TestSupport.idle();
    }

    /** taps delete, then the confirmation's button */
    private void delete(int deleteId, int button) {
        // Finds the confirmation dialog by tag; BUTTON_NEGATIVE keeps the track and
        // BUTTON_POSITIVE deletes it.
        click(view(deleteId));
        click(((AlertDialog) dialog("confirmationDialogFragment").getDialog()).getButton(button));
    }

    @Test
    public void infoMusicFromThePickerRecordedVoiceAndDeletingAsksFirst() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_open_studio);
        TestSupport.idle();
        // the info dialog from the menu
        shadowOf(activity).clickMenuItem(R.id.action_info);
        TestSupport.idle();
        DialogFragment info = dialog("infoDialogFragment");
        assertTrue(info.getDialog().isShowing());
        assertEquals(activity.getString(R.string.ks_info_msg),
                ((TextView) info.getDialog().findViewById(android.R.id.message)).getText().toString());
        click(((AlertDialog) info.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // After the positive button the fragment itself is gone, not only its dialog hidden.
        assertNull(dialog("infoDialogFragment"));

        // music from the document picker: the document is copied in under its name ("+" kept), with
        // progress, and loaded
        ContentValues doc = new ContentValues();
        doc.put(MediaStore.Audio.Media.DATA, musicPath);
        doc.put(MediaStore.Audio.Media.DISPLAY_NAME, "Backing+Drums.wav");
        doc.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        doc.put(MediaStore.Audio.Media.SIZE, new File(musicPath).length());
        Uri picked = activity.getContentResolver().insert(
                Uri.parse("content://com.android.providers.media.documents/external/audio/media"), doc);

        click(view(R.id.add_karaoke));
        // fab_open_saf opens the system document picker; Robolectric records the intent for result
        // instead of launching it.
        click(dialog("mSelectAudioDialogFragment").requireView().findViewById(R.id.fab_open_saf));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        // receiveResult hands the activity the picked URI, as if the picker returned RESULT_OK.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));
        // Kept before the wait because the fragment clears progressDialog when the copy ends,
        // while the kept dialog's text still reads 100%.
        ProgressAlertDialog progress = studio().progressDialog;
        TestSupport.waitFor("music copied", () -> shown(R.id.karaoke_added));
        assertEquals("100%", progress.percentText.getText().toString());
        assertNull(studio().progressDialog);
        assertNull(dialog("mSelectAudioDialogFragment"));
        // The copy has the source's byte count, so the whole document came through the stream.
        assertEquals(new File(musicPath).length(), copy.length());
        assertTrue(studio().musicTrack.waveform.getContentWidth() > 0);
        // Music alone: at frame RATE the falling ramp gives -RATE / 8 (-5512), within 1.
        assertEquals(-RATE / 8, TestSupport.mixAt(activity, RATE), 1);

        // no headset (Bluetooth on, its headset profile up): the first start only warns; plugging
        // one in hides the warning
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        click(view(R.id.record_voice));
        android.app.Dialog record = dialog("mRecordFragment").getDialog();
        // The first start only shows the headset warning; stop_recording stays hidden because
        // recording has not begun.
        click(record.findViewById(R.id.start_recording));
        assertTrue(record.findViewById(R.id.lay_warning_headset).isShown());
        assertFalse(record.findViewById(R.id.stop_recording).isShown());
        // ACTION_HEADSET_PLUG with state 1 is the system broadcast for a plugged-in headset, and
        // it is enough to clear the warning.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        TestSupport.idle();
        assertFalse(record.findViewById(R.id.lay_warning_headset).isShown());

        // record (the host's recorder writes no file: the take is put where it records), stop, accept
        click(record.findViewById(R.id.start_recording));
        assertTrue(record.findViewById(R.id.stop_recording).isShown());
        // Copied after the start and before the stop, at the recorder's path, so the stop finds a
        // take there.
        Files.copy(new File(voicePath).toPath(), take.toPath());
        click(record.findViewById(R.id.stop_recording));
        assertTrue(record.findViewById(R.id.accept_recording).isShown());
        click(record.findViewById(R.id.accept_recording));
        assertNull(dialog("mRecordFragment"));
        TestSupport.waitFor("voice loaded", () -> shown(R.id.voice_added));
        assertTrue(shown(R.id.player_menu));
        assertFalse(take.exists());
        // With voice and music both loaded, their ramps cancel to 0 at frame RATE.
        assertEquals(0, TestSupport.mixAt(activity, RATE));

        // "no" keeps the voice; "yes" drops it: the record choices are back and the music plays alone
        delete(R.id.delete_voice, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(R.id.voice_added));
        assertEquals(0, TestSupport.mixAt(activity, RATE));
        // Yes removes the voice: the record choice shows again, the waveform unloads, and the
        // music's -RATE / 8 is left.
        delete(R.id.delete_voice, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(R.id.record_voice));
        assertFalse(shown(R.id.voice_added));
        assertFalse(shown(R.id.player_menu));
        assertFalse(studio().voiceTrack.waveform.isLoaded());
        assertEquals(-RATE / 8, TestSupport.mixAt(activity, RATE), 1);

        // Deleting the music too leaves no source, so the mix is 0 and add_karaoke is offered
        // again.
        delete(R.id.delete_music, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(R.id.add_karaoke));
        assertFalse(shown(R.id.karaoke_added));
        assertEquals(0, TestSupport.mixAt(activity, RATE));
    }
}
