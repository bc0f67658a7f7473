/*
 * Drives the share path end to end under Robolectric. Each test builds ShareReceiverActivity from
 * an ACTION_SEND intent, takes the service intent it started, runs AddSharedVideoService by hand
 * and polls until the title lookup ends. It then reads the titles that MainActivity's Recent list
 * lays out. setUp writes a local OEmbedServer's address into the recPrefs preferences before any
 * activity starts, so title lookups reach that server. Shares not yet in Recent sit in the
 * youtubeUrls string set, each entry the link, SEPARATOR and the title, and a MainActivity start
 * moves them into Recent.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A link shared to ShareReceiverActivity reaches Recent through AddSharedVideoService and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SharedVideoTest {

    /**
     * Joins the shared link to its title in each youtubeUrls entry; share() looks for link +
     * SEPARATOR to tell whether a link is already stored.
     */
    private static final String SEPARATOR = "\u00bf_@##_@";
    /**
     * The title expected in Recent for the first shared video; its ampersand and quotes must come
     * through the lookup and the list row unchanged.
     */
    private static final String TITLE = "Rivers & \"Roads\" - Sing Along";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Opened for each test and closed in tearDown, so it does not outlive the test.
     */
    private OEmbedServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server = new OEmbedServer();
        prefs = app.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
        // commit() stores the endpoint before returning, so it is in place before any activity or
        // service reads it.
        prefs.edit().putString("oembed_endpoint", server.endpoint()).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void sharedLinkAppearsInRecentOnceWithItsTitle() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        assertEquals(Collections.emptyList(), recentTitles(main));

        // The &t=5s suffix must leave the video id unchanged, because the short link shared next
        // is expected to fold into this same row.
        assertTrue(share("https://www.youtube.com/watch?v=kMsong00002&t=5s"));
        assertEquals(Collections.singletonList(TITLE), recentTitles(main));
        assertEquals(app.getString(R.string.yt_add_to_km), ShadowToast.getTextOfLatestToast());

        // The short link of the same video: Recent keeps one row per video id.
        assertTrue(share("https://youtu.be/kMsong00002"));
        assertEquals(Collections.singletonList(TITLE), recentTitles(main));

        // Deleted, it stays deleted at the next start; shared again, it is back.
        RowMenuTest.choose(RowMenuTest.row(main, 0, 0), R.id.popup_delete);
        // A fresh MainActivity reads Recent from storage, so an empty list shows the deletion was
        // stored and not only taken off the first screen's list.
        MainActivity again = TestSupport.startMain().get();
        assertEquals(Collections.emptyList(), recentTitles(again));
        // The already running activity picks up the re-shared video without a restart.
        assertTrue(share("https://youtu.be/kMsong00002"));
        assertEquals(Collections.singletonList(TITLE), recentTitles(again));
    }

    @Test
    public void textWithoutTitleAddsNothingOrTheUndefinedMarker() throws Exception {
        // A share screen, once closed, leaves no receiver behind.
        Robolectric.buildActivity(ShareReceiverActivity.class, new Intent()).setup().destroy();
        // Reads LocalBroadcastManager's private receiver map by reflection: an empty map after
        // destroy() shows the activity left no registration behind, even when started with an
        // empty intent.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        assertTrue(((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).isEmpty());

        // Not a YouTube link: no service is started.
        assertFalse(share("Look at https://example.org/watch?v=kMsong00001"));
        // A null set rather than an empty one shows that youtubeUrls was never written.
        assertNull(prefs.getStringSet("youtubeUrls", null));

        // The title lookup fails (404) but the page itself answers.
        String link = server.base() + "/youtube/watch?v=unknown";
        // The link's page is served locally, so the share goes ahead although the title lookup
        // gets a 404; the entry is stored with Undefined as its title.
        assertTrue(share(link));
        assertEquals(Collections.singleton(link + SEPARATOR + "Undefined"), storedUrls());
        assertEquals(app.getString(R.string.yt_add_video_error), ShadowToast.getTextOfLatestToast());

        // Shared while the app was closed: its start takes the entry into Recent, once.
        assertEquals(Collections.singletonList("Undefined"), recentTitles(TestSupport.startMain().get()));
        // The start that moved the entry into Recent also emptied youtubeUrls, so a later start
        // cannot add it a second time.
        assertTrue(storedUrls().isEmpty());
    }

    /**
     * Shares the text as a user would and runs the service the activity started, waiting for its
     * lookup to finish (the activity closes then); false when no service was started.
     */
    private boolean share(String text) {
        // Builds the same intent a share sheet sends: ACTION_SEND, type text/plain, the text in
        // EXTRA_TEXT.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        ShareReceiverActivity activity = Robolectric.buildActivity(ShareReceiverActivity.class, send).setup().get();
        // Robolectric records started services rather than running them; null means the activity
        // started none for this text.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null)
            return false;
        // Checked before the service runs: for a link already stored, the wait below is skipped
        // and only a new link is awaited until the activity finishes.
        boolean known = storedUrls().stream().anyMatch(s -> s.startsWith(text + SEPARATOR));
        // startCommand(0, 1) passes no flags and start id 1; the loop that follows polls for the
        // lookup's result.
        Robolectric.buildService(AddSharedVideoService.class, started).create().startCommand(0, 1);
        // A 10 s cap, so a lookup that never ends fails the assertion below instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (!known && !activity.isFinishing() && System.currentTimeMillis() < end) {
            // Idling the main looper delivers callbacks the lookup posted, and yield lets other
            // threads run between polls.
            TestSupport.idle();
            Thread.yield();
        }
        assertTrue("the lookup finishes", known || activity.isFinishing());
        // A last idle runs work posted as the activity finished, such as the toast the tests read
        // next.
        TestSupport.idle();
        return true;
    }

    /**
     * The empty default lets callers stream and compare without a null check; test two reads the
     * key with a null default to see that it was never written.
     */
    private Set<String> storedUrls() {
        return prefs.getStringSet("youtubeUrls", Collections.emptySet());
    }

    /**
     * Measures and lays out the list at 1080x1920 by hand, so its children reflect the adapter's
     * current data; only rows that fit that height become children and are read, in layout order.
     */
    private static List<String> recentTitles(MainActivity main) {
        // mainPager is the tag MainActivity gives its pager fragment, and recentPage is its Recent
        // tab.
        MainPagerFragment pager = (MainPagerFragment) main.getSupportFragmentManager().findFragmentByTag("mainPager");
        RecyclerView list = pager.recentPage.videoList;
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.vid_title)).getText().toString());
        return titles;
    }
}
