/*
 * Checks the options menu of list rows by driving MainActivity under Robolectric. One test covers
 * the rows of the tabs at indexes 0 and 1, and the other covers indexes 2 and 3. The static
 * helpers page, row, laidOut and choose are also used by the other tests in this package. page
 * selects a tab and finds its list fragment. row lays out that fragment's RecyclerView and returns
 * one child. choose taps a row's options button, then the wanted popup item. Dialogs are looked up
 * by their fragment tags after the main looper idles, and each step builds on the data left by the
 * one before it.
 */
package com.dranolio.karaokemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The options menu of a list row, opened from its options button in each tab.
 */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {

    /**
     * Assigned in setUp after the reset, so every test uses the application context.
     */
    private Context context;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * A RecyclerView creates its row views only during layout, so the list is measured and laid
     * out at a fixed 480 by 800 px before its children are read.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Searches depth first for the first ListView in a window's view tree, returning null when
     * there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    /**
     * Taps the row's options button, then the item of the popup it shows (the newest window).
     */
    @SuppressWarnings("unchecked")
    static void choose(View row, int itemId) throws Exception {
        // The tap must come first, because it adds the popup window that the lookup below reads.
        row.findViewById(R.id.options).performClick();
        TestSupport.idle();
        // The popup is not in the activity's view tree, so the windows registered with
        // WindowManagerGlobal are read through its private mViews list.
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(WindowManagerGlobal.getInstance());
        // The last window in the list is the newest, which is taken to be the popup just opened by
        // the tap.
        ListView menu = findList(windows.get(windows.size() - 1));
        ListAdapter items = menu.getAdapter();
        // Items are matched by menu id, not by position or label; the first match is clicked with
        // its own view, and the test fails if nothing matches.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                menu.performItemClick(items.getView(i, null, menu), i, i);
                TestSupport.idle();
                return;
            }
        }
        fail("no such item in the row's menu");
    }

    /** the main screen's page of that tab, which it selects */
    static KaraokeListFragment page(MainActivity activity, int mode) {
        // Selecting the tab and idling lets the pager attach that page; pages are then told apart
        // by their FragmentPositionKey argument, which also finds pages restored after recreation.
        MainPagerFragment pager = (MainPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("mainPager");
        ((TabLayout) pager.pageView.findViewById(R.id.tabs)).getTabAt(mode).select();
        TestSupport.idle();
        for (Fragment f : pager.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("FragmentPositionKey") == mode)
                return (KaraokeListFragment) f;
        // Reached when no child fragment of the pager has that position.
        throw new AssertionError("no page " + mode);
    }

    static View row(MainActivity activity, int mode, int position) {
        // position counts laid-out children, so it must be among the rows that fit in 800 px.
        return laidOut(page(activity, mode).videoList).getChildAt(position);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.vid_title)).getText().toString();
    }

    /**
     * Idles first so that a dialog shown by the last tap is committed before the lookup; returns
     * null when no fragment has the tag.
     */
    private DialogFragment dialog(String tag) {
        TestSupport.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void recentAndFavouriteRows() throws Exception {
        // Recent lists the newest first, so Second song ends up at row 0 and First song at row 1.
        VideoStore.addToRecent(context, new Video(context, "abc", "First song"));
        VideoStore.addToRecent(context, new Video(context, "def", "Second song"));
        ActivityController<MainActivity> main = TestSupport.startMain();
        // A rotation keeps the pages that the tabs refresh.
        RuntimeEnvironment.setQualifiers("+land");
        activity = main.configurationChange().get();
        // Recent lists the newest first.
        assertEquals("Second song", title(row(activity, 0, 0)));

        // Add to favourites: the Favourites tab then lists it, without its empty message, also
        // on a screen recreated from its saved state (its pages restored, not made anew).
        activity = main.recreate().get();
        TestSupport.idle();
        // Row 0 of Recent is Second song, so that is the video added to favourites.
        choose(row(activity, 0, 0), R.id.popup_add_to_favorites);
        assertEquals(context.getString(R.string.added_to_fav), ShadowToast.getTextOfLatestToast());
        KaraokeListFragment favourites = page(activity, 1);
        assertEquals(1, laidOut(favourites.videoList).getAdapter().getItemCount());
        assertEquals("Second song", title(row(activity, 1, 0)));
        assertEquals(View.GONE, favourites.rootView.findViewById(R.id.main_msg).getVisibility());

        // Rename: the row and the database take the new title.
        choose(row(activity, 0, 1), R.id.popup_rename);
        // The rename dialog opens filled with the row's current title.
        AlertDialog rename = (AlertDialog) dialog("mRenameListDialogFragment").getDialog();
        EditText field = rename.findViewById(R.id.new_name);
        assertEquals("First song", field.getText().toString());
        field.setText("Renamed song");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Renamed song", title(row(activity, 0, 1)));
        // Index 1 of getRecent is the same video as row 1, since both keep the newest-first order.
        assertEquals("Renamed song", new VideoStore(context).getRecent().get(1).getTitle());
        // A listed video serializes, as into a bundle.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new VideoStore(context).getRecent().get(1));

        // Link: the dialog copies the video's watch URL.
        choose(row(activity, 0, 0), R.id.popup_link);
        dialog("youtubeLinkDialog").getDialog().findViewById(R.id.copy_to_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected watch URL is built from def, the id of Second song, which is still row 0.
        assertEquals("https://www.youtube.com/watch?v=def", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Delete in Favourites and in Recent: at once, without confirmation.
        choose(row(activity, 1, 0), R.id.popup_delete);
        // dialog idles before looking, so a null here means that no confirmation was shown.
        assertNull(dialog("confirmationDialogFragment"));
        assertEquals(0, laidOut(favourites.videoList).getAdapter().getItemCount());
        assertTrue(new VideoStore(context).getFavorites().isEmpty());
        choose(row(activity, 0, 0), R.id.popup_delete);
        assertNull(dialog("confirmationDialogFragment"));
        // Once Second song leaves Recent, the renamed First song moves up to row 0.
        assertEquals("Renamed song", title(row(activity, 0, 0)));
        assertEquals(1, page(activity, 0).videoList.getAdapter().getItemCount());
        assertFalse(VideoStore.isInRecent(context, "def"));

        // A rename dialog recreated from its saved state keeps the name.
        choose(row(activity, 0, 0), R.id.popup_rename);
        // Recreating while the rename dialog is open makes the dialog be restored from saved
        // state.
        activity = main.recreate().get();
        rename = (AlertDialog) dialog("mRenameListDialogFragment").getDialog();
        assertEquals("Renamed song", ((EditText) rename.findViewById(R.id.new_name)).getText().toString());
    }

    @Test
    public void clipAndSongRows() throws Exception {
        // Both files are created empty in the app's storage directory; only whether they exist is
        // checked after each delete.
        File dir = StorageUtils.getStorageDir(context, null);
        File clip = new File(dir, "take.m4a");
        File song = new File(dir, "My song.m4a");
        new FileOutputStream(clip).close();
        new FileOutputStream(song).close();
        Video take = new Video(context, "abc", "My take");
        take.setPath(clip.getAbsolutePath());
        // The take with a file path is listed on the tab at index 2, where its delete is tested.
        new VideoStore(context).addRecording(take);
        // A song keeps its media-store URI as its path.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, song.getAbsolutePath());
        Uri songUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        Video mix = new Video(context, "", "My song");
        mix.setPath(songUri.toString());
        mix.setType(1);
        new VideoStore(context).addRecording(mix);
        // Registers a 65000 ms length for the song's URI, which the player dialog shows as 1:05.
        TestSupport.playable(context, songUri, 65000);
        activity = TestSupport.startMain().get();

        // A clip is deleted only after confirmation, and its file with it.
        choose(row(activity, 2, 0), R.id.popup_delete);
        AlertDialog confirm = (AlertDialog) dialog("confirmationDialogFragment").getDialog();
        // Cancel is tried first: after it, the clip's row and file must both remain.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(clip.exists());
        assertEquals(1, page(activity, 2).videoList.getAdapter().getItemCount());
        choose(row(activity, 2, 0), R.id.popup_delete);
        confirm = (AlertDialog) dialog("confirmationDialogFragment").getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(clip.exists());
        assertEquals(0, page(activity, 2).videoList.getAdapter().getItemCount());
        assertTrue(new VideoStore(context).getRecordedAudios().isEmpty());

        // Share a song: a chooser for its FileProvider URI.
        choose(row(activity, 3, 0), R.id.popup_share);
        // getNextStartedActivity takes the next started intent off the list, so each call reads a
        // new one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.dranolio.karaokemode.provider", shared.getAuthority());
        // The shared URI ends in the song's file name, even though the row stores a media-store
        // URI as its path.
        assertEquals("My song.m4a", shared.getLastPathSegment());

        // Play a song: the player dialog with its title and length, playing.
        choose(row(activity, 3, 0), R.id.popup_play);
        View player = dialog("playerDialog").getView();
        assertEquals("My song", ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        // 65000 ms is 65 s, shown as one minute and five seconds.
        assertEquals("1:05", ((TextView) player.findViewById(R.id.player_tot_time)).getText().toString());

        // A song is deleted with its media-store file.
        choose(row(activity, 3, 0), R.id.popup_delete);
        ((AlertDialog) dialog("confirmationDialogFragment").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The confirmed delete must remove the file on disk as well as the row.
        assertFalse(song.exists());
        assertEquals(0, page(activity, 3).videoList.getAdapter().getItemCount());
    }
}
