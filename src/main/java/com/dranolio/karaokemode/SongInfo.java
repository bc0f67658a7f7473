package com.dranolio.karaokemode;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One audio row of the media store, as SongListViewModel reads it. The uri addresses the row in
 * the external or internal store.
 */
public class SongInfo {
    public final long id;
    public final String title;
    public final String artist;
    public final String album;
    public final String data;
    public final boolean external;
    public final Uri uri;

    public SongInfo(long id, String title, String artist, String album, String data, boolean external) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.data = data;
        this.external = external;
        this.uri = ContentUris.withAppendedId(
                external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
    }
}
