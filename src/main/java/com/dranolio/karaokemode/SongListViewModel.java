/*
 * Lists audio files from MediaStore's external and internal collections, filtered by the search
 * text in query and sorted by title, and publishes the list as LiveData. getSongs creates the
 * LiveData and starts the first load, and setQuery reloads when the text changes. The first reload
 * registers a ContentObserver that reloads on changes to external media. Each reload runs its
 * queries on a new thread and posts the result to the main thread, where the reloads counter
 * discards results that a newer reload has overtaken. onCleared unregisters the observer.
 */
package com.dranolio.karaokemode;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SongListViewModel extends AndroidViewModel {
    /**
     * readSong looks each column up through its index in this array, so reordering the array
     * changes which value fills each SongInfo field.
     */
    public static final String[] PROJECTION = new String[]{
            Media._ID, Media.DATA, Media.TITLE, Media.ARTIST, Media.ALBUM};

    private final Application application;
    public String query = "";
    private ContentObserver observer = null;
    private MutableLiveData<ArrayList<SongInfo>> songs;
    // reloads started (on the main thread); a load that a newer one overtook is dropped
    private int reloads = 0;

    public SongListViewModel(Application application) {
        super(application);
        this.application = application;
    }

    /**
     * Text equal to the current query starts no reload, and a null argument throws.
     */
    void setQuery(String query) {
        if (!query.equals(this.query)) {
            this.query = query;
            reload();
        }
    }

    /**
     * The first call creates the LiveData and starts the first load; later calls return the same
     * object.
     */
    public LiveData<ArrayList<SongInfo>> getSongs() {
        if (songs == null) {
            songs = new MutableLiveData<>();
            reload();
        }
        return songs;
    }

    void reload() {
        if (observer == null) {
            // Registered once, on the external collection and its descendants, so any change there
            // starts a new load; changes to internal media do not.
            observer = registerObserver(getApplication().getContentResolver(), Media.EXTERNAL_CONTENT_URI, (flag) -> {
                reload();
            });
        }

        // Queries run off the main thread; the list is delivered on the main thread, only if no
        // newer reload has started since.
        final int reload = ++reloads;
        new Thread(() -> {
            ArrayList<SongInfo> list = new ArrayList<>();

            // External songs are added first. The sort by title is stable, so this order only
            // shows between songs with equal titles.
            Cursor internal = queryMedia(2);
            Cursor external = queryMedia(1);
            if (external != null) {
                addSongs(external, list, true);
            }
            if (internal != null) {
                addSongs(internal, list, false);
            }

            Collections.sort(list, new TitleComparator());
            new Handler(Looper.getMainLooper()).post(() -> {
                if (reload == reloads) {
                    songs.setValue(list);
                }
            });
        }).start();
    }

    /**
     * Reads every remaining row and then closes the cursor, so each cursor from queryMedia is
     * closed after use.
     */
    private void addSongs(Cursor cursor, ArrayList<SongInfo> list, boolean external) {
        while (cursor.moveToNext()) {
            list.add(readSong(cursor, external));
        }
        cursor.close();
    }

    @Override
    protected void onCleared() {
        if (observer != null) {
            getApplication().getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Location type 2 selects internal storage, and any other value selects external storage.
     */
    private Cursor queryMedia(int locationType) {
        ArrayList<String> arguments = new ArrayList<>();

        Uri contentUri = null;
        if (locationType == 2) {
            // Query songs inside internal storage
            contentUri = Media.INTERNAL_CONTENT_URI;
        } else {
            // Query songs inside external storage
            contentUri = Media.EXTERNAL_CONTENT_URI;
        }

        // The selection starts as "1" so that conditions can follow "1 AND ". With no search text
        // it stays "1" and the selection becomes null, which returns all rows.
        StringBuilder where = new StringBuilder("1");
        if (query != null && query.length() > 0) {
            String searchQuery = "%" + query + "%";
            String displayNameQuery = "";
            if (StorageUtils.isAndroidQOrLater()) {
                // Also search the file name
                displayNameQuery = "(_display_name LIKE ?) OR ";
            }

            where = new StringBuilder("(" + where + " AND (" + displayNameQuery + " (TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))");

            // Each ? gets the same %query% pattern: four on Android Q and later, three before,
            // matching the placeholders built above.
            if (!displayNameQuery.isEmpty()) {
                arguments.add(searchQuery);
            }
            arguments.add(searchQuery);
            arguments.add(searchQuery);
            arguments.add(searchQuery);
        }

        String[] arg = arguments.toArray(new String[0]);

        // Before Q, the built text "(1 AND ( (TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE
        // ?)))" loses "1 AND " here. The index is -1 when nothing was appended, but it is used
        // only when a condition exists.
        int idx = where.indexOf("1 AND ");
        String selection = where.length() == 1 ? null : where.replace(idx, idx + "1 AND ".length(), "").toString();
        return application.getContentResolver().query(contentUri, PROJECTION, selection, arg, MediaStore.Audio.Media.TITLE_KEY);
    }

    private ContentObserver registerObserver(ContentResolver contentResolver, Uri contentUri, final FlagListener listener) {
        ContentObserver co = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                listener.onFlagChanged(selfChange);
            }
        };

        contentResolver.registerContentObserver(contentUri, true, co);
        return co;
    }

    /**
     * Builds a SongInfo from the current row, finding each column by name and throwing if one is
     * absent; external is stored as given.
     */
    static SongInfo readSong(Cursor cursor, boolean external) {
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[0]));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[2]));
        String artist = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[3]));
        String album = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[4]));
        String data = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[1]));

        return new SongInfo(id, title, artist, album, data, external);
    }

    private static class TitleComparator implements Comparator<SongInfo> {
        @Override
        public int compare(SongInfo a, SongInfo b) {
            // Case-insensitive, so "abba" and "ABBA" compare equal and keep their earlier order.
            return a.title.compareToIgnoreCase(b.title);
        }
    }
}
