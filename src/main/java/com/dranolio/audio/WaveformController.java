/*
 * Drives a scrollable waveform editor: it loads audio through AudioDecoder, builds the waveform on
 * an AsyncTask, and then reacts to the frame, touch, fling, tap and layout callbacks of
 * WaveformView. The visible offset is the sum of scrollX and scrollY; mode 0 moves scrollX, and
 * any other mode moves scrollY. Playback goes through AudioPlayer: setTargetSeconds places the
 * marker, startPlayback seeks and then plays, and each onFrame moves the playhead, follows it with
 * an eased scroll and pushes the selection to the view. AudioEffect segments are filtered into
 * visibleSegments and drawn as an envelope path, trim lines and control points on the track
 * layout's envelope view, whose drags write new gains back into the selected segment. initView has
 * to run first, because it sets waveformView, loader and, once decoding finishes, player.
 */
package com.dranolio.audio;

import android.app.Activity;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.OverScroller;

import com.dranolio.karaokemode.StorageUtils;
import com.dranolio.karaokemode.MainActivity;
import com.dranolio.karaokemode.R;
import com.dranolio.myviews.Envolvente;
import com.dranolio.myviews.ProgressCircle;
import com.dranolio.myviews.SoundTrackLayout;

import app.audio.effect.AudioEffect;
import app.audio.effect.FadeEnvelopeEffect;
import app.audio.effect.GainEffect;
import app.audio.effect.SmoothRampEffect;
import app.audio.effect.SmoothStepEffect;
import app.audio.effect.TrimEffect;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements WaveformView.Listener so the view can deliver frame, touch, fling, tap and layout
 * callbacks. The load task registers it after the waveform is built; setupView registers it
 * earlier only when called with force set.
 */
public class WaveformController implements WaveformView.Listener {
    /**
     * Holds every effect. visibleSegments is rebuilt from this list, and applySegments draws the
     * trims it contains.
     */
    public ArrayList<AudioEffect> segments;
    /**
     * In the code here this list is only cleared, by clearSegments.
     */
    public ArrayList<AudioEffect> allSegments;
    /**
     * Holds the segments with neither a previous nor a next link, in sorted order. Drawing, value
     * export and selection edits all walk this list.
     */
    public ArrayList<AudioEffect> visibleSegments;
    /**
     * Set by setTargetSeconds. updatePlaybackView keeps the playhead still until the player
     * position in seconds reaches this value.
     */
    private float targetSeconds = -1f;
    /**
     * Holds the millisecond value from setPlaybackMarker. startPlayback seeks to it, and the load
     * task resets it to 0.
     */
    private int playbackMs;
    /**
     * When non-null, selection edits reshape this segment, envelope drags change its gains, and
     * drawSelection records its handles.
     */
    private AudioEffect selectedSegment;
    /**
     * Computed by the load task as total samples over sample rate, in milliseconds.
     */
    private int durationMs;
    /**
     * Reused on every redraw; drawWaveformPaths resets both before it builds them again.
     */
    private Path pathFill, pathTrim;
    /**
     * Cast from the Activity in the constructor. Any other activity type fails there, and the
     * voice width and offset queries need this type.
     */
    private MainActivity activity;
    private SoundTrackLayout trackLayout;
    /**
     * Set by seekToSeconds and consumed once by updatePlaybackView, which then reports the new
     * playhead to scrollListener.
     */
    private boolean seekPending = false;
    // 0 scrolls the track itself, any other mode scrolls the overlay offset
    public int mode = 0;
    /**
     * Upper bound for scroll offsets, drag scrolling, flings and seek targets. It is refreshed
     * from the view's content width after loads, layout resets and segment changes.
     */
    public int maxWidth;
    /**
     * Selection edges in pixels. updatePlaybackView passes them to the view, and
     * updateSegmentBounds converts them to samples.
     */
    public int selectionStart, selectionEnd;
    /**
     * Sample index of the selection start. updateSegmentBounds uses it to split other segments
     * into those before and those after the selection.
     */
    private int lastSegmentIndex;
    public AudioDecoder loader;
    public WaveformView waveformView;
    private ProgressCircle progressCircle;
    /**
     * While true, playback never scrolls the view to follow the playhead.
     */
    public boolean inSelection = false;
    /**
     * While true, onSelectionEndReached fires on every frame in which the playhead is at or past
     * selectionEnd.
     */
    public boolean loopEnabled = false;
    /**
     * onLayoutChanged does its restore work only while this is true, and it clears the flag first.
     */
    private boolean pendingReset = false;
    /**
     * Control point coordinates filled by drawSelection and handed to the envelope view on each
     * redraw. It stays null until a selected segment is drawn.
     */
    private int[] handlePoints = null;

    private ScrollListener scrollListener = null;

    /**
     * Reports playhead moves and mode 0 scroll offsets, both in pixels.
     */
    public interface ScrollListener {
        public abstract void onPlaybackMoved(int position);

        public abstract void onScrolled(int offset);
    }

    ;

    /**
     * Reports a drag of the playhead handle with the mode, the scroll offset and the playhead
     * position in pixels.
     */
    public interface TouchListener {
        public abstract void onHandleDown(int mode, int offset, int position);

        public abstract void onHandleUp(int mode, int offset, int position);

        public abstract void onHandleMoved(int mode, int offset, int position);
    }

    ;

    private PlaybackListener playbackListener = null;

    /**
     * Carries higher-level events to the screen: touches, taps converted to seconds, scroll
     * offsets in samples for non-zero modes, load results, and reaching the end of the selection
     * while looping.
     */
    public interface PlaybackListener {
        public abstract void onEnvelopeTouchStart();

        public abstract void onPositionSelected(float position);

        public abstract void onTouchDown(int mode);

        public abstract void onSegmentsRefreshed();

        public abstract void onScrolled(int offset);

        public abstract void onLoadError();

        public abstract void onEnvelopeTouchEnd();

        public abstract void onSelectionEndReached();

        public abstract void onWaveformLoaded();
    }

    ;
    private ProgressListener progressListener = null;

    /**
     * onProgress receives the player position in seconds on each playing frame. onComplete runs on
     * the UI thread when the player finishes.
     */
    public interface ProgressListener {
        public abstract void onProgress(float position);

        public abstract void onComplete();
    }

    ;
    private TouchListener touchListener = null;

