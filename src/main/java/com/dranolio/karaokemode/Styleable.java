package com.dranolio.karaokemode;

/**
 * Attribute sets of the custom views, declared in res/values/attrs.xml. Indexes are what the views
 * read: SoundTrackLayout 0 background colour; ProgressCircle 0 track colour, 1 stroke width,
 * 2 progress colour, 3 text colour.
 */
public final class Styleable {
    public static final int[] SoundTrackAttrs = {R.attr.stBackgroundColor};
    public static final int[] ProgressCircleAttrs = {
            R.attr.pcTrackColor, R.attr.pcStrokeWidth, R.attr.pcProgressColor, R.attr.pcTextColor};
}
