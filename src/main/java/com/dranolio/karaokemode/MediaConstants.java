package com.dranolio.karaokemode;

/**
 * Public and non-final, so any code can reassign these at runtime.
 */
public class MediaConstants {

    public static String videoType = "video";
    public static String m4aMimeType = "audio/m4a";
    public static String defaultType = "";
}
