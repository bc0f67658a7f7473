// Stand-in for Android's media-store provider (authority "media"), which Robolectric lacks: the audio
// collections content://media/{external,internal}/audio/media and their rows, kept in SQLite. It serves
// what the app calls: insert, query (selection, args, order), delete, getType and openFile on a row's
// _data file (a row inserted without _data gets a file under RELATIVE_PATH in external storage).
package com.dranolio.karaokemode;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The rows live only in memory for this provider instance, unlike the real media store,
        // which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, album TEXT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, owner_package_name TEXT, _size INTEGER, duration INTEGER,"
                + " date_added INTEGER)");
        return true;
    }

    /** The row's volume and id condition (id only for a row uri), joined to the caller's selection. */
    private String where(Uri uri, String selection) {
        String where = "volume = ?" + (isRow(uri) ? " AND _id = ?" : "");
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        String[] own = isRow(uri) ? new String[]{volume(uri), uri.getLastPathSegment()} : new String[]{volume(uri)};
        String[] all = new String[own.length + (selectionArgs == null ? 0 : selectionArgs.length)];
        System.arraycopy(own, 0, all, 0, own.length);
        if (selectionArgs != null)
            System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String volume(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", volume(uri));
        String title = row.getAsString("title") != null ? row.getAsString("title") : row.getAsString("_display_name");
        row.put("title", title);
        // The real store builds title_key as a collation key through MediaStore.Audio.keyFor, not
        // as a plain lower-case copy of the title.
        row.put("title_key", title == null ? null : title.toLowerCase());
        if (row.getAsString("_data") == null) {
            String dir = row.getAsString("relative_path") == null ? "" : row.getAsString("relative_path");
            row.put("_data", new File(Environment.getExternalStorageDirectory(), dir + row.getAsString("_display_name")).getPath());
        }
        // Only the given values, volume, title, title_key and _data are stored. The real store
        // also fills fields such as date_added itself.
        long id = db.insert("audio", null, row);
        if (id < 0)
            return null;
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only rows are removed; their files stay on disk. The real store also deletes a deleted
        // item's file.
        int n = db.delete("audio", where(uri, selection), args(uri, selectionArgs));
        if (n > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No change is notified here, unlike the real store, so observers of the uri never hear of
        // updates.
        return db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        if (!isRow(uri))
            return "vnd.android.cursor.dir/audio";
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c.moveToFirst())
                path = c.getString(0);
        }
        if (path == null)
            throw new FileNotFoundException(uri.toString());
        File file = new File(path);
        if (!mode.startsWith("r"))
            file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
