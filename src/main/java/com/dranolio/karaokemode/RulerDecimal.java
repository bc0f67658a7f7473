/*
 * Draws a horizontal ruler whose labelled ticks scroll under a fixed centre band, and reports the
 * value of the tick at the centre. setRange picks a power-of-ten scale that makes min, max and
 * step whole numbers, so positions and values are kept as integers and divided by scale only for
 * labels and the listener. Touches go through a GestureDetector to scrollBy and fling, and
 * computeScroll follows the OverScroller. When a fling ends or an unhandled finger lift arrives,
 * startSnap sets up a half-second glide to the nearest tick, which onDraw advances through
 * updateSnap. notifyIfChanged calls the listener only when the centre tick index changes.
 */
package com.dranolio.karaokemode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import java.util.Locale;

public class RulerDecimal extends View {
    /**
     * Range and step are integers already multiplied by scale, and setRange sets them. tickSpacing
     * and indicatorWidth are pixels, and init replaces them with 32dp.
     */
    int valueStep = 1;
    int minValue = 0;
    int maxValue = 100;
    int tickSpacing = 50;
    int indicatorWidth = 50;

    /**
     * Set on touch-down so that the first onScroll of a drag moves nothing.
     */
    private boolean dragStarted = false;
    private int minOffset = 0;
    private int maxOffset = 0;
    /**
     * Index of the tick last reported to the listener; it is -1 until a value is set or reported.
     */
    private int lastIndex = -1;

    private Paint paint;
    private int textSize = 12;
    private float scale = 1;
    /**
     * Digits after the point in labels, derived by setRange from scale: scale 10 gives 1 and scale
     * 100 gives 2.
     */
    private int decimals = 1;

    private OverScroller scroller;
    private GestureDetector gestureDetector;
    /**
     * Ruler position, in pixels, at the view's left edge. Tick i sits at ruler position i *
     * tickSpacing, so it appears at x = i * tickSpacing - offset.
     */
    private int offset = 0;
    /**
     * Line buffer for drawLines, with four floats (x0, y0, x1, y1) per tick.
     */
    private float[] tickLines = null;
    private ValueListener listener = null;
    private int textColor = Color.WHITE;
    private int bgColor = 0xFF112233;

    private boolean flinging = false;

    /**
     * State of the linear half-second snap that startSnap sets up and updateSnap steps.
     */
    private int snapDistance = 0;
    private int snapStartOffset = 0;
    private boolean snapping = false;
    private long snapStartTime = 0;

    public interface ValueListener {
        void onValueChanged(float value);
    }

    /**
     * With range 0..100, step 1 and spacing 50, this gives 100 steps, or 5000 pixels.
     */
    private int getRulerLength() {
        return (maxValue - minValue) / valueStep * tickSpacing;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            notifyIfChanged();
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (flinging) {
            flinging = false;
            startSnap();
        }
    }

