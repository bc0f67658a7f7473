/*
 * Loads and changes rows of three SQLite tables, recent, favorites and recordings, through the
 * static database handles of MainActivity, turning each row into a Video. Reads go through
 * recentDatabase and writes through libraryDatabase, and every method first reopens the handle it
 * uses when that handle is null or closed. Each loaded Video carries its _ID as rowId. The list
 * loaders also set listType (0 recent, 1 favorites, 2 recordings), which the Video methods later
 * use to address the same row. searchRecent attaches to each match a highlighted snippet built by
 * makeHighlight.
 */
package com.dranolio.karaokemode;

import static com.dranolio.karaokemode.MainActivity.audioDatabaseHelper;
import static com.dranolio.karaokemode.MainActivity.libraryDatabase;
import static com.dranolio.karaokemode.MainActivity.recentDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import java.util.ArrayList;

public class VideoStore {

    /**
     * Used only to get the KaraokeDbHelper instance when a handle needs reopening.
     */
    private Context context;

    public VideoStore(Context context) {
        this.context = context;
    }

    /**
     * Returns every favorite sorted by title ignoring case; an empty table or a null cursor yields
     * an empty list, never null.
     */
    ArrayList<Video> getFavorites() {

        if(recentDatabase == null || !recentDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                recentDatabase = audioDatabaseHelper.getReadableDatabase();
            }
        }

        ArrayList<Video> videos = new ArrayList<>();
        String [] projection = {
                "_ID", "id_vid2", "title_vid2"
        };