    /**
     * Only builds state. waveformView, loader and player stay unset until initView and decoder
     * loading run.
     */
    public WaveformController(Activity activity, SoundTrackLayout trackLayout) {
        this.activity = (MainActivity) activity;
        pathFill = new Path();
        pathTrim = new Path();
        this.trackLayout = trackLayout;
        scroller = new OverScroller(activity);
        segments = new ArrayList<AudioEffect>();
        allSegments = new ArrayList<AudioEffect>();
        visibleSegments = new ArrayList<AudioEffect>();
        // The field initializer has already stored 25 before this body runs, so this line replaces
        // that dp value with its pixel equivalent.
        touchSlop = (int) StorageUtils.dpToPx(activity, touchSlop);
    }

    /**
     * Returns the maxium reachable offset according to the selection state
     * @return
     */
    private int maxScrollOffset() {
        if (mode == 0)
            return waveformView.getContentWidth() + 2;
        int dif = activity.getVoiceContentWidth() - activity.getVoiceScrollOffset();
        int mw = waveformView.getContentWidth();

        int offset = (scrollX + scrollY + dif);
        if (offset > mw) {
            offset = mw;
        }
        if (offset > mw)
            offset = mw + 2;
        else
            offset += 2;
        return offset;
    }

    /**
     * Posts the hide to the UI thread through the activity.
     */
    private void hideProgressCircle() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressCircle.hide();
            }
        });
    }

    /**
     * Toggles playback. A call while playing only stops. Otherwise it installs a completion
     * handler and seeks to playbackMs, and play starts only inside the seek callback, so playing
     * stays false until the seek is done.
     */
    private synchronized void startPlayback() {
        if (playing) {
            stopPlayback();
            return;
        }
        if (player == null)
            return;

        // Notifies progressListener on the UI thread and then stops, which clears playing, so
        // later frames stop moving the playhead.
        player.setCompletionListener(new AudioPlayer.CompletionListener() {
            @Override
            public void onComplete() {
                Log.i("AudioPlayback", "On completion :)");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressListener != null) {
                            progressListener.onComplete();
                        }
                    }
                });
                stopPlayback();
            }
        });
        // Setting playheadTouched lets keepPlayheadVisible start following. When deferSeek armed
        // seekOnResume, following starts at once and the flag is consumed.
        player.seek(playbackMs, new AudioPlayer.SeekCallback() {
            @Override
            public void onSeekDone() {
                playing = true;
                player.play();
                playheadTouched = true;
                if (seekOnResume) {
                    seekOnResume = false;
                    startScrollAnimation();
                    autoScrolling = true;
                }
                updatePlaybackView();
            }
        });
    }

    /**
     * Calculates the offset according to the playbackPos value
     */
    private void syncScrollFromPlayback() {
        int maxsc = waveformView.getContentWidth();
        int newScroll = waveformView.sampleToPixel(playbackPosStart);
        waveformView.setPlayback(newScroll);
        if (mode == 0) {
            scrollX = newScroll - scrollBaseX;
            if (scrollX > maxsc)
                scrollX = maxsc;
            else if (scrollX < 0)
                scrollX = 0;
        } else {
            scrollY = newScroll - scrollBaseX;
            if (scrollY > maxsc)
                scrollY = maxsc;
            else if (scrollY < 0)
                scrollY = 0;
        }
        if (selectedSegment != null) {
            selectionStart = waveformView.sampleToPixel(selectionStartBase);
            selectionEnd = waveformView.sampleToPixel(selectionEndBase);
        }
    }

    /**
     * Moves the selection start to the pixel of 0 seconds. updateViewWidth then sets the width
     * and, with no selection, the selection end.
     */
    private void resetZoom() {
        selectionStart = waveformView.secondsToPixel(0.0);
        updateViewWidth();
    }

    /**
     * Calculates the scroll offset during a fling animation
     */
    private void handleFling() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();

            switch (mode) {
                case 0:
                    scrollX = x;
                    if (scrollListener != null) {
                        scrollListener.onScrolled(scrollX);
                    }
                    break;
                default:
                    scrollY = x - scrollX;
                    if (playbackListener != null) {
                        playbackListener.onScrolled(waveformView.pixelToSample(scrollY));
                    }
                    break;
            }

            updateViewWidth();
            if (selectedSegment != null) {
                refreshSelection();

            }
            updatePlaybackView();
            drawWaveformPaths();
        } else {
            // When the scroller finishes, the fling ends, and playheadTouched is set if the
            // playhead is now on screen.
            scrolling = false;
            checkPlayheadOutside();
        }
    }

    /**
     * Updates the local list according to the segments without children
     */
    private void updateVisibleSegments() {
        visibleSegments.clear();
        for (AudioEffect e : segments) {
            if (e.previous == null && e.next == null)
                visibleSegments.add(e);
        }
        Collections.sort(visibleSegments);
    }

    public int getPlaybackPos() {
        return waveformView.getPlaybackPos();
    }

    private boolean scrolling;

    private boolean playing, followPlayback = true;
    /**
     * The touchDown values are snapshots taken in onTouchDown, and drags are measured against
     * them.
     */
    private int scrollY = 0, scrollX, touchDownScrollX, touchDownScrollY, touchDownPlayback;
    private float touchDownX;

    /**
     * Sets animStartOffset so the eased scroll in scrollToPlayback starts at the current offset.
     * For example, with scroll 0, a view width of 1000 and the player at pixel 900, the middle is
     * 500 and the offset is 400. scrollToPlayback then gives 900 - 500 - 400 = 0 at the start and
     * eases to 400, which centres the playhead.
     */
    private void startScrollAnimation() {
        int pos = waveformView.msToPixel(player.getPositionMs());
        int middleView = getScrollOffset() + waveformView.getWidth() / 2;
        if (middleView > maxWidth) middleView = maxWidth;

        if (pos >= middleView - 1)
            animStartOffset = pos - middleView;

        else animStartOffset = pos - getScrollOffset();
        animStartTime = System.currentTimeMillis();
        animating = true;
    }

    /**
     * The animation runs for one second from animStartTime. scrollToPlayback clears animating once
     * that second has passed.
     */
    private boolean animating = false;
    private boolean seekOnResume = false;
    private int animStartOffset = 0;
    private long animStartTime = 0;

    /**
     * Updates the playhead and the scroll offset during the playback
     */
    private synchronized void updatePlaybackView() {
        if (playing) {
            int positionMs = player.getPositionMs();
            float seconds = positionMs / 1000f;
            // targetSeconds starts at -1, so this passes until setTargetSeconds sets a start in
            // seconds. After that, the playhead holds until the player reaches it.
            if (seconds >= targetSeconds) {
                int currentPlayback = waveformView.msToPixel(positionMs);
                waveformView.setPlayback(currentPlayback);

                // This fires on every frame while the playhead stays past the end, until the
                // listener moves or stops playback.
                if (loopEnabled && currentPlayback >= selectionEnd) {
                    if (playbackListener != null) {
                        playbackListener.onSelectionEndReached();
                    }
                }
                if (progressListener != null) {
                    progressListener.onProgress(seconds);
                }

                // While autoScrolling, the view follows the playhead with the eased centring.
                // Otherwise keepPlayheadVisible decides whether to start it.
                if (followPlayback && !inSelection) {
                    if (autoScrolling) {
                        scrollToPlayback(currentPlayback);
                    } else {
                        keepPlayheadVisible(currentPlayback);
                    }
                }
                if (scrollListener != null) {
                    scrollListener.onPlaybackMoved(currentPlayback);
                }
            }
        }

        if (seekPending) {
            seekPending = false;
            if (scrollListener != null) {
                scrollListener.onPlaybackMoved(waveformView.getPlaybackPos());
            }
        }
        // Only the sum is clamped to 0 through maxWidth; scrollX and scrollY themselves are left
        // as they are.
        int scroll = clampScrollX(scrollX + scrollY);
        waveformView.setSelection(selectionStart, selectionEnd, scroll);
        waveformView.invalidate();
    }

    /**
     * Erases the old drawing of the selected segment before its range changes, then reapplies the
     * bounds, redraws the effects on screen and rebuilds the paths.
     */
    private void refreshSelection() {
        waveformView.eraseEffect(selectedSegment);
        updateSegmentBounds();
        updateVisibleRange();
        drawWaveformPaths();
    }

    /**
     * Applies the selection to the selected segment and adjusts the fades of the other segments
     */
    private void updateSegmentBounds() {
        int selectStart = waveformView.pixelToSample(selectionStart);
        int selectEnd = waveformView.pixelToSample(selectionEnd);
        if (selectStart < 0) selectStart = 0;
        if (selectEnd > loader.totalSamples) selectEnd = loader.totalSamples;
        selectedSegment.setRange(selectStart, selectEnd);
        lastSegmentIndex = selectStart;
        for (AudioEffect seg : visibleSegments) {
            if (seg != selectedSegment) {
                if (seg instanceof TrimEffect) {
                    if (seg.start >= selectedSegment.start && seg.start < selectedSegment.end) {
                        seg.fadeIn = seg.getLength();
                        continue;
                    } else {
                        seg.fadeIn = 0;
                        continue;
                    }
                }
                if (seg.start < lastSegmentIndex) {
                    int len = (seg.end - selectStart);
                    // Negative overlaps are clamped to 0, so segments that do not reach the
                    // selection get no fade.
                    if (len < 0) len = 0;
                    seg.setFades(0, len);
                } else if (seg.start > lastSegmentIndex) {
                    int pad = (selectEnd - seg.start);
                    if (pad < 0) pad = 0;
                    seg.setFades( pad, 0);
                }
            }
        }
    }

    /**
     * Sets playheadTouched only when the playhead lies strictly inside the visible width. It never
     * clears the flag.
     */
    private void checkPlayheadOutside() {
        int p = getPlaybackPos() - getScrollOffset();
        if (p > 0 && p < waveformView.getWidth())
            playheadTouched = true;
    }

    public boolean autoScrolling = false;

    /**
     * Called from the decoder's onLoaded once the player exists. The task builds the waveform and
     * then registers this controller with the view.
     */
    private void startLoadTask() {
        WaveformLoadTask task = new WaveformLoadTask(this);
        task.execute();
    }

    /**
     * For example, 88200 samples at 44100 Hz give 2.0.
     */
    public float getEstimatedSeconds() {
        return loader.getEstimatedSamples() / (loader.getSampleRate() * 1f);
    }

    /**
     * Combined visible offset in pixels. Scroll, drawing and tap positions are all measured from
     * it.
     */
    public int getScrollOffset() {
        return scrollX + scrollY;
    }

    /**
     * Pauses only a player that is actually playing, but always clears playing, so frames stop
     * advancing the playhead.
     */
    public synchronized void stopPlayback() {
        if (player != null && player.isPlaying()) player.pause();
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Maps a drag on the envelope to a gain. newValue is clamped to 0 through half the envelope
     * height, and the gain is 1 - newValue / total. For example, with a height of 200, total is
     * 100 and newValue 25 gives 0.75. Each branch then redraws that effect and the paths. With no
     * selection, or a selected segment of another type, a drag changes nothing.
     */
    private Envolvente.ControlListener envelopeListener = new Envolvente.ControlListener() {
        @Override
        public void onPress() {
            if (playbackListener != null) {
                playbackListener.onEnvelopeTouchStart();
            }
        }

        @Override
        public void onRelease() {
            if (playbackListener != null) {
                playbackListener.onEnvelopeTouchEnd();
            }
        }

        @Override
        public void onDrag(int index, int newValue) {
            float total = trackLayout.envelope.getHeight() / 2f;
            if (newValue < 0) {
                newValue = 0;
            } else if (newValue > total) {
                newValue = (int) total;
            }
            if (selectedSegment instanceof SmoothRampEffect) {
                if (index == 0) {
                    ((SmoothRampEffect) selectedSegment).startGain = 1 - (newValue / total);
                } else {
                    ((SmoothRampEffect) selectedSegment).endGain = 1 - (newValue / total);
                }
                waveformView.eraseEffect(selectedSegment);
                waveformView.drawEffect(selectedSegment);
                drawWaveformPaths();
                waveformView.invalidate();
            } else if (selectedSegment instanceof GainEffect) {
                ((GainEffect) selectedSegment).gain = 1 - (newValue / total);
                waveformView.eraseEffect(selectedSegment);
                waveformView.drawEffect(selectedSegment);
                drawWaveformPaths();
                waveformView.invalidate();
            } else if (selectedSegment instanceof FadeEnvelopeEffect) {
                // drawWaveformPaths gives drawSelection the endGain height first and the startGain
                // height second for this type, so handle 0 controls endGain.
                if (index == 0) {
                    ((FadeEnvelopeEffect) selectedSegment).endGain = 1 - (newValue / total);
                } else {
                    ((FadeEnvelopeEffect) selectedSegment).startGain = 1 - (newValue / total);
                }
                waveformView.eraseEffect(selectedSegment);
                waveformView.drawEffect(selectedSegment);
                drawWaveformPaths();
                waveformView.invalidate();
            } else if (selectedSegment instanceof SmoothStepEffect) {
                if (index == 0) {
                    ((SmoothStepEffect) selectedSegment).startGain = 1 - (newValue / total);
                } else {
                    ((SmoothStepEffect) selectedSegment).endGain = 1 - (newValue / total);
                }
                waveformView.eraseEffect(selectedSegment);
                waveformView.drawEffect(selectedSegment);
                drawWaveformPaths();
                waveformView.invalidate();
            }
        }
    };

    /**
     * Passes false, so the view listener is not registered until the waveform is built. When
     * decoding finishes, the decoder callback creates the player and starts the load task. Errors
     * reach playbackListener on the UI thread.
     */
    public void initView() {
        setupView(false);
        // progressCircle must be set before decoding starts, because onProgress writes to it.
        progressCircle = trackLayout.findViewById(R.id.progress);
        loader = new AudioDecoder(activity, mode, new AudioDecoder.DecoderListener() {
            @Override
            public void onProgress(int progress) {
                progressCircle.setProgress(progress);
            }

            @Override
            public void onLoaded(AudioDecoder decoder) {
                player = new AudioPlayer(decoder);
                startLoadTask();
            }

            @Override
            public void onError() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playbackListener != null) {
                            playbackListener.onLoadError();
                        }
                    }
                });
            }
        });
        // Posting to the view defers decoding to the view's message queue, after the current setup
        // has finished.
        waveformView.post(new Runnable() {
            @Override
            public void run() {
                loader.loadWaveform(mode);
            }
        });
    }

    /**
     * Releases the decoder and player but keeps the references, so any later use goes to the
     * released objects.
     */
    public void pauseView() {
        if (loader != null)
            loader.release();
        if (player != null)
            player.release();
    }

    private AudioPlayer player;

    /**
     * In mode 0 the content width is kept, and with no selection the selection end follows it. In
     * other modes the width shrinks to the offset plus the unscrolled voice remainder, capped at
     * the content width. For example, with an offset of 300, a remainder of 500 and a content
     * width of 2000, the width is 800. With no selection the selection end follows that width;
     * otherwise it is capped at maxWidth. The start is never allowed past the end.
     */
    public void updateViewWidth() {
        int mw = 0, dif;
        switch (mode) {
            case 0:
                if (selectedSegment == null) {
                    selectionEnd = waveformView.getContentWidth();
                }
                mw = waveformView.getContentWidth();
                break;
            default:
                dif = activity.getVoiceContentWidth() - activity.getVoiceScrollOffset();
                mw = waveformView.getContentWidth();
                int offset = (scrollX + scrollY + dif);
                if (selectedSegment != null) {
                    if (offset > mw) {
                        offset = mw;
                    }
                    mw = offset;
                    if (selectionEnd > maxWidth) {
                        selectionEnd = maxWidth;
                    }
                } else {
                    if (offset > mw) {
                        offset = mw;
                    }
                    mw = offset;
                    selectionEnd = offset;
                }
                if (selectionStart > selectionEnd) selectionStart = selectionEnd;
                break;
        }
        waveformView.setContentWidth(mw);
    }

    /**
     * Dragging left raises the offset: touchDownScrollX + (touchDownX - x). For example,
     * touch-down at 500 with scroll 100 and the finger at 300 gives 300. When the result leaves 0
     * through maxWidth, the touch anchor moves to the clamped edge, so reversing direction scrolls
     * at once instead of first undoing the overshoot.
     */
    private void scrollByX(float x) {
        int offset = (int) (touchDownX - x);
        offset = touchDownScrollX + offset;
        int maxscroll = maxWidth;
        if (offset < 0) {
            touchDownX = (int) x;
            touchDownScrollX = 0;
            offset = 0;
        } else if (offset >= maxscroll + 0) {
            touchDownX = x - (0);
            touchDownScrollX = offset = maxscroll;

        }
        scrollX = offset;
    }

    /**
     * Starts following only once the playhead passes the last quarter of the view and the user has
     * not taken over since. With a width of 1000 the threshold is 750 pixels past the offset.
     */
    private void keepPlayheadVisible(int playbackPosition) {
        int width = waveformView.getWidth();
        int quarterScreen = width / 4;
        int offset = playbackPosition - getScrollOffset();
        if (offset > width - quarterScreen && playheadTouched) {
            startScrollAnimation();
            autoScrolling = true;
        }
    }

    private int clampScrollX(int scrollX) {
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > maxWidth) {
            scrollX = maxWidth;
        }
        return scrollX;
    }

    /**
     * The easing runs for k seconds with k at 1. smoothstep of 1 - t falls from 1 to 0, so the
     * offset shrinks from animStartOffset to 0; at t = 0.5 the factor is 0.25 * 2 = 0.5. A
     * playhead past the middle is held at the middle, and one left of the view is placed at the
     * left edge. Nothing is clamped here; updatePlaybackView clamps the sum for drawing.
     */
    private void scrollToPlayback(int playbackPosition) {
        float k = 1;
        int offset = 0;
        if (animating) {
            // smoothstep easing of the remaining animation offset
            float t = (System.currentTimeMillis() - animStartTime) / 1000.0f / k;
            float ft = 1.0f - t;
            if (ft < 0.0f) ft = 0.0f;
            float smoothStep = ft * ft * (3 - 2 * ft);
            offset = (int) (animStartOffset * smoothStep);
            if (t >= 1)
                animating = false;
        }
        int currentPositionInPixels = scrollX + scrollY;
        int halfScreen = waveformView.getWidth() / 2;
        int offsetFromPlayback = playbackPosition - currentPositionInPixels;

        if (mode == 0) {
            if (offsetFromPlayback > halfScreen)
                scrollX = playbackPosition - halfScreen - offset;
            else if (offsetFromPlayback < 0) {
                scrollX = playbackPosition - offset;
            }
            // Only mode 0 reports the follow scroll to scrollListener; other modes change scrollY
            // without a callback.
            if (scrollListener != null) {
                scrollListener.onScrolled(scrollX);
            }
        } else {
            if (offsetFromPlayback > halfScreen)
                scrollY = playbackPosition - halfScreen - offset;
            else if (offsetFromPlayback < 0) {
                scrollY = playbackPosition - offset;
            }
        }
        drawWaveformPaths();
    }

    /**
     * playbackMs takes the result of the first setPlaybackMarker call, which startPlayback then
     * seeks to. The second call depends on where playbackPos falls relative to the selection, and
     * its result is not kept.
     */
    private void setWaveformLimits(int playbackPos) {
        playbackMs = waveformView.setPlaybackMarker(playbackPos);
        if (playbackPos < selectionStart)
            waveformView.setPlaybackMarker(selectionStart);
        else if (playbackPos > selectionEnd)
            waveformView.setPlaybackMarker(maxWidth);
        else
            waveformView.setPlaybackMarker(selectionEnd);
    }

    /**
     * Arms seekOnResume only when the view and player exist. The next completed seek in
     * startPlayback consumes it and starts following.
     */
    public void deferSeek() {
        if (waveformView == null || player == null)
            return;
        seekOnResume = true;
    }

    /**
     * Flattens each visible segment with a non-zero sustain into five floats: a type tag, the
     * fade-in end, the fade-out start and two gains. The tags are 1 for gain, 3 for fade envelope
     * with endGain first, 0 for ramp and 2 for smooth step. For example, a GainEffect spanning 100
     * to 900 at gain 0.5 gives 1, 100, 900, 0.5, 0.5. Other types add nothing, and with none the
     * array is empty.
     */
    public float[] getSegmentValues() {
        ArrayList<Float> value = new ArrayList<Float>();
        for (AudioEffect eff : visibleSegments) {
            if (eff.getSustainLength() == 0) {
                continue;
            }
            if (eff instanceof GainEffect) {
                value.add(1f);
                value.add((float) eff.getFadeInEnd());
                value.add((float) eff.getFadeOutStart());
                value.add(((GainEffect) eff).gain);
                value.add(((GainEffect) eff).gain);
            }
            if (eff instanceof FadeEnvelopeEffect) {
                value.add(3f);
                value.add((float) eff.getFadeInEnd());
                value.add((float) eff.getFadeOutStart());
                value.add(((FadeEnvelopeEffect) eff).endGain);
                value.add(((FadeEnvelopeEffect) eff).startGain);

            } else if (eff instanceof SmoothRampEffect) {
                value.add(0f);
                value.add((float) eff.getFadeInEnd());
                value.add((float) eff.getFadeOutStart());
                value.add(((SmoothRampEffect) eff).startGain);
                value.add(((SmoothRampEffect) eff).endGain);

            } else if (eff instanceof SmoothStepEffect) {
                value.add(2f);
                value.add((float) eff.getFadeInEnd());
                value.add((float) eff.getFadeOutStart());
                value.add(((SmoothStepEffect) eff).startGain);
                value.add(((SmoothStepEffect) eff).endGain);

            }
        }
        int s = value.size();
        if (s > 0) {
            float[] values = new float[s];
            for (int i = 0; i < s; i++) {
                values[i] = value.get(i);
            }
            return values;
        }
        return new float[0];
    }

    /**
     * Emits a start and end pair for each trim, shifted by the combined widths of the earlier
     * trims, where each width includes the trims chained into it. For example, trims at 0 with
     * width 100 and at 500 with width 200 give 0, 100, 600, 800.
     */
    public int[] getSegmentPoints() {
        int offset = 0;
        ArrayList<Integer> points = new ArrayList<Integer>();
        for (AudioEffect e : visibleSegments) {
            if (e instanceof TrimEffect) {
                int width = segmentWidth(e);
                int shift = offset;
                points.add(e.start + shift);
                offset += width;
                points.add(e.start + width + shift);
            }
        }
        int s = points.size();
        if (s > 0) {
            int[] values = new int[s];
            for (int i = 0; i < s; i++) {
                values[i] = points.get(i);
            }
            return values;
        }
        return new int[0];
    }

    public float getPositionSeconds() {
        int positionMs = player.getPositionMs();
        return positionMs / 1000f;
    }

    /**
     * Total samples / sample rate.
     */
    public float getTotalSeconds() {
        return loader.getTotalSamples() / (loader.getSampleRate() * 1f);
    }

    public int getScrollOffsetY() {
        return scrollY;
    }

    public int getScrollOffsetX() {
        return scrollX;
    }

    /**
     * Called by the view each frame. After restartPlayback, the eased scroll keeps running while
     * paused, and an active fling advances last.
     */
    @Override
    public void onFrame() {
        if (playing) {
            updatePlaybackView();
        } else if (animating) {
            scrollToPlayback(getPlaybackPos());
            updatePlaybackView();
        }

        if (scrolling)
            handleFling();
    }

    /**
     * Moves only the drawn playhead, not the player. seekPending makes the refresh report the new
     * position to scrollListener.
     */
    public void seekToSeconds(float seconds) {
        int px = waveformView.secondsToPixel(seconds);
        waveformView.setPlayback(px);
        seekPending = true;
        updatePlaybackView();
    }

    /**
     * Uses the same offset computation as startScrollAnimation, but from the drawn playhead
     * instead of the player position, so the eased scroll can also run while paused.
     */
    public void restartPlayback() {
        int pos = getPlaybackPos();
        int halfScreen = getScrollOffset() + waveformView.getWidth() / 2;

        if (halfScreen > maxWidth) halfScreen = maxWidth;

        if (pos >= halfScreen - 1)
            animStartOffset = pos - halfScreen;
        else animStartOffset = pos - getScrollOffset();
        animStartTime = System.currentTimeMillis();
        animating = true;
        updatePlaybackView();
    }

    @Override
    public void onTouchUp(float x) {
        // touchOnHandle implies touchListener was non-null at touch-down, so it is called without
        // a check.
        if (touchOnHandle) {
            touchListener.onHandleUp(mode, getScrollOffset(), getPlaybackPos());
        }
        checkPlayheadOutside();
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Clears playing at once, then hands the callback to the player. With no player it runs the
     * callback immediately.
     */
    public void stopWithCallback(AudioPlayer.ReadyCallback callback) {
        playing = false;
        if (player != null)
            player.playWhenReady(callback);
        else
            callback.onReady();
    }

    private boolean touchOnHandle = false;

    /**
     * Ends a handle drag instead of flinging. Otherwise only the horizontal velocity is used.
     */
    @Override
    public void onFling(float x, float y) {
        if (touchOnHandle) {
            checkPlayheadOutside();
            touchListener.onHandleUp(mode, getScrollOffset(), getPlaybackPos());
        } else {
            flingScroll(x, 0);
        }
    }

    /**
     * Each trim is drawn with its start and end temporarily replaced by its type and order fields,
     * which initSegments sets to 0 and the total sample count, and is then restored. After
     * initSegments, the trim is therefore drawn over the whole audio while keeping its own range.
     */
    public void applySegments() {
        for (AudioEffect e : segments) {
            if (e instanceof TrimEffect) {
                int start = e.start, end = e.end;
                e.start = e.type;
                e.end = e.order;
                waveformView.drawEffect(e);
                e.start = start;
                e.end = end;
            }
        }
        maxWidth = waveformView.getContentWidth();
    }

    /**
     * Works like scrollByX on scrollY, and shares the touchDownX anchor for its drag origin.
     */
    private void scrollByY(float y) {
        int offset = (int) (touchDownX - y);
        offset = touchDownScrollY + offset;
        int maxscroll = maxWidth;
        if (offset < 0) {
            touchDownX = (int) y;
            touchDownScrollY = 0;
            offset = 0;
        } else if (offset >= maxscroll + 0) {
            touchDownX = y - (0);
            touchDownScrollY = offset = maxscroll;

        }
        scrollY = offset;
    }

    /**
     * Builds the envelope fill across the view. Gaps between segments sit on the baseline traPosY,
     * which is the height for a gain of 1. Gains map to y = h - h * gain + traPosY, so with h =
     * 100 and traPosY = 20, gain 1 gives 20, 0.5 gives 70 and 0 gives 120. Trims become vertical
     * lines in pathTrim, and linked or fully faded segments are skipped.
     */
    public void drawWaveformPaths() {
        int endX = 0, width, y1 = 0, y2 = 0, y3 = 0;
        // Offset that centres the waveform's height inside the taller envelope view.
        int traPosY = (trackLayout.envelope.getMeasuredHeight() - waveformView.getMeasuredHeight()) / 2;
        int measuredWidth = waveformView.getMeasuredWidth();
        pathTrim.reset();
        pathFill.reset();
        pathFill.moveTo(0, traPosY);
        int totalOffset = (scrollX + scrollY);
        int offset;
        int length;
        float h = waveformView.getMeasuredHeight() / 2f;
        float third;
        for (AudioEffect segment : visibleSegments) {
            length = segment.getLength();
            if (segment.next != null)
                continue;
            if (segment instanceof TrimEffect) {
                // paint trim
                offset = waveformView.sampleToPixel(segment.start) - totalOffset;
                pathTrim.moveTo(offset, traPosY);
                pathTrim.lineTo(offset, waveformView.getMeasuredHeight() + traPosY);
            } else if (length != 0 && (segment.fadeIn >= length || segment.fadeOut >= length)) {
                continue;
            } else {
                // The sustained part runs from the fade-in end to the fade-out start, in screen
                // pixels.
                offset = waveformView.sampleToPixel(segment.getFadeInEnd()) - totalOffset;
                width = waveformView.sampleToPixel(segment.getFadeOutStart()) - totalOffset;

                // Segments beyond the view, allowing a margin of two point radii, are not drawn,
                // but a selected one still records its handles.
                if (offset > (measuredWidth + (2 * Envolvente.pointRadius))) {
                    if (segment == selectedSegment)
                        drawSelection(offset, y1, width, y2);
                    continue;
                }
                if (width < (-2 * Envolvente.pointRadius)) {
                    if (segment == selectedSegment)
                        drawSelection(offset, y1, width, y2);
                    continue;
                }
                if (segment instanceof GainEffect) {
                    y1 = (int) (h - (h * ((GainEffect) segment).gain)) + traPosY;
                    // Draws a baseline run across the gap from the previous segment's end to this
                    // one's start.
                    if (offset > endX) {
                        pathFill.lineTo(endX, traPosY);
                        pathFill.lineTo(offset, traPosY);
                    }
                    y2 = y1;
                    pathFill.lineTo(offset, y1);
                    pathFill.lineTo(width, y1);
                } else if (segment instanceof SmoothRampEffect) {
                    y1 = (int) (h - (h * ((SmoothRampEffect) segment).startGain)) + traPosY;
                    y2 = (int) (h - (h * ((SmoothRampEffect) segment).endGain)) + traPosY;
                    if (offset > endX) {
                        pathFill.lineTo(endX, traPosY);
                        pathFill.lineTo(offset, traPosY);
                    }
                    pathFill.lineTo(offset, y1);
                    // Control points at one third and two thirds with flat tangents make an
                    // S-curve between the two gains. Ramp and smooth step are drawn the same way.
                    third = (width - offset) / 3f;
                    pathFill.cubicTo((offset + third), y1, (width - third), y2, width, y2);
                } else if (segment instanceof SmoothStepEffect) {
                    y1 = (int) (h - (h * ((SmoothStepEffect) segment).startGain)) + traPosY;
                    y2 = (int) (h - (h * ((SmoothStepEffect) segment).endGain)) + traPosY;
                    if (offset > endX) {
                        pathFill.lineTo(endX, traPosY);
                        pathFill.lineTo(offset, traPosY);
                    }
                    pathFill.lineTo(offset, y1);
                    third = (width - offset) / 3f;
                    pathFill.cubicTo((offset + third), y1, (width - third), y2, width, y2);
                } else if (segment instanceof FadeEnvelopeEffect) {
                    // The fade length is limited to half the sustain so the rise and the fall
                    // never overlap. For example, a sustain of 1000 with a fade of 700 uses 500.
                    int fadeIn = ((FadeEnvelopeEffect) segment).fadeInSamples;
                    if (fadeIn * 2 > segment.getSustainLength())
                        fadeIn = segment.getSustainLength() / 2;
                    int mid = waveformView.sampleToPixel(segment.getFadeInEnd() + fadeIn) - totalOffset;
                    y1 = (int) (h - (h * ((FadeEnvelopeEffect) segment).startGain)) + traPosY;
                    y2 = (int) (h - (h * ((FadeEnvelopeEffect) segment).endGain)) + traPosY;
                    if (offset > endX) {
                        pathFill.lineTo(endX, traPosY);
                        pathFill.lineTo(offset, traPosY);
                    }
                    pathFill.lineTo(offset, y1);
                    third = (mid - offset) / 3f;
                    pathFill.cubicTo((offset + third), y1, (mid - third), y2, mid, y2);
                    int fadeOutX = waveformView.sampleToPixel(segment.getFadeOutStart() - fadeIn) - totalOffset;
                    pathFill.lineTo(fadeOutX, y2);
                    y3 = (int) (h - (h * ((FadeEnvelopeEffect) segment).startGain) + traPosY);
                    third = (width - fadeOutX) / 3f;
                    pathFill.cubicTo((fadeOutX + third), y2, (width - third), y3, width, y3);
                    // The fade returns to startGain at its end. y1 and y2 are reassigned so
                    // drawSelection gets the endGain height first and the startGain height second.
                    y2 = y3;
                    y1 = (int) (h - (h * ((FadeEnvelopeEffect) segment).endGain)) + traPosY;

                }
                if (segment == selectedSegment) {
                    drawSelection(offset, y1, width, y2);
                }
                endX = width;
            }

        }
        // Extends the baseline to the right edge when the last segment ends inside the view.
        if (endX < measuredWidth) {
            pathFill.lineTo(endX, traPosY);
            pathFill.lineTo(measuredWidth, traPosY);
        }
        trackLayout.envelope.setPath(pathFill);
        trackLayout.envelope.setTrimPath(pathTrim);
        trackLayout.envelope.setControlPoints(handlePoints);
    }

    /**
     * The start is capped at maxWidth.
     */
    public void setTargetSeconds(float seconds) {
        targetSeconds = seconds;
        int px = waveformView.secondsToPixel(seconds);
        // Don't seek beyond the end of the waveform
        if (px > maxWidth)
            px = maxWidth;

        setWaveformLimits(px);
        startPlayback();
    }

    /**
     * The toggling comes from startPlayback, which stops when already playing.
     */
    public void togglePlayback(float seconds) {
        setTargetSeconds(seconds);
    }

    /**
     * Stops the player and then moves only the drawn playhead.
     */
    public void pauseAt(int seconds) {
        stopPlayback();
        seekToSeconds(seconds);
    }

    /**
     * Places the playhead at len plus scrollY only; scrollX is not added.
     */
    public void seekBy(int len) {
        int offset = len + scrollY;
        waveformView.setPlayback(offset);
        updatePlaybackView();
    }

    /**
     * Reads the display density, shows the envelope and routes its drags to envelopeListener. When
     * a loader exists and the view is not loaded yet, the audio is set at the stored zoom. The
     * playhead always restarts at 0.
     */
    private void setupView(boolean force) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        density = displaymetrics.density;
        trackLayout.envelope.setVisibility(View.VISIBLE);
        trackLayout.envelope.setOnFingerTouchListener(envelopeListener);
        trackLayout.envelope.attachActivity(activity);

        waveformView = trackLayout.waveform;

        if (force)
            waveformView.setListener(this);


        maxWidth = 0;
        if (loader == null || waveformView.isLoaded()) {
            maxWidth = waveformView.getContentWidth();
        } else {
            waveformView.setAudio(loader, zoomLevel);// Update current size if objects are available
            waveformView.setDensity(density);
            waveformView.invalidate();
            maxWidth = waveformView.getContentWidth();
        }
        waveformView.setPlayback(0);
        updatePlaybackView();
        drawWaveformPaths();
    }

    /**
     * Gates keepPlayheadVisible. A touch-down clears it; a seek or finding the playhead on screen
     * sets it.
     */
    public boolean playheadTouched = false;

    /**
     * Acts only while pendingReset is set. It restores scrollY from resumePosition in samples,
     * redraws trims and effects, and refreshes maxWidth. Scroll is rebuilt from the stored
     * playback only in mode 0 or when neither track is playing.
     */
    @Override
    public void onLayoutChanged() {
        if (pendingReset) {
            pendingReset = false;
            scrollY = waveformView.sampleToPixel(resumePosition);
            applySegments();
            refreshSegments();
            maxWidth = waveformView.getContentWidth();
            if (mode == 0 || (!activity.isVoicePlaying() && !playing)) {
                syncScrollFromPlayback();
            }
            updateViewWidth();

            drawWaveformPaths();
            updatePlaybackView();
            if (playbackListener != null) {
                playbackListener.onSegmentsRefreshed();
            }
        }
    }

    /**
     * Draws every visible segment except trims, which applySegments draws.
     */
    public void refreshSegments() {
        for (AudioEffect e : visibleSegments) {
            if (!(e instanceof TrimEffect))
                waveformView.drawEffect(e);
        }
    }

    /**
     * Negative values become 0. There is no upper clamp here; updatePlaybackView clamps the sum
     * for drawing.
     */
    public void setScrollOffset(int scrollTo) {
        if (scrollTo < 0)
            scrollX = 0;
        else
            scrollX = scrollTo;

        updatePlaybackView();
        drawWaveformPaths();
    }

    /**
     * Converts the screen window to samples and redraws each non-trim segment whose start or end
     * falls inside it. A segment whose start and end both fall outside the window is left as
     * drawn.
     */
    public void updateVisibleRange() {
        int totalOffset = (scrollX + scrollY);
        int firstSample = waveformView.pixelToSample(totalOffset);
        int lastSample = waveformView.pixelToSample(totalOffset + waveformView.getMeasuredWidth());

        for (AudioEffect segment : visibleSegments) {
            if (segment instanceof TrimEffect) {
                continue;
            }
            if ((segment.start >= firstSample && segment.start < lastSample) || (segment.end >= firstSample && segment.end < lastSample)) {
                waveformView.eraseEffect(segment);
                waveformView.drawEffect(segment);
            }
        }
    }

    public void clearSegments() {
        segments.clear();
        visibleSegments.clear();
        allSegments.clear();
        waveformView.clearEffects();
        maxWidth = waveformView.getContentWidth();
        updateViewWidth();
        drawWaveformPaths();
        updatePlaybackView();
    }

    /**
     * Converts milliseconds to samples; for example, 2000 ms at 44100 Hz gives 88200. A duration
     * of 0 clears everything. Otherwise the first visible segment is reused and cast as the trim,
     * or a new trim spans the audio, and its type and order receive the range that applySegments
     * draws.
     */
    public void initSegments(int duration) {
        int totalSamples = (int) ((duration / 1000f) * loader.rawInfo.sampleRate);
        if (duration == 0) {
            clearSegments();
            return;
        }

        TrimEffect trim;

        if (visibleSegments.size() == 0) {
            trim = new TrimEffect(0, totalSamples);
        } else {
            trim = (TrimEffect) visibleSegments.get(0);
        }

        trim.type = 0;
        trim.order = totalSamples;
        if (segments.size() == 0) {
            segments.add(trim);
        }
        updateVisibleSegments();
    }

    /**
     * Starts from the combined offset. In non-zero modes the minimum is scrollX, so scrollY = x -
     * scrollX stays non-negative. The velocity is negated because a leftward fling scrolls right,
     * and the vertical range is fixed at 0. The first step runs immediately.
     */
    private void flingScroll(float velocityX, float velocityY) {
        int startX = scrollX + scrollY;
        int minX = scrollX;
        if (mode == 0) {
            minX = 0;
        }

        int maxX = maxWidth;
        int maxY = 0;

        scroller.forceFinished(true);
        scroller.fling(startX, 0, -(int) velocityX, (int) velocityY, minX, maxX, 0, maxY);
        scrolling = true;
        touchDownX = 0;
        handleFling();
    }

    public void setScrollOffsetY(int scrollTo) {
        if (scrollTo < 0)
            scrollY = 0;
        else
            scrollY = scrollTo;

        updatePlaybackView();
        drawWaveformPaths();
    }

    private OverScroller scroller;
    private float density;

    /**
     * Only stores the level; the next setAudio call applies it.
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    private int zoomLevel = -1;
    /**
     * doInBackground runs on an AsyncTask worker thread and sets view and controller fields.
     * onPostExecute runs on the UI thread and hides the progress circle, registers the controller
     * as the view listener and signals that loading is done.
     */
    private static class WaveformLoadTask extends AsyncTask<Object, Void, Void> {
        private WaveformController controller;

        private WaveformLoadTask(WaveformController controller) {
            this.controller = controller;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... params) {
            controller.waveformView.setAudio(controller.loader, controller.zoomLevel);// Update current size if objects are available
            controller.waveformView.setDensity(controller.density);
            controller.waveformView.setViewHeight(controller.waveformView.getMeasuredHeight());
            // Only mode 0 fits the whole waveform into the view.
            if (controller.mode == 0)
                controller.waveformView.fitToView();
            controller.maxWidth = controller.waveformView.getContentWidth();
            controller.playbackMs = 0;
            // For example, 88200 samples at 44100 Hz give 2000 ms.
            controller.durationMs = (int) ((controller.loader.totalSamples / (controller.loader.sampleRate * 1f)) * 1000);
            controller.scrollX = 0;
            controller.zoomLevel = controller.waveformView.getZoomLevel();
            controller.resetZoom();
            // Keeps the selection end within the reachable offset computed by maxScrollOffset.
            int maxOffset = controller.maxScrollOffset();
            if (controller.selectionEnd > maxOffset) {
                controller.selectionEnd = maxOffset;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            controller.hideProgressCircle();
            controller.waveformView.setListener(controller);
            controller.waveformView.invalidate();
            controller.updatePlaybackView();
            if (controller.playbackListener != null) {
                controller.playbackListener.onWaveformLoaded();
            }
        }
    }

    // touch tolerance around the playhead, converted from dp to pixels
    private int touchSlop = 25;

    /**
     * resumePosition is in samples, scrollBaseX is a pixel gap from the left edge, and the
     * selection bases are in samples, so each survives a zoom change.
     */
    private int resumePosition = 0;
    private int scrollBaseX = 0;
    private int selectionStartBase = 0;
    private int selectionEndBase = 0;
    private int playbackPosStart = -1;

    /**
     * Adds to the segment's own length the widths of trims whose next link points to it,
     * recursively. For a chain A to B, B's width is B's length plus A's length.
     */
    private int segmentWidth(AudioEffect e) {
        int chainedWidth = 0;
        for (AudioEffect other : segments) {
            if (other instanceof TrimEffect && other.next == e) {
                chainedWidth += segmentWidth(other);
            }
        }
        return chainedWidth + e.getLength();
    }

    /**
     * Stores the control point positions of the selected segment according to its type
     */
    private void drawSelection(int offset, int y1, int endX, int y2) {
        switch (selectedSegment.getType()) {
            case 0:
                int length = 4;
                if (handlePoints == null || handlePoints.length < length)
                    handlePoints = new int[length];
                handlePoints[0] = offset;
                handlePoints[1] = y1;
                handlePoints[2] = endX;
                handlePoints[3] = y2;
                break;

            case 2:
            {
                length = 4;
                if (handlePoints == null || handlePoints.length < length)
                    handlePoints = new int[length];
                handlePoints[0] = (offset);
                handlePoints[1] = (y1);
                handlePoints[2] = endX;
                handlePoints[3] = (y2);
                break;
            }
            case 1:
            {
                length = 2;
                if (handlePoints == null || handlePoints.length > length)
                    handlePoints = new int[length];
                handlePoints[0] = ((offset + endX) / 2);
                handlePoints[1] = (y1);
                break;
            }
            case 3:
            {
                length = 4;
                if (handlePoints == null || handlePoints.length < length)
                    handlePoints = new int[length];
                handlePoints[0] = ((offset + endX) / 2);
                handlePoints[1] = (y1);
                handlePoints[2] = endX;
                handlePoints[3] = (y2);
            }
        }
    }

    /**
     * The touch must be within touchSlop of the playhead horizontally and of the view's middle
     * vertically. It also requires touchListener, which the handle callbacks then call without a
     * null check.
     */
    private boolean isTouchOnPlayhead(int x, int y) {
        int playbackPlayhead = waveformView.getPlaybackPos() - getScrollOffset();
        return Math.abs(playbackPlayhead - x) < touchSlop
                && Math.abs(waveformView.getHeight() / 2 - y) < touchSlop && touchListener != null;
    }

    @Override
    public void onTouchDown(float x, float y) {


        if (scrolling) {
            scrolling = false;
            scroller.forceFinished(true);
        }
        touchOnHandle = isTouchOnPlayhead((int) x, (int) y);
        if (touchOnHandle) {
            touchListener.onHandleDown(mode, scrollX, getPlaybackPos());
        } else if (playbackListener != null) {
            playbackListener.onTouchDown(mode);
        }

        touchDownX = x;
        playheadTouched = false;
        autoScrolling = false;
        touchDownPlayback = waveformView.getPlaybackPos();
        touchDownScrollY = scrollY;
        touchDownScrollX = scrollX;
    }

    @Override
    public void onTouchMove(float pos) {
        int playback = 0, offset = 0;
        if (touchOnHandle) {
            offset = (int) (pos - touchDownX);
            playback = touchDownPlayback + offset;
            touchListener.onHandleMoved(mode, getScrollOffset(), playback);
            waveformView.setPlayback(playback);
            waveformView.invalidate();
            return;
        } else {
            if (mode == 0) {
                scrollByX(pos);
                if (scrollListener != null)
                    scrollListener.onScrolled(scrollX);
            } else {
                scrollByY(pos);
                if (playbackListener != null)
                    playbackListener.onScrolled(waveformView.pixelToSample(scrollY));
                updateViewWidth();
                if (selectedSegment != null) {
                    refreshSelection();
                }
            }
        }

        updatePlaybackView();
        drawWaveformPaths();
    }

    @Override
    public void onTap() {
        if (playbackListener != null) {
            // The tap position is the touch-down x plus the scroll offset, converted to seconds.
            int pos = (int) (getScrollOffset() + touchDownX);
            float seconds = waveformView.pixelToSeconds(pos);
            playbackListener.onPositionSelected(seconds);
        }
    }

}
