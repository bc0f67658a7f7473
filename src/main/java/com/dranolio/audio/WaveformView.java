/*
 * Draws a decoded track's levels as vertical lines around the view's middle, then covers them with
 * effect ranges, the selection bounds, the marker and the playhead. Every element is placed at its
 * content pixel minus the scroll offset. setAudio takes the levels, sample rate and block size
 * from the decoder, and refresh turns the sample count into a content width. All pixel, sample and
 * time conversions go through pixelsPerSecond, which depends on density and zoomLevel, so
 * setDensity also calls refresh. Touches pass through a GestureDetector to the Listener; while a
 * listener is set, every draw calls onFrame and requests the next frame.
 */
package com.dranolio.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.audio.effect.AudioEffect;
import app.audio.effect.TrimEffect;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Draws a decoder's waveform, one level per block of frameSize * 8 samples, scrolled by the given
 * offset, with the playhead, the playback marker, the selection bounds and the effects handed to
 * it. Zoom level z shows SECOND_DP * 2^z dp per second, so tracks of one sample rate line up;
 * fitToView scales the loudest block to the view height. Positions are content pixels.
 */
public class WaveformView extends View {

    public interface Listener {
        /**
         * Runs at the start of every draw while a listener is set; the view keeps requesting
         * frames, so this fires once per animation frame.
         */
        void onFrame();

        void onTouchDown(float x, float y);

        void onTouchMove(float x);

        void onTouchUp(float x);

        void onFling(float vx, float vy);

        void onTap();

        void onLayoutChanged();
    }

    /**
     * At zoom 0 and density 1, one second spans 10 pixels, and each zoom step doubles that.
     */
    private static final int SECOND_DP = 10;

