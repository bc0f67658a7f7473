/*
 * Draws a circular progress ring: a full track circle, a progress arc over it, and the percentage
 * as centred text. setProgress stores a value on a 0–100 scale and redraws. When the view is
 * inflated from XML, styled attributes set the colours and stroke width.
 */
package com.dranolio.myviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dranolio.karaokemode.R;

import java.util.Locale;

public class ProgressCircle extends View {

    private float progress = 0;
    /**
     * 16 px applies only to the code-only constructor; the XML constructors fall back to 12 px
     * when pcStrokeWidth is absent.
     */
    private float strokeWidth = 16;
    private int trackColor = Color.DKGRAY;
    private int progressColor = 0xFF00CCFF;
    private int textColor = 0xFF00CCFF;
    private RectF bounds = new RectF();
    private Paint paint = new Paint();

    public ProgressCircle(Context context) {
        super(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressCircle, 0, 0);
        try {
            // The colour attributes are read with getInteger.
            progressColor = a.getInteger(R.styleable.ProgressCircle_pcProgressColor, 0xFF00CCFF);
            trackColor = a.getInteger(R.styleable.ProgressCircle_pcTrackColor, Color.DKGRAY);
            textColor = a.getInteger(R.styleable.ProgressCircle_pcTextColor, 0xFF00CCFF);
            strokeWidth = a.getDimensionPixelSize(R.styleable.ProgressCircle_pcStrokeWidth, 12);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Only the width sets the radius; for example, width 200 with stroke 12 gives centre x
        // 100, radius 88 and text size 50, while the height only places centre y.
        float radius = centerX - strokeWidth;
        float textSize = centerX * 0.5f;

        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);

        paint.setColor(trackColor);
        canvas.drawOval(bounds, paint);

        // Progress 25 gives 90°; the arc starts at 0°, the three o'clock position, and sweeps
        // clockwise.
        float angle = progress / 100f * 360;
        paint.setColor(progressColor);

        canvas.drawArc(bounds, 0, angle, false, paint);

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.5f);
        // The baseline moves down by 0.4 of the text size so the digits sit near the centre;
        // "%.0f" rounds, so 33.6 shows as "34%".
        canvas.drawText(String.format(Locale.US, "%.0f%%", progress), centerX, centerY + textSize * 0.4f, paint);
    }

    public void setProgress(float value) {
        progress = value;
        invalidate();
    }

    public void hide() {
        // GONE also removes the view from layout, so neighbours reclaim its space.
        setVisibility(View.GONE);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressCircle(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }
}