    /**
     * Returns the centred value in scaled integer units, not divided by scale, so with scale 10 a
     * centred 1.5 gives 15.
     */
    public int getVisibleValue() {
        return minValue + getCenterIndex() * valueStep;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int centerX = width / 2;
        int rulerLength = getRulerLength();

        // The + 1 is needed because a window width pixels wide holds at most width / tickSpacing +
        // 1 multiples of tickSpacing.
        int tickCount = width / tickSpacing;
        int visibleTickCount = tickCount + 1;
        // The buffer is rebuilt on the first draw and whenever the width changes the count. The
        // view is then placed again on the tick at lastIndex without calling the listener.
        if (tickLines == null || tickLines.length != visibleTickCount * 4) {
            tickLines = new float[visibleTickCount * 4];
            setCurrentValueWithoutNotifying((minValue + lastIndex * valueStep) / scale);
        }

        canvas.drawColor(bgColor);

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        int tickIdx = 0;
        // Scans every pixel column. A tick is drawn where the ruler position is a multiple of
        // tickSpacing inside [0, rulerLength].
        for (int x = 0; x < width; x++) {
            int pos = offset + x;
            if (pos >= 0 && pos <= rulerLength && pos % tickSpacing == 0) {
                tickLines[tickIdx * 4] = x;
                tickLines[tickIdx * 4 + 1] = 0;
                tickLines[tickIdx * 4 + 2] = x;
                tickLines[tickIdx * 4 + 3] = height / 4;

                String label;
                if (decimals == 0) {
                    label = String.valueOf(minValue + pos / tickSpacing * valueStep);
                } else {
                    // For example, with scale 10, minValue 5, valueStep 1 and tick 3, this gives
                    // 8 / 10, printed as "0.8".
                    float value = (minValue + pos / tickSpacing * valueStep) / scale;
                    label = String.format(Locale.US, "%." + decimals + "f", value);
                }
                canvas.drawText(label, x, height / 2 + textSize / 4, paint);
                tickIdx++;
            }
        }

        // Unused entries are zeroed so that ticks from an earlier frame are not drawn again.
        while (tickIdx < tickLines.length / 4) {
            tickLines[tickIdx * 4] = 0;
            tickLines[tickIdx * 4 + 1] = 0;
            tickLines[tickIdx * 4 + 2] = 0;
            tickLines[tickIdx * 4 + 3] = 0;
            tickIdx++;
        }

        // Keeps the background colour but sets its alpha to 0xAA, dimming the labels on both sides
        // of the band that is indicatorWidth wide around the centre.
        paint.setColor(bgColor & 0xFFFFFF | 0xAA000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, centerX - indicatorWidth / 2, height, paint);
        canvas.drawRect(centerX + indicatorWidth / 2, 0, width, height, paint);

        // Ticks are drawn after the dimming at alpha 0x44, so they look the same across the whole
        // width.
        paint.setColor(textColor & 0xFFFFFF | 0x44000000);
        canvas.drawLines(tickLines, paint);
        // Steps the snap after drawing; the new offset shows on the next frame, which updateSnap
        // requests.
        updateSnap();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A fling or scroll handled by the detector returns here; otherwise a lifted finger snaps
        // to the nearest tick. Returning true keeps the rest of the gesture coming to this view.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            startSnap();
        }

