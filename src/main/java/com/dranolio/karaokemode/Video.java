/*
 * Represents one entry of the recent, favorites or recordings lists and reads or writes its
 * per-row settings in the SQLite database whose handles are static fields of MainActivity. Each
 * database method first reopens the shared handle it uses if that handle is null or closed. Most
 * of them then address their row by rowId, in the table chosen by listType or in recordings;
 * isFavorite instead matches favorites by videoId. toString and the string constructor form a
 * round trip, so an instance can be flattened to one string and rebuilt from it later.
 */
package com.dranolio.karaokemode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spannable;
import android.util.Log;

import java.io.Serializable;

public class Video implements Serializable {

    /**
     * Primary key (_ID) of the row this entry was loaded from; every update and delete here and in
     * VideoStore targets that _ID, so it only makes sense together with the table that listType
     * names.
     */
    public int rowId;
    public int listType = 0; // 0 for recent, 1 for favorites, 2 for recordings
    /**
     * Search snippet set by VideoStore.searchRecent; being transient, it is dropped by Java
     * serialization and comes back null.
     */
    public transient Spannable highlight = null;

    private String videoId = "";
    private String title = "";
    private String path;
    private int type = 0; // 0 for audio, 1 for video
    /**
     * Delimiter placed between fields by toString and passed to String.split in the string
     * constructor; a title that itself contains this text would shift every later field when the
     * string is parsed.
     */
    private String separator = "º_#1º";
    /**
     * Transient, so it is null on an instance restored by Java deserialization; it is used only to
     * obtain the KaraokeDbHelper when a handle must be reopened.
     */
    private transient Context context;


    /**
     * Leaves rowId, listType, path and type at their defaults; VideoStore assigns them after
     * construction.
     */
    public Video(Context context, String videoId, String videoTitle) {
        this.videoId = videoId;
        this.title = videoTitle;
        this.context = context;
    }

    /**
     * Rebuilds an entry from toString output in the order rowId, videoId, title, listType, path,
     * type. On a parse failure the fields read before it keep their values and the rest keep
     * defaults: with only three parts, rowId, videoId and title are set, arr[3] throws, and
     * listType and type stay 0 while path stays null. A null string leaves every field at its
     * default.
     */
    public Video(Context context, String string) {
        this.context = context;

        if(string != null) {
            String[] arr = string.split(separator);

            try {
                rowId = Integer.parseInt(arr[0]);
                videoId = arr[1];
                title = arr[2];
                listType = Integer.parseInt(arr[3]);
                // toString writes a null path as the text null, so that text is mapped back to
                // null here.
                if(arr[4].equals("null"))
                    arr[4] = null;
                path = arr[4];
                type = Integer.parseInt(arr[5]);
            } catch(Exception e) {
                Log.i("Darwincio_del", "Exception while creating Video: e = " + e.getMessage());
            }
        }
    }

    boolean updateTitle(String newTitle) {
        boolean result = false;

        // Reopen the shared writable handle when it was never opened or has since been closed.
        if(MainActivity.libraryDatabase == null || !MainActivity.libraryDatabase.isOpen()) {
            MainActivity.audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(MainActivity.audioDatabaseHelper != null) {
                MainActivity.libraryDatabase = MainActivity.audioDatabaseHelper.getWritableDatabase();
            }
        }

        ContentValues values = new ContentValues();

        // recent keeps titles in re_vid_title while favorites and recordings use title_vid2; a
        // listType outside 0 to 2 updates nothing and returns false.
        if(listType == 0) {
            values.put("re_vid_title", newTitle);

            result = MainActivity.libraryDatabase.update("recent", values,
                    "_ID" + "='"+ rowId +"'", null) > 0;

        } else if(listType == 1) {
            values.put("title_vid2", newTitle);

            result = MainActivity.libraryDatabase.update("favorites", values,
                    "_ID" + "='"+ rowId +"'", null) > 0;

        }  else if (listType == 2) {
            values.put("title_vid2", newTitle);

            result = MainActivity.libraryDatabase.update("recordings", values,
                    "_ID" + "='"+ rowId +"'", null) > 0;
        }

        // The in-memory title changes only when at least one row was updated, so it stays in step
        // with the database.
        if(result)
            title = newTitle;

        return result;
    }

