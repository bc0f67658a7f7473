/*
 * Shared mutable static defaults for output title, MIME type and path.
 */
package com.dranolio.karaokemode;

public class MediaConstants {

    public static String outputTitle = "video";
    public static String outputMimeType = "audio/m4a";
    public static String outputPath = "";
}
