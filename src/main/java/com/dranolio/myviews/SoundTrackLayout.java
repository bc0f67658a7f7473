/*
 * A composite layout that inflates R.layout.sound_track into itself and exposes its waveform and
 * envelope children as public fields for callers to drive. The optional stBackgroundColor
 * attribute colours the waveform's background. In the layout editor's preview nothing is inflated,
 * so both fields stay null there.
 */
package com.dranolio.myviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dranolio.audio.WaveformView;
import com.dranolio.karaokemode.R;

public class SoundTrackLayout extends FrameLayout {

    public WaveformView waveform;
    public Envolvente envelope;

    private void initViews(Context context, AttributeSet attrs) {
        // Returns before inflating, so the editor preview never touches the child views.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as the root attaches the inflated children directly to this layout.
        layoutInflater.inflate(R.layout.sound_track, this);
        waveform = findViewById(R.id.waveform);
        envelope = findViewById(R.id.surrounding);

        // The code-only constructor passes null attrs, so the waveform keeps the background from
        // its own layout.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SoundTrackLayout, 0, 0);
            try {
                // When the attribute is absent, this fixed dark colour is used.
                int color = a.getColor(R.styleable.SoundTrackLayout_stBackgroundColor, 0xFF0A242D);
                waveform.setBackgroundColor(color);
            } finally {
                a.recycle();
            }
        }
    }

    public SoundTrackLayout(Context context) {
        super(context);
        initViews(context, null);
    }

    public SoundTrackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public SoundTrackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundTrackLayout(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }
}
