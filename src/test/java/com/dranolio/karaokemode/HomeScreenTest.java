/*
 * Checks the home screen that MainActivity builds from its library database: four titled tabs, the
 * recent list filled from VideoStore, the empty message of the favourites page and the add button.
 * A second test writes a version-1 database file by hand, starts the app and checks that opening
 * it upgrades the schema to version 2 while keeping the old favourites.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resets shared state first, since both tests depend on what the library database holds
        // when the activity starts.
        TestSupport.reset();
    }

    @Test
    public void homeShowsTheFourTabsWithTheirListsAndTheAddButton() {
        // Stored before the activity starts, so the recent list shows this one entry when its page
        // is created.
        VideoStore.addToRecent(context, new Video(context, "dQw4w9WgXcQ", "Song from the database"));

        MainActivity activity = TestSupport.startMain().get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Recent", "Favourites", "My clips", "My songs"};
        // The tab titles are compared in order, so tab positions matter as well as their text.
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());

        // The pager fragment is found by its tag and exposes each page as a field.
        MainPagerFragment pager = (MainPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("mainPager");
        RecyclerView recent = pager.recentPage.getView().findViewById(R.id.videos_list);
        assertEquals(1, recent.getAdapter().getItemCount());
        TextView title = recent.getChildAt(0).findViewById(R.id.vid_title);
        assertEquals("Song from the database", title.getText().toString());

        // With no favourites stored the page shows its message instead of rows.
        TextView emptyMessage = pager.favouritesPage.getView().findViewById(R.id.main_msg);
        assertEquals(View.VISIBLE, emptyMessage.getVisibility());
        assertEquals(context.getString(R.string.no_favourites), emptyMessage.getText().toString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fb_add_videos).getVisibility());
    }

    @Test
    public void upgradeFromVersionOneKeepsFavouritesAndAddsRecordingsAndRecent() {
        // The same file name that the app opens as libraryDatabase, so startMain meets this old
        // schema.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("BlueKaraoke.db"), null);
        old.execSQL("CREATE TABLE favorites(_ID INTEGER PRIMARY KEY,id_vid2 VARCHAR(20),title_vid2 VARCHAR(500))");
        old.execSQL("CREATE TABLE state(_ID INTEGER PRIMARY KEY,name TEXT)");
        ContentValues favourite = new ContentValues();
        favourite.put("id_vid2", "abcdefghijk");
        favourite.put("title_vid2", "Kept favourite");
        old.insert("favorites", null, favourite);
        // Version 1 makes opening the file take the upgrade path; the assertions below expect
        // version 2.
        old.setVersion(1);
        old.close();

        MainActivity activity = TestSupport.startMain().get();

        SQLiteDatabase db = MainActivity.libraryDatabase;
        assertEquals(2, db.getVersion());
        // The upgrade drops the old state table.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='state'", null)) {
            assertEquals(0, tables.getCount());
        }
        // Only path is set, so the row read back shows the defaults of the new recordings columns:
        // voice_volume -100 and delay 0.
        ContentValues recording = new ContentValues();
        recording.put("path", "/clip.m4a");
        db.insert("recordings", null, recording);
        try (Cursor row = db.rawQuery("SELECT voice_volume, delay FROM recordings", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(-100, row.getInt(0));
            assertEquals(0, row.getInt(1));
        }
        // A positive result shows the upgraded database can store a recent entry.
        assertTrue(VideoStore.addToRecent(activity, new Video(activity, "abcdefghijk", "Now recent")) > 0);

        MainPagerFragment pager = (MainPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("mainPager");
        RecyclerView favourites = pager.favouritesPage.getView().findViewById(R.id.videos_list);
        // The favourite written under the old schema is still listed with its title.
        assertEquals(1, favourites.getAdapter().getItemCount());
        TextView title = favourites.getChildAt(0).findViewById(R.id.vid_title);
        assertEquals("Kept favourite", title.getText().toString());
    }
}