        Cursor cursor = recentDatabase.query("favorites", projection, null, null, null, null,
                "title_vid2" +" COLLATE NOCASE ASC");

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                // Runs getCount times starting from the row moveToFirst selected, advancing with
                // moveToNext at the end of each pass.
                for (int i = 0; i < cursor.getCount(); i++) {
                    int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                    String videoId = cursor.getString(cursor.getColumnIndexOrThrow("id_vid2"));
                    String videoTitle = cursor.getString(cursor.getColumnIndexOrThrow("title_vid2"));

                    Video video = new Video(context, videoId, videoTitle);
                    video.rowId = rowId;
                    // listType 1 makes Video.updateTitle write to the favorites table for this
                    // entry.
                    video.listType = 1;

                    videos.add(video);

                    cursor.moveToNext();
                }

            }

            cursor.close();
        }

        return videos;
    }

    /**
     * Deletes by rowId, so the video must have been loaded from favorites; returns true when at
     * least one row was removed.
     */
    boolean removeFavorite(Video video) {

        if(libraryDatabase == null || !libraryDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                libraryDatabase = audioDatabaseHelper.getWritableDatabase();
            }
        }

        if(!libraryDatabase.isOpen())
            libraryDatabase = audioDatabaseHelper.getWritableDatabase();

        int result = libraryDatabase.delete("favorites",
                "_ID" + "='"+ video.rowId +"'", null);

        return result > 0;
    }

    /**
     * Same shape as getFavorites but ordered by descending _ID instead of by title.
     */
    ArrayList<Video> getRecent() {

        if(recentDatabase == null || !recentDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                recentDatabase = audioDatabaseHelper.getReadableDatabase();
            }
        }

        ArrayList<Video> videos = new ArrayList<>();
        String [] projection = {
                "_ID", "re_vid_id", "re_vid_title"
        };

        Cursor cursor = recentDatabase.query("recent", projection, null, null, null, null,
                "_ID" +" DESC");

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                    String videoId = cursor.getString(cursor.getColumnIndexOrThrow("re_vid_id"));
                    String videoTitle = cursor.getString(cursor.getColumnIndexOrThrow("re_vid_title"));

                    Video video = new Video(context, videoId, videoTitle);
                    video.rowId = rowId;
                    // listType 0 points Video.updateTitle at the recent table and its re_vid_title
                    // column.
                    video.listType = 0;

                    videos.add(video);

                    cursor.moveToNext();
                }

            }

            cursor.close();
        }

        return videos;
    }

    Video getLatestRecent() {

        if(recentDatabase == null || !recentDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                recentDatabase = audioDatabaseHelper.getReadableDatabase();
            }
        }

        String [] projection = {
                "_ID", "re_vid_id", "re_vid_title"
        };

        // LIMIT 1 is appended to the order clause, so at most the single row with the highest _ID
        // comes back.
        Cursor cursor = recentDatabase.query("recent", projection, null, null, null, null,
                "_ID" +" COLLATE NOCASE DESC LIMIT 1");

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                String videoId = cursor.getString(cursor.getColumnIndexOrThrow("re_vid_id"));
                String videoTitle = cursor.getString(cursor.getColumnIndexOrThrow("re_vid_title"));

                Video video = new Video(context, videoId, videoTitle);
                // listType is left at its default 0, which already names the recent table.
                video.rowId = rowId;

                cursor.close();
                return video;
            }

            cursor.close();
        }

        // Reached when recent is empty or the cursor is null.
        return null;
    }

    ArrayList<Video> getRecordedVideos() {

        if(recentDatabase == null || !recentDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                recentDatabase = audioDatabaseHelper.getReadableDatabase();
            }
        }

        ArrayList<Video> videos = new ArrayList<>();
        String [] projection = {
                "_ID", "id_vid2", "title_vid2",
                "path", "type"
        };

        // select only videos
        String selection = "type='1'";

        // Sorted by title ignoring case; path and type are copied as well, unlike the favorites
        // and recent loaders.
        Cursor cursor = recentDatabase.query("recordings", projection, selection, null, null, null,
                "title_vid2" +" COLLATE NOCASE ASC");

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                    String videoId = cursor.getString(cursor.getColumnIndexOrThrow("id_vid2"));
                    String videoTitle = cursor.getString(cursor.getColumnIndexOrThrow("title_vid2"));
                    String videoPath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                    int videoType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

                    Video video = new Video(context, videoId, videoTitle);
                    video.rowId = rowId;
                    // Both recorded lists use listType 2, so the Video setters and updateTitle
                    // address the recordings table.
                    video.listType = 2;
                    video.setPath(videoPath);
                    video.setType(videoType);

                    videos.add(video);

                    cursor.moveToNext();
                }

            }

            cursor.close();
        }

        return videos;
    }

    ArrayList<Video> getRecordedAudios() {

        if(recentDatabase == null || !recentDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                recentDatabase = audioDatabaseHelper.getReadableDatabase();
            }
        }

        ArrayList<Video> audios = new ArrayList<>();
        String [] projection = {
                "_ID", "id_vid2", "title_vid2",
                "path", "type"
        };

        // select only audios
        String selection = "type='0'";

        Cursor cursor = recentDatabase.query("recordings", projection, selection, null, null, null,
                "title_vid2" +" COLLATE NOCASE ASC");

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                for (int i = 0; i < cursor.getCount(); i++) {

                    int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                    String videoId = cursor.getString(cursor.getColumnIndexOrThrow("id_vid2"));
                    String videoTitle = cursor.getString(cursor.getColumnIndexOrThrow("title_vid2"));
                    String videoPath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                    int videoType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

                    Video video = new Video(context, videoId, videoTitle);
                    video.rowId = rowId;
                    video.listType = 2;
                    video.setPath(videoPath);
                    video.setType(videoType);

                    audios.add(video);

                    cursor.moveToNext();
                }

            }

            cursor.close();
        }

        return audios;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so id >= 0 means the row was added. The new row
     * id is not written back to video.rowId, so this Video cannot yet be updated or removed by
     * rowId; a freshly loaded list carries the id.
     */
    public boolean addRecording(Video video) {

        if(libraryDatabase == null || !libraryDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                libraryDatabase = audioDatabaseHelper.getWritableDatabase();
            }
        }

        ContentValues values = new ContentValues();

        values.put("id_vid2", video.getVideoId());
        values.put("title_vid2", video.getTitle());
        values.put("path", video.getPath());
        values.put("type", video.getType());

        int id = (int) libraryDatabase.insert("recordings", null, values);

        return id >= 0;
    }

    /**
     * Removes only the recordings row matched by rowId; this method does nothing with the file at
     * the entry's path.
     */
    boolean removeRecording(Video video) {

        if(libraryDatabase == null || !libraryDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                libraryDatabase = audioDatabaseHelper.getWritableDatabase();
            }
        }

        if(!libraryDatabase.isOpen())
            libraryDatabase = audioDatabaseHelper.getWritableDatabase();

        int result = libraryDatabase.delete("recordings",
                "_ID" + "='"+ video.rowId +"'", null);

        return result > 0;
    }

    /**
     * Static so it can be called without a VideoStore; id is a video id compared with re_vid_id,
     * bound as a query argument.
     */
    public static boolean isInRecent(Context context, String id) {

        if(recentDatabase == null || !recentDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                recentDatabase = audioDatabaseHelper.getReadableDatabase();
            }
        }

        boolean result = false;

        String[] projection = {"re_vid_id"};

        Cursor cursor = recentDatabase.query("recent", projection,
                "re_vid_id" + "=?", new String[] {id}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            result = true;
        }
        if (cursor != null) cursor.close();

        return result;
    }

    /**
     * Inserts without checking for an existing row with the same video id, so repeated calls add
     * duplicates; isInRecent can test first. Returns the new row id, or -1 when the insert fails.
     */
    static int addToRecent(Context context, Video video) {

        if(libraryDatabase == null || !libraryDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                libraryDatabase = audioDatabaseHelper.getWritableDatabase();
            }
        }

        ContentValues values = new ContentValues();

        values.put("re_vid_id", video.getVideoId());
        values.put("re_vid_title", video.getTitle());

        return (int) libraryDatabase.insert("recent", null, values);
    }

    /**
     * Same as addToRecent but for favorites; Video.isFavorite can test for an existing row first.
     */
    static int addToFavorites(Context context, Video video) {

        if(libraryDatabase == null || !libraryDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                libraryDatabase = audioDatabaseHelper.getWritableDatabase();
            }
        }

        ContentValues values = new ContentValues();

        values.put("id_vid2", video.getVideoId());
        values.put("title_vid2", video.getTitle());

        return (int) libraryDatabase.insert("favorites", null, values);
    }

    /**
     * Deletes by video id rather than rowId, so every recent row holding that id is removed in one
     * call.
     */
    boolean removeFromRecent(Video video) {

        if(libraryDatabase == null || !libraryDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                libraryDatabase = audioDatabaseHelper.getWritableDatabase();
            }
        }

        if(!libraryDatabase.isOpen())
            libraryDatabase = audioDatabaseHelper.getWritableDatabase();

        int result = libraryDatabase.delete("recent",
                "re_vid_id" + "=?", new String[] {video.getVideoId()});

        return result > 0;
    }

    /**
     * LIKE with %query% matches the text anywhere in the title, and SQLite compares ASCII letters
     * case-insensitively; a % or _ inside query also acts as a wildcard. No order is given, so
     * results come in whatever order SQLite returns.
     */
    public ArrayList<Video> searchRecent(String query) {

        if(recentDatabase == null || !recentDatabase.isOpen()) {
            audioDatabaseHelper = KaraokeDbHelper.getInstance(context);
            if(audioDatabaseHelper != null) {
                recentDatabase = audioDatabaseHelper.getReadableDatabase();
            }
        }

        ArrayList<Video> videos = new ArrayList<>();
        String[] projection = new String[] {
                "_ID", "re_vid_id", "re_vid_title"
        };

        Cursor cursor = recentDatabase.query("recent", projection,
                "re_vid_title" +" LIKE ?", new String[] {"%"+ query +"%"}, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {

                    int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                    String videoId = cursor.getString(cursor.getColumnIndexOrThrow("re_vid_id"));
                    String videoTitle = cursor.getString(cursor.getColumnIndexOrThrow("re_vid_title"));

                    // Can be null: for query a_c, LIKE matches the title abc but the plain-text
                    // search in makeHighlight finds nothing.
                    Spannable spannable = makeHighlight(videoTitle, query);

                    Video video = new Video(context, videoId, videoTitle);
                    video.rowId = rowId;
                    video.listType = 0;
                    video.highlight = spannable;

                    videos.add(video);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return videos;
    }

    /**
     * Builds a one-line snippet of about 80 chars centred on the first match, with "..." on each
     * side that was cut, and highlights the match. Returns null when the title does not contain
     * query, ignoring case.
     */
    private Spannable makeHighlight(String videoTitle, String query) {

        // Newlines become spaces before any index is taken, so the snippet stays on one line and
        // positions still match the title.
        videoTitle = videoTitle.replace('\n', ' ');

        int startChar = videoTitle.toLowerCase().indexOf(query.toLowerCase());

        if(startChar >= 0) {

            // Midpoint of the match, truncated: match at 10 with length 5 gives 10 + 2.5 = 12.5,
            // so center 12, and the window becomes 12 - 40 to 12 + 40, that is -28 to 52.
            int center = (int)((float)startChar + (float)query.length()/2);
            int start = center - 40;
            int end = center + 40;

            String before = "...";
            String after = "...";

            // A window starting before the title is clamped to 0 and drops the leading ellipsis;
            // with the example above, start becomes 0.
            if(start < 0) {
                start = 0;
                before = "";
            }

            // Likewise for the end: for a title of 30 chars the window end 52 becomes 30 and the
            // trailing ellipsis is dropped.
            if(end > videoTitle.length()) {
                end = videoTitle.length();
                after = "";
            }

            String title = before + videoTitle.substring(start, end) + after;

            Spannable spannable = new SpannableString(title);

            // Searched again in the snippet because a leading ellipsis shifts every position by
            // three.
            int snippetStartChar = title.toLowerCase().indexOf(query.toLowerCase());

            // Marks just the matched characters when the whole query fits in the snippet.
            if(snippetStartChar >= 0) {
                spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#5ddef4")), snippetStartChar,
                        snippetStartChar + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#5ddef4")), before.length(),
                        title.length() - after.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return spannable;
        }

        return null;
    }
}