    private Listener listener = null;
    private AudioDecoder decoder = null;
    /**
     * One amplitude per block of blockSamples samples; null before setAudio and after clear, and
     * onDraw then skips the waveform.
     */
    private int[] levels = null;
    /**
     * Starts at 1, so the divisions in indexAt and onDraw never divide by zero before setAudio.
     */
    private int blockSamples = 1;
    private int sampleRate = 44100;
    private int zoomLevel = 0;
    private float density = 1f;
    private int viewHeight = 0;
    // pixels of half-height per level unit
    private float levelScale = 0f;
    /**
     * All values are content pixels; contentWidth is the track's length at the current zoom, and
     * scroll is subtracted only at draw time.
     */
    private int contentWidth, playbackPos, marker, selectionStart, selectionEnd, scroll;
    // each effect keeps the sample range it had when it was drawn, until erased
    private final Map<AudioEffect, int[]> effects = new LinkedHashMap<AudioEffect, int[]>();
    private final Paint paint = new Paint();
    private final GestureDetector detector;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These callbacks reach the listener only through onTouchEvent, which feeds the detector
        // only when a listener is set.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                listener.onTouchDown(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                listener.onTouchMove(e2.getX());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                listener.onFling(vx, vy);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onTap();
                return true;
            }
        });
        // With long press on, holding still past the long-press timeout would stop onScroll from
        // firing for the rest of that drag.
        detector.setIsLongpressEnabled(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setAudio(AudioDecoder decoder, int zoomLevel) {
        this.decoder = decoder;
        this.zoomLevel = zoomLevel;
        levels = decoder.getWaveform();
        sampleRate = decoder.getSampleRate();
        // For example, a frameSize of 1152 gives 9216 samples per level entry.
        blockSamples = decoder.rawInfo.frameSize * 8;
        refresh();
    }

    public void setDensity(float density) {
        this.density = density;
        refresh();
    }

    public void setViewHeight(int height) {
        viewHeight = height;
        // Maps full 16-bit amplitude, 32768, to half the height; with a height of 400, a level of
        // 32768 reaches 200 px above and below the middle.
        levelScale = height / 2f / 32768;
    }

    public void fitToView() {
        // Starting at 1 keeps the division safe when every level is 0; levels must already be set.
        // With a height of 400 and a loudest block of 8000, the scale is 0.025, so that block
        // spans the full height.
        int max = 1;
        for (int level : levels)
            max = Math.max(max, level);
        levelScale = viewHeight / 2f / max;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public boolean isLoaded() {
        return decoder != null;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public void setContentWidth(int width) {
        contentWidth = width;
    }

    private double pixelsPerSecond() {
        // For example, density 2 at zoom 3 gives 10 * 2 * 8 = 160 px per second.
        return SECOND_DP * density * Math.pow(2, zoomLevel);
    }

    public int sampleToPixel(int sample) {
        // At 44100 Hz and 160 px/s, sample 88200 maps to pixel 320; the fraction is truncated.
        return (int) (sample * pixelsPerSecond() / sampleRate);
    }

    public int pixelToSample(int px) {
        // Inverse of sampleToPixel; both truncate, so a round trip can land a sample or so early.
        return (int) (px * (double) sampleRate / pixelsPerSecond());
    }

    public int secondsToPixel(double seconds) {
        return (int) Math.round(seconds * pixelsPerSecond());
    }

    public float pixelToSeconds(int px) {
        return (float) (px / pixelsPerSecond());
    }

    public int msToPixel(int ms) {
        return secondsToPixel(ms / 1000.0);
    }

    public int timeToOffset(int ms) {
        return msToPixel(ms);
    }

    /** Blocks that reach up to that pixel: above 0 for any offset into the track. */
    public int indexAt(int px) {
        // Ceiling division: with 9216-sample blocks, a pixel at sample 9217 gives 2, and pixel 0
        // gives 0.
        return (pixelToSample(px) + blockSamples - 1) / blockSamples;
    }

    public int pointAt(int px) {
        return pixelToSample(px);
    }

    public void setPlayback(int px) {
        playbackPos = px;
    }

    public int getPlaybackPos() {
        return playbackPos;
    }

    /** Returns the playback time at that pixel in milliseconds, as AudioPlayer.seek takes it. */
    public int setPlaybackMarker(int px) {
        marker = px;
        // At 160 px/s, pixel 320 gives 2000 ms; the fraction of a millisecond is dropped.
        return (int) (px * 1000 / pixelsPerSecond());
    }

    public void setSelection(int start, int end, int scroll) {
        selectionStart = start;
        selectionEnd = end;
        // The only setter of scroll, so every drawn element shifts with it.
        this.scroll = scroll;
    }

    public void drawEffect(AudioEffect effect) {
        // Drawing the same effect again overwrites its snapshot; LinkedHashMap keeps its first
        // position in the drawing order.
        effects.put(effect, new int[]{effect.start, effect.end});
    }

    public void eraseEffect(AudioEffect effect) {
        effects.remove(effect);
    }

    public void clearEffects() {
        effects.clear();
    }

    public void clear() {
        // contentWidth keeps its old value until refresh runs.
        decoder = null;
        levels = null;
        effects.clear();
    }

    /** Recomputes the content width from the decoder's sample count (0 when cleared). */
    public void refresh() {
        contentWidth = decoder == null ? 0 : sampleToPixel(decoder.getTotalSamples());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null)
            listener.onLayoutChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to the parent when no listener is set.
        if (listener == null)
            return false;
        detector.onTouchEvent(event);
        // Reported after the detector has seen the event, so a tap calls onTap before onTouchUp;
        // the detector has no callback for the end of a drag.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            listener.onTouchUp(event.getX());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Requesting the next frame from inside onDraw keeps the view redrawing continuously;
        // onFrame runs first so it can move positions before anything is painted.
        if (listener != null) {
            listener.onFrame();
            postInvalidateOnAnimation();
        }
        int h = getHeight();
        float mid = h / 2f;
        paint.setStrokeWidth(1);
        paint.setColor(0xFF44CC66);
        int[] levels = this.levels;
        // Stops at the view's edge or the content's end, whichever comes first; a scroll past the
        // content makes end 0 or less, and no lines are drawn.
        int end = Math.min(getWidth(), contentWidth - scroll);
        for (int x = 0; levels != null && x < end; x++) {
            int i = pixelToSample(x + scroll) / blockSamples;
            // Skips columns whose block lies outside the levels array, such as the rounded-up tail
            // of the last block.
            if (i >= 0 && i < levels.length)
                canvas.drawLine(x, mid - levels[i] * levelScale, x, mid + levels[i] * levelScale, paint);
        }
        for (Map.Entry<AudioEffect, int[]> e : effects.entrySet()) {
            // Trim ranges are covered in translucent black, other effects in a faint green; the
            // stored sample range is converted at the current zoom.
            paint.setColor(e.getKey() instanceof TrimEffect ? 0x99000000 : 0x3344CC66);
            canvas.drawRect(sampleToPixel(e.getValue()[0]) - scroll, 0, sampleToPixel(e.getValue()[1]) - scroll, h, paint);
        }
        // Bound lines are one density unit wide; the playhead is twice that and drawn last, so it
        // lies on top.
        paint.setStrokeWidth(density);
        paint.setColor(0x88FFFFFF);
        canvas.drawLine(selectionStart - scroll, 0, selectionStart - scroll, h, paint);
        canvas.drawLine(selectionEnd - scroll, 0, selectionEnd - scroll, h, paint);
        canvas.drawLine(marker - scroll, 0, marker - scroll, h, paint);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFFFF4444);
        canvas.drawLine(playbackPos - scroll, 0, playbackPos - scroll, h, paint);
    }
}
