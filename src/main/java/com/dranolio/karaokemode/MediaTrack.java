/*
 * Holds one audio track's metadata and flags, and turns its location into a Uri for playback or
 * sharing. A mediaId other than -1 marks a MediaStore entry, addressed by appending the id to the
 * external or internal audio content URI. A mediaId of -1 marks a plain file at path.
 * getPlaybackUri and getShareUri fall back to getUri when StorageUtils.canAccessFile rejects the
 * file, and getShareUri also falls back when the FileProvider lookup throws.
 */
package com.dranolio.karaokemode;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class MediaTrack {

    public String title;
    public String artist;
    public String album;
    public boolean favorite;
    public boolean hidden;
    public boolean explicit;
    public boolean deleted;
    public long mediaId;
    /**
     * Only chooses between the external and internal content tables, and only matters when mediaId
     * is not -1.
     */
    public boolean external = true;
    public String path;
    public long startOffset = 0;
    public long endOffset = 0;

    public MediaTrack(String title, String artist, String album, boolean favorite, boolean hidden, boolean explicit, boolean deleted, long mediaId, boolean external, String path, long startOffset, long endOffset) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.favorite = favorite;
        this.hidden = hidden;
        this.explicit = explicit;
        this.deleted = deleted;
        this.mediaId = mediaId;
        this.external = external;
        this.path = path;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public Uri getUri() {
        // -1 is the file-track sentinel; for example, mediaId 42 with external true gives the
        // external audio content URI with 42 appended as its last segment.
        if (mediaId != -1) {
            return ContentUris.withAppendedId(
                    external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, mediaId);
        }
        return Uri.fromFile(new File(path));
    }

    /**
     * Store-backed tracks keep their content URI. File tracks use getShareUri only when
     * StorageUtils.canAccessFile accepts the file.
     */
    public Uri getPlaybackUri(Context context) {
        if (mediaId != -1) {
            return getUri();
        }
        File f = new File(path);
        if (StorageUtils.canAccessFile(context, f)) {
            return getShareUri(context);
        }
        return getUri();
    }

    @Override
    public String toString() {
        // Fields appear in the same order as the constructor's parameters, each separated by '|'.
        return title + '|' + artist + '|' + album + '|' + favorite + '|' + hidden + '|' +
                explicit + '|' + deleted + '|' + mediaId + '|' + external + '|' + path + '|' +
                startOffset + '|' + endOffset;
    }

    public Uri getShareUri(Context context) {
        File f = new File(path);
        if (StorageUtils.canAccessFile(context, f)) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                return Uri.fromFile(new File(path));
            } else {
                try {
                    return FileProvider.getUriForFile(context, "com.dranolio.karaokemode.provider", new File(path));
                } catch (Exception e) {
                    // Any exception from getUriForFile, such as a path outside the provider's
                    // configured roots, drops back to the plain getUri result.
                    return getUri();
                }
            }
        }
        // Files that canAccessFile rejects get the same fallback.
        return getUri();
    }
}