    /**
     * Always writes to recordings, whatever listType is, so it only affects entries loaded from
     * that table; the update count is ignored.
     */
    void setSyncDelay(int newSyncDelay) {

        if(MainActivity.libraryDatabase == null || !MainActivity.libraryDatabase.isOpen()) {
            MainActivity.audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(MainActivity.audioDatabaseHelper != null) {
                MainActivity.libraryDatabase = MainActivity.audioDatabaseHelper.getWritableDatabase();
            }
        }

        ContentValues values = new ContentValues();

        values.put("delay", newSyncDelay);

        Log.i("Darwinio", "save syncDelay = " + newSyncDelay + " id=" + rowId);

        MainActivity.libraryDatabase.update("recordings", values,
                "_ID" + "='"+ rowId +"'", null);
    }

    /**
     * Reads through the readable handle recentDatabase and returns 0 when no recordings row has
     * this rowId.
     */
    public int getSyncDelay() {
        int storedSyncDelay = 0;

        if(MainActivity.recentDatabase == null || !MainActivity.recentDatabase.isOpen()) {
            MainActivity.audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(MainActivity.audioDatabaseHelper != null) {
                MainActivity.recentDatabase = MainActivity.audioDatabaseHelper.getReadableDatabase();
            }
        }

        String[] projection = {"delay"};

        Cursor cursor = MainActivity.recentDatabase.query("recordings", projection,
                "_ID" + "='"+ rowId +"'", null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            storedSyncDelay = cursor.getInt(cursor.getColumnIndexOrThrow("delay"));

            Log.i("Darwinio", "get syncDelay = " + storedSyncDelay + " id=" + rowId);
        }
        if (cursor != null) cursor.close();

        return storedSyncDelay;
    }

    void setVoiceVolume(int newVoiceVolume) {

        if(MainActivity.libraryDatabase == null || !MainActivity.libraryDatabase.isOpen()) {
            MainActivity.audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(MainActivity.audioDatabaseHelper != null) {
                MainActivity.libraryDatabase = MainActivity.audioDatabaseHelper.getWritableDatabase();
            }
        }

        ContentValues values = new ContentValues();

        values.put("voice_volume", newVoiceVolume);

        Log.i("Darwinio", "save voiceVolume = " + newVoiceVolume + " id=" + rowId);

        MainActivity.libraryDatabase.update("recordings", values,
                "_ID" + "='"+ rowId +"'", null);
    }

    /**
     * Defaults to -100, not 0, when no recordings row has this rowId.
     */
    public int getVoiceVolume() {
        int storedVoiceVolume = -100;

        if(MainActivity.recentDatabase == null || !MainActivity.recentDatabase.isOpen()) {
            MainActivity.audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(MainActivity.audioDatabaseHelper != null) {
                MainActivity.recentDatabase = MainActivity.audioDatabaseHelper.getReadableDatabase();
            }
        }

        String[] projection = {"voice_volume"};

        Cursor cursor = MainActivity.recentDatabase.query("recordings", projection,
                "_ID" + "='"+ rowId +"'", null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            storedVoiceVolume = cursor.getInt(cursor.getColumnIndexOrThrow("voice_volume"));

            Log.i("Darwinio", "get voiceVolume = " + storedVoiceVolume + " id=" + rowId);
        }
        if (cursor != null) cursor.close();

        return storedVoiceVolume;
    }

    public String getThumbnailUrl() {
        return "https://i1.ytimg.com/vi/" + videoId + "/mqdefault.jpg";
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Looks up favorites by videoId rather than rowId, so the result is true when any favorites
     * row holds the same video id, whichever list this entry came from.
     */
    public boolean isFavorite() {

        boolean result = false;

        if(MainActivity.recentDatabase == null || !MainActivity.recentDatabase.isOpen()) {
            MainActivity.audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(MainActivity.audioDatabaseHelper != null) {
                MainActivity.recentDatabase = MainActivity.audioDatabaseHelper.getReadableDatabase();
            }
        }

        String[] projection = {"_ID"};

        Cursor cursor = MainActivity.recentDatabase.query("favorites", projection,
                "id_vid2" + "=?", new String[] {videoId}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            result = true;
        }
        if (cursor != null) cursor.close();

        return result;
    }

    @Override
    public String toString() {

        // A null path is concatenated as the text null, which the string constructor turns back
        // into null.
        return String.valueOf(rowId) + separator + videoId + separator + title + separator + String.valueOf(listType) + separator + path + separator + String.valueOf(type);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Like getThumbnailUrl, built only from videoId.
     */
    public String getWatchUrl() {
        return "https://www.youtube.com/watch?v=" + videoId;
    }
}
