/*
 * Draws an envelope path and a blurred trim path, plus draggable control points given as a flat
 * x,y int array. Touches go through a GestureDetectorCompat created in attachActivity; without
 * that call, onTouchEvent handles nothing. A down within hitSlop of a point selects it and calls
 * onPress, later scrolls report the point's new y through onDrag, and lifting the finger calls
 * onRelease. The view never moves the points itself, so the listener has to pass new ones through
 * setControlPoints. The animation fields pulse the point size over 250 ms while animating is set.
 */
package com.dranolio.myviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.dranolio.karaokemode.R;
import com.dranolio.karaokemode.StorageUtils;

public class Envolvente extends View {

    public interface ControlListener {
        void onPress();

        void onDrag(int index, int y);

        void onRelease();
    }

    public boolean enabled = true;
    /**
     * Static, so it is shared by every instance; each construction overwrites it with 8 dp in
     * pixels.
     */
    public static int pointRadius = 8;
    int selectedIndex;
    /**
     * Layout is [x0, y0, x1, y1, ...], and pair i is control point i; the caller's array is kept
     * by reference.
     */
    private int[] controlPoints = null;
    /**
     * Half-width in pixels of the square hit area around each point; init replaces it with 16 dp.
     */
    private int hitSlop = 16;
    private int strokeWidth = getResources().getDimensionPixelSize(R.dimen.envolvente_stroke);
    private int strokeColor = 0xAA44CC66;
    private int touchX = 0;
    /**
     * A float, so fractional scroll distances accumulate across onScroll calls.
     */
    private float touchY = 0;
    private Paint paint = new Paint();
    private Path path = new Path();
    private Path trimPath = new Path();
    private ControlListener listener = null;
    private GestureDetectorCompat gestureDetector = null;
    private boolean touching = false;
    /**
     * Dashes are 8 px on and 8 px off; the blur draws only outside the stroke, with a radius of 4.
     */
    DashPathEffect dashEffect = new DashPathEffect(new float[]{8,8}, 0);
    BlurMaskFilter blurFilter = new BlurMaskFilter(4,BlurMaskFilter.Blur.OUTER);

    // Animation
    int animOffset = 0;
    boolean animating = false;
    long animStart = 0;

    public Envolvente(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(path, paint);

        // Glow
        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.BLACK);
        paint.setMaskFilter(blurFilter);
        canvas.drawPath(trimPath, paint);
        paint.setPathEffect(dashEffect);
        paint.setColor(Color.RED);
        canvas.drawPath(trimPath, paint);
        paint.setMaskFilter(null);
        paint.setPathEffect(null);

        if (controlPoints != null) {
            drawControlPoints(canvas);
        }

        // While animating, each frame advances the step and requests another draw, so the pulse
        // runs at display frame rate until animateStep clears the flag.
        if (animating) {
            animateStep();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false when attachActivity was never called.
        boolean handled = gestureDetector != null && gestureDetector.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Release is detected here because a drag ends without a gesture-listener callback of its
        // own.
        if (action == MotionEvent.ACTION_UP) {
            if (selectedIndex != -1 && listener != null) {
                listener.onRelease();
            }
        }
        return handled;
    }

    final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            touching = true;
            touchX = (int) e.getX();
            touchY = (int) e.getY();
            // Returning false when disabled or when no point is hit reports the down as unhandled,
            // so the rest of the gesture is not delivered to this view.
            selectedIndex = indexAt(touchX, (int) touchY);
            if (enabled && selectedIndex != -1) {
                if (listener != null) listener.onPress();
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll after a down only snaps the tracked position to the point's stored
            // coordinates. Later scrolls subtract distanceY, so a point at y 200 scrolled by
            // distanceY 5 reports onDrag(i, 195).
            if (touching) {
                touching = false;
                touchX = controlPoints[selectedIndex * 2];
                touchY = controlPoints[selectedIndex * 2 + 1];
                return true;
            }
            if (selectedIndex != -1) {
                touchY -= distanceY;
                if (listener != null) listener.onDrag(selectedIndex, (int) touchY);
                return true;
            }
            return false;
        }
    };

    public void setControlPoints(int[] controlPoints) {
        this.controlPoints = controlPoints;
        invalidate();
    }

    public void setOnFingerTouchListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Path.set copies the contents, so later edits to the caller's path do not change what is
     * drawn.
     */
    public void setPath(Path path) {
        this.path.reset();
        this.path.set(path);
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // Selected draws the path in opaque darker green, unselected in translucent green.
        if (selected) {
            strokeColor = 0xFF209C60;
            invalidate();
        } else strokeColor = 0xAA44CC66;
        invalidate();
    }

    public void setTrimPath(Path path) {
        this.trimPath.reset();
        this.trimPath.set(path);
        invalidate();
    }

    private void init(Context context) {
        // Converts to device pixels, so hit area and point size scale with screen density.
        pointRadius = (int) StorageUtils.dpToPx(context, 8);
        hitSlop = (int) StorageUtils.dpToPx(context, 16);
        paint.setAntiAlias(true);
    }

    private void drawControlPoints(Canvas canvas) {
        for (int i = 0; i < controlPoints.length; i += 2) {
            int x = controlPoints[i];
            int y = controlPoints[i + 1];
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Round caps make each point a dot whose diameter is the stroke width; with
            // pointRadius 24 and animOffset 0, the black outline is 27 px across and the magenta
            // fill 24 px.
            paint.setStrokeWidth(1.125f * (pointRadius + animOffset));
            paint.setColor(Color.BLACK);
            canvas.drawPoint(x, y, paint);
            paint.setColor(Color.MAGENTA);
            paint.setStrokeWidth(pointRadius + animOffset);
            canvas.drawPoint(x, y, paint);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }
    }

    /**
     * Returns the first pair whose x and y both lie within hitSlop, a square test rather than a
     * circle. With hitSlop 48, a point at (100, 200) is hit by a touch at (130, 240).
     */
    private int indexAt(int x, int y) {
        if (controlPoints == null) return -1;
        for (int i = 0; i < controlPoints.length; i += 2) {
            int cpX = controlPoints[i];
            int cpY = controlPoints[i + 1];
            int dx = Math.abs(cpX - x);
            int dy = Math.abs(cpY - y);
            if (dx <= hitSlop && dy <= hitSlop) return i / 2;
        }
        return -1;
    }

    public Envolvente(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void attachActivity(Activity activity) {
        gestureDetector = new GestureDetectorCompat(activity, gestureListener);
    }

    private void animateStep() {
        // t runs from 0 to 1 over 250 ms, so the offset rises to pointRadius at 125 ms and falls
        // back; animStart must be set when animating is turned on.
        float time = (System.currentTimeMillis() - animStart) / 1000f;
        float t = time / 0.25f;
        if (t >= 1) {
            animating = false;
            if (!enabled) {
                // Disabled points end with pointRadius + animOffset equal to zero.
                animOffset = -pointRadius;
            } else {
                animOffset = 0;
            }
            return;
        }
        // sin(π * t)
        float sin = (float) Math.sin(t * Math.PI);
        animOffset = (int) (pointRadius * sin);
    }

    public Envolvente(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Envolvente(Context context, AttributeSet attrs,
                      int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
}
