/*
 * Keeps one shared SQLite helper for a database of favorites, recordings and recent videos at
 * schema version 2. getInstance builds it lazily from the application context, so the helper holds
 * no activity. A new database gets all three tables from onCreate. One at version 1 loses its
 * state table and gains recordings and recent, and favorites is left as it is.
 */
package com.dranolio.karaokemode;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KaraokeDbHelper extends SQLiteOpenHelper {
    private static KaraokeDbHelper instance;

    private KaraokeDbHelper(Context context) {
        super(context, "BlueKaraoke.db", null, 2);
    }

    static KaraokeDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KaraokeDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE favorites(_ID INTEGER PRIMARY KEY,id_vid2 VARCHAR(20),title_vid2 VARCHAR(500))");
        database.execSQL("CREATE TABLE recordings(_ID INTEGER PRIMARY KEY,type INTEGER,voice_volume INTEGER DEFAULT -100,delay INTEGER DEFAULT 0,id_vid2 VARCHAR(20),title_vid2 VARCHAR(500),path VARCHAR(500))");
        database.execSQL("CREATE TABLE recent(_ID INTEGER PRIMARY KEY,re_vid_id VARCHAR(20),re_vid_title TEXT)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Routing downgrades here replaces the base class behaviour of throwing on a downgrade.
        // Only an old version of 1 is handled, so a downgrade leaves the schema unchanged.
        onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            // Drop old state table
            database.execSQL("DROP TABLE IF EXISTS state");
            // Create recordings table
            database.execSQL("CREATE TABLE recordings(_ID INTEGER PRIMARY KEY,type INTEGER,voice_volume INTEGER DEFAULT -100,delay INTEGER DEFAULT 0,id_vid2 VARCHAR(20),title_vid2 VARCHAR(500),path VARCHAR(500))");
            // Create recent table
            database.execSQL("CREATE TABLE recent(_ID INTEGER PRIMARY KEY,re_vid_id VARCHAR(20),re_vid_title TEXT)");
        }
    }
}
