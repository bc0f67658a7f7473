/*
 * Tests the native mixing engine through JNI: tones are written as WAV files and loaded onto track
 * indexes, trims, a gain filter, the balance and a music offset shape the mix, and the mix is read
 * back as interleaved stereo samples, as waveform levels or gains, or rendered to an M4A or MP3
 * file. Tracks, balance and offset are global native state, so setUp empties and neutralises them
 * and tearDown releases each loaded path. Asynchronous jobs report through a JniCallback, and
 * await polls a flag while idling the main looper so callbacks posted there can run.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranolio.audio.AudioDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.audio.effect.GainEffect;

/** libnative through JNI's wrappers and AudioDecoder, on WAV tones written here (44100 Hz mono 16-bit). */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {

    private static final int RATE = 44100;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every path passed to load, released after the test.
     */
    private final List<String> loaded = new ArrayList<>();
    private JNI jni;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        jni = new JNI(RuntimeEnvironment.getApplication());
        // the tracks, the balance and the music offset are global native state: start each test
        // from none and neutral (a source that fails to decode leaves its track empty)
        JNI.setAudioSources(new String[]{"", ""}, new int[]{0, 1});
        // Balance 0.5 mixes both tracks at full level; the balance test shows 1 keeps only the
        // voice and 0 only the music.
        JNI.updateGlobalVolume(new float[]{0.5f, 0f}, 2);
        // Both tracks start from offset 0.
        JNI.seekAudioSample(0, 0, new int[]{0, 0});
    }

    @After
    public void tearDown() {
        for (String path : loaded)
            JNI.releaseAudioSource(path);
    }

    /** frames 0..n of a tone of that amplitude and period, silent outside [from, to) */
    private static short[] tone(int n, int from, int to, int amplitude, double period) {
        short[] s = new short[n];
        for (int i = from; i < to; i++)
            s[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * i / period));
        return s;
    }

    private String wav(String name, short[] mono) throws Exception {
        return TestSupport.wav(tmp.newFile(name), mono);
    }

    private void load(String[] paths, int[] tracks) {
        // setAudioSources returns the number of sources it loaded; a shortfall fails here rather
        // than in a later comparison.
        assertEquals(paths.length, JNI.setAudioSources(paths, tracks));
        for (String p : paths)
            loaded.add(p);
    }

    private static void await(boolean[] done) throws InterruptedException {
        // Waits at most 20 s, polling every 5 ms and idling the looper on each pass.
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            TestSupport.idle();
        }
        assertTrue("no result from the native job", done[0]);
    }

    /** the mix's frames [position, position + frames) as AudioDecoder asks for them, interleaved stereo */
    private short[] mix(int position, int frames) throws InterruptedException {
        // Four bytes per frame: two channels of 16-bit samples.
        ByteBuffer buffer = ByteBuffer.allocateDirect(frames * 4);
        boolean[] done = {false};
        jni.requestRawSamples(buffer, position, frames, new Callback() {
            @Override
            public void onComplete(String outputPath) {
                done[0] = true;
            }
        });
        await(done);
        short[] out = new short[frames * 2];
        buffer.asShortBuffer().get(out);
        return out;
    }

    /** the mono source as the engine holds it (both channels alike), frames [from, from + frames) */
    private static int[] stereo(short[] mono, int from, int frames) {
        int[] s = new int[frames * 2];
        for (int i = 0; i < frames; i++)
            s[2 * i] = s[2 * i + 1] = from + i < mono.length ? mono[from + i] : 0;
        return s;
    }

    private static int[] ints(short[] s) {
        int[] r = new int[s.length];
        for (int i = 0; i < s.length; i++)
            r[i] = s[i];
        return r;
    }

    private static class Callback implements JNI.JniCallback {
        /**
         * Starts at -1 so a job that never reported progress stays apart from one that reported 0.
         */
        int maxProgress = -1;
        String completed, error;

        @Override
        public void onProgress(int percent) {
            // Keeps the largest report; a finished render reaches 1000, so the values run in
            // thousandths.
            maxProgress = Math.max(maxProgress, percent);
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }

        @Override
        public void onComplete(String outputPath) {
            completed = outputPath;
        }

        @Override
        public void onCancelled() {
        }
    }

    @Test
    public void decoderReportsTrackAndWaveformIsLoudWhereTheToneIs() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        // Three seconds on track 1, silent except for the second second, which holds a 16000
        // amplitude tone with a period of 100 frames.
        load(new String[]{wav("tone.wav", tone(3 * RATE, RATE, 2 * RATE, 16000, 100))}, new int[]{1});
        boolean[] done = {false}, failed = {false};
        AudioDecoder.DecoderListener listener = new AudioDecoder.DecoderListener() {
            public void onLoaded(AudioDecoder d) {
                done[0] = true;
            }

            public void onError() {
                failed[0] = done[0] = true;
            }

            public void onProgress(int progress) {
            }
        };
        AudioDecoder decoder = new AudioDecoder(activity, 1, listener);
        // The mono file is reported as two channels, since the engine holds every source as
        // stereo.
        assertEquals(2, decoder.getChannels());
        assertEquals(RATE, decoder.getSampleRate());
        assertEquals(3 * RATE, decoder.getTotalSamples());

        decoder.loadWaveform(1); // as WaveformController: the track index
        await(done);
        // Each level covers 8 times the decoder's frame size, so the level count is the 3 s of
        // frames divided by that block with integer division.
        int block = 8 * decoder.rawInfo.frameSize;
        int[] levels = decoder.getWaveform();
        assertEquals(3 * RATE / block, levels.length);
        for (int b = 0; b < levels.length; b++) {
            // Blocks wholly inside the tone must peak near its 16000 amplitude and blocks wholly
            // outside must be 0; blocks that straddle a boundary are not checked.
            if (b * block >= RATE && (b + 1) * block <= 2 * RATE)
                assertTrue("level " + b + " " + levels[b], levels[b] > 15000);
            else if ((b + 1) * block <= RATE || b * block >= 2 * RATE)
                assertEquals("level " + b, 0, levels[b]);
        }
        assertFalse(failed[0]);

        // frame gains, then raw samples, asked back to back of one JNI: each job runs its own mode
        // and reports to its own callback
        ByteBuffer gains = ByteBuffer.allocateDirect(levels.length * 4);
        boolean[] gained = {false};
        // Eight and track 1 ask for gains over the same blocks and track as the waveform, so the
        // result must equal levels.
        jni.requestFrameGains(gains, 8, 1, new Callback() {
            @Override
            public void onComplete(String outputPath) {
                gained[0] = true;
            }
        });
        // The sample request runs while the gains job is still out and must return the source's
        // own frames from RATE + 25.
        assertArrayEquals(stereo(tone(3 * RATE, RATE, 2 * RATE, 16000, 100), RATE + 25, 4), ints(mix(RATE + 25, 4)));
        await(gained);
        int[] again = new int[levels.length];
        gains.asIntBuffer().get(again);
        assertArrayEquals(levels, again);

        // a page saved as "song.mp3" loads no track: the decoder reports the error instead
        File page = tmp.newFile("song.mp3");
        Files.write(page.toPath(), "<html><body>Not a song</body></html>".getBytes());
        // The HTML page decodes to nothing, so no source is loaded and track 0 stays empty.
        assertEquals(0, JNI.setAudioSources(new String[]{page.getPath()}, new int[]{0}));
        done[0] = false;
        // A decoder over the empty track 0 calls onError, which sets failed and done together.
        new AudioDecoder(activity, 0, listener).loadWaveform(0);
        await(done);
        assertTrue(failed[0]);
    }

    @Test
    public void trimShortensTheMixAndRenderDecodesToItsLength() throws Exception {
        // The trim removes frames 10000 to 29999, leaving 88200 - 20000 = 68200 frames.
        int n = 2 * RATE, from = 10000, to = 30000;
        short[] src = tone(n, 0, n, 12000, 97.3);
        String path = wav("music.wav", src);
        load(new String[]{path}, new int[]{1});
        JNI.updateTrimsArray(new int[]{from, to}, 1, 1);

        // Reading 100 frames from 9950 gives source frames 9950 to 9999 and then jumps to 30000 to
        // 30049, the first 50 frames after the cut.
        int[] expected = stereo(src, from - 50, 100);
        System.arraycopy(stereo(src, to, 50), 0, expected, 100, 100);
        assertArrayEquals(expected, ints(mix(from - 50, 100)));

        for (String ext : new String[]{".m4a", ".mp3"}) {
            String out = new File(tmp.getRoot(), "mix" + ext).getPath();
            Callback callback = new Callback();
            // renderToFile returns false for a render that was not cancelled, and completion
            // reports the output path after progress reached 1000.
            assertFalse(jni.renderToFile(out, callback));
            assertEquals(out, callback.completed);
            assertEquals(1000, callback.maxProgress);
            // The rendered file is loaded on track 0 only to read its decoded length.
            load(new String[]{out}, new int[]{0});
            // AAC decodes to whole codec frames (the end padded with silence); MP3 carries its padding
            int length = jni.getRawAudioInfo(0).estimatedNumSamples, frame = jni.getRawAudioInfo(0).frameSize;
            // MP3 must give exactly 68200 frames; for AAC, 68200 is rounded up to a whole number
            // of codec frames by (68200 + frame - 1) / frame * frame.
            assertEquals(ext, ext.equals(".mp3") ? n - (to - from) : (n - (to - from) + frame - 1) / frame * frame, length);
            JNI.releaseAudioSource(out);
        }
    }

    @Test
    public void gainSegmentScalesTheTrimmedTrackAsGainEffect() throws Exception {
        short[] src = tone(RATE, 0, RATE, 20000, 50.5);
        load(new String[]{wav("music.wav", src)}, new int[]{1});
        // Removes source frames 100 to 599, 500 frames.
        JNI.updateTrimsArray(new int[]{100, 600}, 1, 1);
        GainEffect gain = new GainEffect();
        gain.gain = 0.37f;
        gain.setRange(1000, 3000); // in the frames left after the trim
        // The filter values come from the same GainEffect that builds the expected samples below,
        // so the native scaling must match GainEffect.apply.
        JNI.updateFiltersArray(new float[]{1, gain.getFadeInEnd(), gain.getFadeOutStart(), gain.gain, gain.gain}, 1, 1);

        int[] expected = new int[4000 * 2];
        System.arraycopy(stereo(src, 0, 100), 0, expected, 0, 200);
        // The expected mix is source frames 0 to 99 and then 600 onward: 4000 frames in all,
        // matching the mix read back.
        System.arraycopy(stereo(src, 600, 3900), 0, expected, 200, 7800);
        // Interleaved indexes are twice the frame numbers, so the range 1000 to 3000 in mix frames
        // becomes 2000 to 6000.
        gain.apply(expected, 2 * gain.start, 2 * gain.end);
        assertArrayEquals(expected, ints(mix(0, 4000)));
    }

    @Test
    public void balanceSilencesOneTrackAtItsEnds() throws Exception {
        short[] voice = tone(RATE, 0, RATE, 9000, 100);
        short[] music = tone(RATE, 0, RATE, 7000, 63.7);
        load(new String[]{wav("voice.wav", voice), wav("music.wav", music)}, new int[]{0, 1});
        int offset = 300; // the music's start offset (SingKsFragment.setChannelVolumes)
        // With the music offset at 300, mix frame 0 plays music frame 300 while the voice starts
        // at its frame 0.
        JNI.seekAudioSample(0, 0, new int[]{0, offset});

        int[] v = stereo(voice, 0, 2000), m = stereo(music, offset, 2000), both = new int[4000];
        // At the neutral balance the mix is the plain sum, at most 9000 + 7000 = 16000, so no
        // sample clips.
        for (int i = 0; i < both.length; i++)
            both[i] = v[i] + m[i];
        assertArrayEquals(both, ints(mix(0, 2000)));
        JNI.updateGlobalVolume(new float[]{1f, 0f}, 2);
        assertArrayEquals(v, ints(mix(0, 2000)));
        JNI.updateGlobalVolume(new float[]{0f, 0f}, 2);
        assertArrayEquals(m, ints(mix(0, 2000)));
    }

    @Test
    public void cancellingDuringRenderStopsIt() throws Exception {
        load(new String[]{wav("music.wav", tone(5 * RATE, 0, 5 * RATE, 10000, 100))}, new int[]{1});
        // Stops the render from inside its own progress report once it reaches 200 thousandths.
        Callback callback = new Callback() {
            @Override
            public void onProgress(int permille) {
                super.onProgress(permille);
                if (permille >= 200)
                    AudioCreatorService.stopRendering();
            }
        };
        // A cancelled render returns true from renderToFile, stops before 250 thousandths, and
        // reports through onError instead of onComplete.
        assertTrue(jni.renderToFile(new File(tmp.getRoot(), "out.m4a").getPath(), callback));
        assertTrue(callback.maxProgress < 250);
        assertEquals("-100", callback.error);
        assertEquals(null, callback.completed);
    }
}