        return true;
    }

    public void setBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    public void setCurrentValue(final float value) {
        // Posted, so the position is computed from the measured width at run time. The listener
        // gets the value as passed. For example, with scale 10, minValue 5 and valueStep 1, the
        // value 1.5 becomes 15 and index 10, so offset is 10 * tickSpacing - width / 2.
        post(new Runnable() {
            @Override
            public void run() {
                int intValue = (int) (value * scale);
                scroller.forceFinished(true);
                flinging = false;
                snapping = false;
                offset = indexToOffset((intValue - minValue) / valueStep);
                lastIndex = getCenterIndex();
                if (listener != null) listener.onValueChanged(value);
                clampOffset();
                invalidate();
            }
        });
    }

    /**
     * Positions the ruler like setCurrentValue, but at once and without calling the listener;
     * onDraw relies on it to restore the position.
     */
    public void setCurrentValueWithoutNotifying(float value) {
        int intValue = (int) (value * scale);
        scroller.forceFinished(true);
        flinging = false;
        snapping = false;
        offset = indexToOffset((intValue - minValue) / valueStep);
        lastIndex = getCenterIndex();
        clampOffset();
        invalidate();
    }

    public void setRulerListener(ValueListener listener) {
        this.listener = listener;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Lets the first and last ticks reach the centre. For example, with width 1000 and rulerLength
     * 5000, offset stays within -500..4500.
     */
    private void clampOffset() {
        int width = getMeasuredWidth();
        int rulerLength = getRulerLength();
        minOffset = -width / 2;
        maxOffset = rulerLength - width + width / 2;
        if (offset > maxOffset) {
            offset = maxOffset;
        } else if (offset < minOffset) {
            offset = minOffset;
        }
        invalidate();
    }

    /**
     * Targets the tick nearest the centre, and snapDistance holds the pixels left to travel. For
     * example, with spacing and indicatorWidth 100, width 1000 and offset 130: (130 + 500 + 50) /
     * 100 = 6, so the target is 600 - 500 = 100 and the distance is 30.
     */
    private void startSnap() {
        int centerIndex = getCenterIndex();
        int snapOffset = indexToOffset(centerIndex);
        snapStartOffset = offset;
        snapDistance = snapStartOffset - snapOffset;
        snapping = true;
        snapStartTime = System.currentTimeMillis();
        invalidate();
    }

    /**
     * Adding half the indicator width rounds to the nearest tick when the band is one spacing
     * wide, as init makes it. While offset stays within clampOffset's bounds, the sum is not
     * negative.
     */
    private int getCenterIndex() {
        int centerX = getMeasuredWidth() / 2;
        return (offset + centerX + indicatorWidth / 2) / tickSpacing;
    }

    /**
     * With scale 10, minValue 0, step 5 and index 3, this reports 1.5.
     */
    private void notifyIfChanged() {
        int centerIndex = getCenterIndex();
        if (centerIndex != lastIndex) {
            lastIndex = centerIndex;
            if (listener != null) {
                listener.onValueChanged((minValue + centerIndex * valueStep) / scale);
            }
        }
    }

    public void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        scroller = new OverScroller(context);

        // These replace the field defaults, so the indicator band is exactly one tick spacing
        // wide.
        tickSpacing = dpToPx(context, 32);
        indicatorWidth = dpToPx(context, 32);
        textSize = dpToPx(context, 12);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                snapping = false;
                flinging = false;
                dragStarted = true;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                fling((int) velocityX, (int) velocityY);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (dragStarted) {
                    dragStarted = false;
                    scrollBy(0);
                } else {
                    scrollBy(distanceX);
                }
                return true;
            }
        });

        // Posted because the measured width is still zero inside the constructor.
        post(new Runnable() {
            @Override
            public void run() {
                clampOffset();
            }
        });
    }

    private void fling(int velocityX, int velocityY) {
        int startX = offset;
        scroller.forceFinished(true);
        // Velocity is negated so that a swipe to the right lowers the offset, and the fling stops
        // at the clamp bounds.
        scroller.fling(startX, 0, -velocityX, velocityY, minOffset, maxOffset, 0, 0);
        flinging = true;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void scrollBy(float dx) {
        offset = (int) (offset + dx);
        if (offset < minOffset) offset = minOffset;
        else if (offset > maxOffset) offset = maxOffset;
        notifyIfChanged();
        invalidate();
    }

    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public RulerDecimal(Context context) {
        super(context);
        init(context);
    }

    public RulerDecimal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RulerDecimal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RulerDecimal(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private int indexToOffset(int index) {
        int centerX = getMeasuredWidth() / 2;
        return index * tickSpacing - centerX;
    }

    /**
     * The snap is linear over 0.5 s. With snapStartOffset 130 and snapDistance 30, offset is 115
     * after 250 ms and 100 from 500 ms on.
     */
    private void updateSnap() {
        if (snapping) {
            long now = System.currentTimeMillis();
            float duration = 0.5f;
            float t = (now - snapStartTime) / 1000.0f / duration;
            if (t >= 1.0f) {
                t = 1.0f;
                snapping = false;
            }
            offset = (int) (snapStartOffset - snapDistance * t);
            invalidate();
        }
    }

    /**
     * Finds the smallest power of ten that makes min, max and step all whole, then stores them
     * multiplied by it. For min 0, max 2.5 and step 0.5, this gives scale 10, decimals 1, minValue
     * 0, maxValue 25 and valueStep 5.
     */
    public void setRange(float min, float max, float step) {
        scale = 1.0f;
        while (min * scale / 1 - (int) (min * scale / 1) != 0) {
            scale *= 10.0f;
        }

        float tScale = 1.0f;
        while (max * tScale / 1 - (int) (max * tScale / 1) != 0) {
            tScale *= 10.0f;
        }
        if (tScale > scale) {
            scale = tScale;
        }

        tScale = 1.0f;
        while (step * tScale / 1 - (int) (step * tScale / 1) != 0) {
            tScale *= 10.0f;
        }
        if (tScale > scale) {
            scale = tScale;
        }

        decimals = 0;
        tScale = 10.0f;
        while (scale / tScale >= 1) {
            decimals++;
            tScale *= 10.0f;
        }

        minValue = (int) (min * scale);
        maxValue = (int) (max * scale);
        valueStep = (int) (step * scale);

        clampOffset();
    }
}
