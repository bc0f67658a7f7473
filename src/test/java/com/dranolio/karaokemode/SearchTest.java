/*
 * Exercises the search toolbar of MainActivity under Robolectric, with two recent videos seeded
 * before each test. The single test runs in steps that each depend on the state left by the one
 * before. It covers the add-videos warning, filtered results with the match highlighted, the
 * add-video info shown when nothing matches, the warning's don't-show-again choice, back
 * navigation and opening a result on the sing screen. search types into the field and idles.
 * results lays out the result list through RowMenuTest.laidOut so that its rows exist.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The search action of MainActivity's bar, its results and its add-video info.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Started in setUp after seeding, so both videos are already stored when the screen opens.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        // The searches below match against these two titles.
        VideoStore.addToRecent(context, new Video(context, "abc123", "Bohemian Rhapsody live"));
        VideoStore.addToRecent(context, new Video(context, "def456", "Yesterday"));
        activity = TestSupport.startMain().get();
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.search_field)).setText(text);
        TestSupport.idle();
    }

    private RecyclerView results() {
        // Laid out so that its matching rows exist as children.
        return RowMenuTest.laidOut(activity.findViewById(R.id.videos_list_search));
    }

    @Test
    public void searchListsHighlightedMatchesOrOffersToAddVideos() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The add-videos button warns first; cancelling opens nothing.
        activity.findViewById(R.id.fb_add_videos).performClick();
        TestSupport.idle();
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addVideoWarning");
        // Cancel closes the warning without starting any activity.
        warning.getDialog().findViewById(R.id.cancel).performClick();
        TestSupport.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("addVideoWarning"));
        assertNull(shadow.getNextStartedActivity());

        // Opening search shows the search toolbar and hides the action bar.
        assertTrue(shadow.clickMenuItem(R.id.action_search));
        TestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchToolbar).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        // A match: the title with the matched text highlighted.
        search("RHAP");
        RecyclerView list = results();
        assertEquals(1, list.getAdapter().getItemCount());
        CharSequence title = ((TextView) list.getChildAt(0).findViewById(R.id.vid_title)).getText();
        assertEquals("Bohemian Rhapsody live", title.toString());
        Spanned spanned = (Spanned) title;
        BackgroundColorSpan[] spans = spanned.getSpans(0, title.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        // Rhapsody starts at index 9 of Bohemian Rhapsody live (8 letters and a space), and the
        // span covers the 4 matched characters, so it ends at 13.
        assertEquals(9, spanned.getSpanStart(spans[0]));
        assertEquals(13, spanned.getSpanEnd(spans[0]));
        // When there is a match, the add-video info stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.lay_add_vid_info).getVisibility());
        // Its options menu adds it to favourites.
        RowMenuTest.choose(list.getChildAt(0), R.id.popup_add_to_favorites);
        assertTrue(new VideoStore(activity).getFavorites().get(0).getTitle().startsWith("Bohemian"));

        // No match: the add-video info, whose button warns first, then opens YouTube.
        search("nothing like it");
        // No title contains this text, so the info is shown in place of results.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_add_vid_info).getVisibility());
        activity.findViewById(R.id.img_add_karaoke).performClick();
        TestSupport.idle();
        warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addVideoWarning");
        assertNotNull(warning);
        // Tapping the button only shows the warning; nothing has been started yet.
        assertNull(shadow.getNextStartedActivity());
        // "Don't show again" switches the warning off for the next time.
        ((CheckBox) warning.getDialog().findViewById(R.id.dont_show_again)).setChecked(true);
        warning.getDialog().findViewById(R.id.accept).performClick();
        TestSupport.idle();
        // Accept closes the warning and starts a VIEW intent.
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("addVideoWarning"));
        // With the box checked, the next tap skips the warning and starts the intent directly.
        activity.findViewById(R.id.img_add_karaoke).performClick();
        TestSupport.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("addVideoWarning"));
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());

        // Back closes the search and brings back the home screen with its bar.
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.searchToolbar).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        // The Favourites page of the home pager holds the one video added from the search results.
        MainPagerFragment home = (MainPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fr_container);
        ((TabLayout) home.pageView.findViewById(R.id.tabs)).getTabAt(1).select();
        TestSupport.idle();
        assertEquals(1, home.favouritesPage.videoList.getAdapter().getItemCount());

        // Tapping a result opens the sing screen for it.
        shadow.clickMenuItem(R.id.action_search);
        TestSupport.idle();
        // yester matches only Yesterday, so the first result row is def456.
        search("yester");
        results().getChildAt(0).performClick();
        TestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.searchToolbar).getVisibility());
        // The sing screen replaces the home pager in fr_container and holds the video that was
        // tapped.
        SingFragment sing = (SingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fr_container);
        assertEquals("def456", sing.video.getVideoId());
    }
}
