/*
 * Hosts the single fragment container and moves between the app's screens: the home pager, search
 * results, the YouTube sing screen, the studio and the audio-creation screen. Every screen except
 * the pager is pushed on the back stack by showFragment. onCreate opens the database handles and
 * the permission requester, wires the search field and the add-videos button, and merges videos
 * shared from outside into Recent. Shared videos arrive through the "youtubeUrls" preference set
 * and a local broadcast. Render progress arrives through a second local broadcast that
 * registerConverterReceiver decodes for one listener at a time. The remaining methods build
 * MediaTrack objects for the player dialog and report the studio voice track's width, scroll
 * offset and playing state.
 */
package com.dranolio.karaokemode;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.creator.CreatingAudioFragment;
import app.dialog.AddVideoWarningDialog;
import app.dialog.AlertDialogListener;
import app.dialog.CustomAlertDialog;

import com.dranolio.audio.WaveformController;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Set;

/**
 * The start of the app. Every screen fragment goes into fr_container; the database handles, the
 * permission requester and the studio's mix dimensions are shared statically from here.
 */
public class MainActivity extends AppCompatActivity implements SearchResultsFragment.ResultClickListener,
        KaraokeListFragment.PageListener, SingKsFragment.SingKsListener {

    /**
     * Both handles come from one helper in onCreate, and are null until the first activity is
     * created.
     */
    public static SQLiteDatabase libraryDatabase;
    public static SQLiteDatabase recentDatabase;
    public static KaraokeDbHelper audioDatabaseHelper;
    public static int viewMode = 0;
    // [0] voice, [1] music (SingKsFragment.setChannelVolumes); read by JNI.seekAudioSample
    public static int[] dimensions;
    /**
     * The last created song. CreatingAudioFragment shows its done panel while this is set.
     */
    public static Uri pendingUri;
    /**
     * Rebuilt on every activity creation, so it always belongs to the current activity.
     */
    public static PermissionRequester permissionRequester;

    public WaveformController player;
    public WaveformController pendingPlayer;
    public CreatingAudioFragment creatingFragment;
    public CustomAlertDialog customAlert;
    public ArrayList<ItemInfo> pendingItems = new ArrayList<>();
    /**
     * Created at the end of onCreate; SingFragment reaches it through the activity to show ads
     * after takes and saves.
     */
    InterstitialAdManager interstitialAdManager;

    private FloatingActionButton addVideosButton;
    private Toolbar searchToolbar;
    private EditText searchField;
    /**
     * At most one converter receiver is registered at a time; null when none is.
     */
    private BroadcastReceiver converterReceiver;

    public interface AudioCreationListener {
        void onProgress(int progress);

        void onCancelled();

        void onCreated(Uri uri);

        void onFailed();
    }

    // AddSharedVideoService sends this after it stored a shared video in "youtubeUrls".
    private final BroadcastReceiver recentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Merges the new entries before the refresh, so the refreshed list already contains
            // them.
            addSharedVideos();
            MainPagerFragment pager = (MainPagerFragment) getSupportFragmentManager().findFragmentByTag("mainPager");
            // The pager or its Recent page may not exist when another screen is on top.
            if (pager != null && pager.recentPage != null) {
                pager.recentPage.refreshRecent();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        audioDatabaseHelper = KaraokeDbHelper.getInstance(this);
        libraryDatabase = audioDatabaseHelper.getWritableDatabase();
        recentDatabase = audioDatabaseHelper.getReadableDatabase();
        // The result API needs its launcher registered while the activity is being created.
        permissionRequester = new PermissionRequester(this);
        // A fresh pair of zeros on each creation.
        dimensions = new int[2];

        searchToolbar = findViewById(R.id.searchToolbar);
        // The search toolbar's navigation arrow closes search the same way back does.
        searchToolbar.setNavigationOnClickListener(v -> closeSearch());
        searchField = findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the search screen reacts; text typed while another screen shows changes
                // nothing.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fr_container);
                if (fragment instanceof SearchResultsFragment) {
                    // An empty field clears the results.
                    if (s.length() > 0)
                        ((SearchResultsFragment) fragment).setResults(new VideoStore(MainActivity.this).searchRecent(s.toString()));
                    else
                        ((SearchResultsFragment) fragment).setResults(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        addVideosButton = findViewById(R.id.fb_add_videos);
        addVideosButton.setOnClickListener(v -> {
            // The preference defaults to true, so the warning shows until "show_add_video_warning"
            // is set to false.
            if (getSharedPreferences("recPrefs", MODE_PRIVATE).getBoolean("show_add_video_warning", true))
                showAddVideoWarning();
            else
                onAddVideosClick();
        });

        // The menu follows the screen shown; the home screen gets the app's title back.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // onPrepareOptionsMenu depends on the screen on top, so every back stack change
            // prepares the menu again.
            invalidateOptionsMenu();
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                setTitle(R.string.app_name);
        });

        // Registered for the activity's whole life and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(recentReceiver, new IntentFilter("update-recent-list"));
        // Before the pages read the recent list.
        addSharedVideos();

        // On recreation the fragment manager restores the container itself; adding the pager again
        // would create a second one.
        if (savedInstanceState == null) {
            // Not added to the back stack: the pager is the root, and back from it leaves the
            // activity.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fr_container, new MainPagerFragment(), "mainPager")
                    .commit();
            // The service's notification, or a render still flagged, reopens the creating screen.
            if (getIntent().hasExtra("int_from_converter") || StorageUtils.getBooleanPref(this, "rendering", false))
                showFragment(new CreatingAudioFragment());
        }

        interstitialAdManager = new InterstitialAdManager(this, getString(R.string.interstitial_ad_unit_id));
    }

    @Override
    protected void onDestroy() {
        // Both receivers are removed so that neither calls into a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recentReceiver);
        unregisterConverterReceiver();
        super.onDestroy();
    }

    /**
     * Adds to Recent every "url + separator + title" entry of the "youtubeUrls" set whose video
     * id is not there yet, then empties the set: a shared entry is taken once.
     */
    private void addSharedVideos() {
        Set<String> urls = getSharedPreferences("recPrefs", MODE_PRIVATE).getStringSet("youtubeUrls", null);
        if (urls == null)
            return;
        for (String entry : urls) {
            // parts[0] is the link and parts[1] the title; an entry without the separator has one
            // part and fails the length check below.
            String[] parts = entry.split("\u00bf_@##_@");
            String id = getVideoId(parts[0]);
            if (parts.length > 1 && id != null && !id.isEmpty() && !VideoStore.isInRecent(this, id))
                VideoStore.addToRecent(this, new Video(this, id, parts[1]));
        }
        // Skipped and malformed entries are discarded as well, so they are never retried.
        getSharedPreferences("recPrefs", MODE_PRIVATE).edit().remove("youtubeUrls").apply();
    }

    /**
     * The path of a youtu.be link, otherwise the v= value of a youtube.com link; null if none.
     */
    private static String getVideoId(String url) {
        Uri uri = Uri.parse(url.trim());
        if (url.contains("youtu.be"))
            return uri.getLastPathSegment();
        // Opaque URIs such as "mailto:x" do not support query parameters, so they return null here
        // instead.
        return uri.isHierarchical() ? uri.getQueryParameter("v") : null;
    }

    private void showFragment(Fragment fragment) {
        // Replacing and pushing means back returns to the screen that was shown before.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fr_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fr_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Null when the container is empty.
        Fragment fragment = getCurrentFragment();
        // Search and the studio are offered from the home screen, info inside the studio.
        menu.findItem(R.id.action_search).setVisible(fragment == null || fragment instanceof MainPagerFragment);
        menu.findItem(R.id.action_open_studio).setVisible(fragment == null || fragment instanceof MainPagerFragment);
        menu.findItem(R.id.action_info).setVisible(fragment instanceof SingKsFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            openSearch();
            return true;
        } else if (id == R.id.action_open_studio) {
            openKaraokeStudio();
            return true;
        } else if (id == R.id.action_info) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof SingKsFragment)
                ((SingKsFragment) fragment).showInfoDialog();
            return true;
        } else if (id == android.R.id.home) {
            // The Up arrow goes through onBackPressed, so the search and studio handling there
            // also applies.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * SearchResultsFragment hides the action bar and shows searchToolbar itself.
     */
    private void openSearch() {
        // Cleared before the results screen exists, so the watcher has nothing to clear.
        searchField.setText("");
        showFragment(new SearchResultsFragment());
        // Run now, so that searchToolbar is shown before its field takes the focus.
        getSupportFragmentManager().executePendingTransactions();
        // Focus and the keyboard go to the field only after the transaction has run.
        searchField.requestFocus();
        StorageUtils.toggleKeyboard(this);
    }

    private void hideSearchToolbar() {
        searchToolbar.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        // Gives back the action bar that the search screen hid.
        if (getSupportActionBar() != null)
            getSupportActionBar().show();
    }

    private void closeSearch() {
        hideSearchToolbar();
        // Pops the search results screen; the toolbar is hidden first because the pop does not
        // touch it.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        // A visible search toolbar means search is open; closing it also hides the toolbar and
        // keyboard, which a plain pop would leave in place.
        if (searchToolbar.getVisibility() == View.VISIBLE) {
            closeSearch();
            return;
        }
        // In the studio, the first back closes the settings panel, and the next one stops and
        // releases playback before the screen is left.
        if (fragment instanceof SingKsFragment) {
            SingKsFragment studio = (SingKsFragment) fragment;
            if (studio.isSettingsPanelVisible()) {
                studio.hideSettingsPanel();
                return;
            }
            studio.stopAndRelease();
        }
        super.onBackPressed();
    }

    // Recent and favourite rows, and My clips rows (with a path: played back) or their "sing" item
    @Override
    public void onSongSelected(Video song) {
        openSingFragment(song);
    }

    @Override
    public void onVideoSelected(Video video) {
        openSingFragment(video);
    }

    private void openSingFragment(Video video) {
        // The search screen is replaced here rather than popped, so its toolbar and keyboard have
        // to be taken down separately.
        if (searchToolbar.getVisibility() == View.VISIBLE)
            hideSearchToolbar();
        // The add-videos button is hidden on every screen opened from here; showAddVideosButton
        // brings it back.
        hideAddVideosButton();
        showFragment(SingFragment.newInstance(video));
    }

    /**
     * From the studio's VideoNameDialog: the song's name and its output MIME type.
     * AudioCreatorService reads back outputPath, outputTitle and outputMimeType.
     */
    @Override
    public void onSongSelected(String name, String mime) {
        MediaConstants.outputTitle = name;
        MediaConstants.outputMimeType = mime;
        // Only "audio/mpeg" gets ".mp3"; any other MIME type gets ".m4a".
        String extension = "audio/mpeg".equals(mime) ? ".mp3" : ".m4a";
        String dir = StorageUtils.getStorageDir(this, null).getAbsolutePath();
        // getUniqueFileName gets the extension, and its result has the extension added; for the
        // name "Song" with mp3 this gives a path of the form dir/<unique name>.mp3.
        MediaConstants.outputPath = dir + "/" + StorageUtils.getUniqueFileName(dir, name, extension) + extension;
        // Cleared so that CreatingAudioFragment shows progress rather than the previous song's
        // done panel.
        pendingUri = null;
        hideAddVideosButton();
        showFragment(new CreatingAudioFragment());
    }

    /**
     * "audio_progress" >= 0 is progress; -1000 created, -2000 cancelled, -3000 failed.
     */
    public void registerConverterReceiver(final AudioCreationListener listener) {
        // Drops any earlier receiver, so only the newest listener gets the broadcasts.
        unregisterConverterReceiver();
        converterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0, which counts as progress 0.
                int progress = intent.getIntExtra("audio_progress", 0);
                if (progress >= 0) {
                    listener.onProgress(progress);
                } else if (progress == -1000) {
                    String uri = intent.getStringExtra("created_audio_uri");
                    // A created broadcast without a uri still reports onCreated, with null.
                    listener.onCreated(uri != null ? Uri.parse(uri) : null);
                } else if (progress == -2000) {
                    listener.onCancelled();
                } else if (progress == -3000) {
                    // Any other negative value is ignored.
                    listener.onFailed();
                }
            }
        };
        // The action uses the same string that onCreate looks for as a launch extra.
        LocalBroadcastManager.getInstance(this).registerReceiver(converterReceiver, new IntentFilter("int_from_converter"));
    }

    public void unregisterConverterReceiver() {
        if (converterReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(converterReceiver);
            converterReceiver = null;
        }
    }

    /**
     * While set, starting the app reopens CreatingAudioFragment.
     */
    public static void setRenderingEnabled(Context context, boolean enabled) {
        StorageUtils.setBooleanPref(context, "rendering", enabled);
    }

    public void showError() {
        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
    }

    /**
     * The listener has to dismiss the dialog; it is kept in customAlert for that.
     */
    public void showCustomAlert(String title, String message, String positive, String negative,
                                boolean cancelable, AlertDialogListener listener) {
        // Each call replaces customAlert; an earlier dialog may still be showing but is no longer
        // reachable from here.
        customAlert = new CustomAlertDialog();
        customAlert.setTitle(title);
        customAlert.setBody(message);
        customAlert.setOkText(positive);
        customAlert.setCancelText(negative);
        customAlert.setCancelable(cancelable);
        customAlert.setListener(listener);
        customAlert.show(getSupportFragmentManager(), "customAlert");
    }

    public void playItem(MediaTrack track) {
        PlayerDialog playerDialog = new PlayerDialog();
        playerDialog.setTrack(track);
        // The duration is read from storage before the dialog is shown.
        playerDialog.setDuration(StorageUtils.getTrackDuration(this, track));
        playerDialog.setListener(new PlayerDialog.PlayerListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onError() {
                showError();
            }
        });
        playerDialog.show(getSupportFragmentManager(), "playerDialog");
    }

    public MediaTrack createPlayerItem(String path) {
        // No media-store id (-1), an empty artist and album, and the file name without its
        // extension as the title.
        return new MediaTrack(StorageUtils.getFileNameWithoutExtension(path), "", "", false, false, false,
                false, -1, true, path, 0, 0);
    }

    /**
     * A media-store uri keeps its row id and display name; any other uri is read as a file path.
     */
    public MediaTrack createPlayerItemFromUri(Uri uri) {
        // "media" is the authority of MediaStore content URIs; any other uri is treated as a file
        // path.
        if (!"media".equals(uri.getAuthority()))
            return createPlayerItem(uri.getPath());
        // The last path segment, usually the row id, is the fallback title when the query gives
        // nothing.
        String title = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            // DISPLAY_NAME includes the extension, which is stripped here.
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                title = StorageUtils.getFileNameWithoutExtension(cursor.getString(0));
            cursor.close();
        }
        return new MediaTrack(title, "", "", false, false, false, false, ContentUris.parseId(uri),
                !"internal".equals(uri.getPathSegments().get(0)), uri.getPath(), 0, 0);
    }

    public MediaTrack createPlayerItemFromInfo(SongInfo songInfo) {
        return new MediaTrack(songInfo.title, songInfo.artist, songInfo.album, false, false, false, false,
                songInfo.id, songInfo.external, songInfo.data, 0, 0);
    }

    /**
     * My songs rows keep the song's uri as their path.
     */
    public MediaTrack getPlayerItem(Video video) {
        MediaTrack track = createPlayerItemFromUri(Uri.parse(video.getPath()));
        // The video's own title replaces the media-store display name.
        track.title = video.getTitle();
        return track;
    }

    public void showAddVideosButton() {
        addVideosButton.show();
    }

    public void hideAddVideosButton() {
        addVideosButton.hide();
    }

    public void showAddVideoWarning() {
        AddVideoWarningDialog dialog = new AddVideoWarningDialog();
        // Confirming the warning goes on to open YouTube.
        dialog.setListener(this::onAddVideosClick);
        dialog.show(getSupportFragmentManager(), "addVideoWarning");
    }

    /**
     * Opens YouTube, from where a video is shared back to ShareReceiverActivity.
     */
    public void onAddVideosClick() {
        // ACTION_VIEW hands the link to whatever app handles it, such as the YouTube app or a
        // browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com")));
    }

    public void openKaraokeStudio() {
        hideAddVideosButton();
        showFragment(new SingKsFragment());
    }

    private WaveformController getVoiceTrack() {
        Fragment fragment = getCurrentFragment();
        // Available only while the studio is on top; elsewhere this is null, and the accessors
        // below fall back.
        return fragment instanceof SingKsFragment ? ((SingKsFragment) fragment).voicePlayer : null;
    }

    /**
     * The voice track's content width in pixels. With no voice track the music's own width, so
     * that the music keeps its full width.
     */
    public int getVoiceContentWidth() {
        WaveformController voice = getVoiceTrack();
        if (voice != null && voice.waveformView != null)
            return voice.waveformView.getContentWidth();
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof SingKsFragment && ((SingKsFragment) fragment).musicPlayer != null)
            return ((SingKsFragment) fragment).musicPlayer.waveformView.getContentWidth();
        // 0 when the studio is not on top.
        return 0;
    }

    /**
     * The voice track's scroll offset in pixels, 0 without one.
     */
    public int getVoiceScrollOffset() {
        WaveformController voice = getVoiceTrack();
        // Reads the offset from the controller, not from the view's scroll field.
        return voice != null && voice.waveformView != null ? voice.getScrollOffset() : 0;
    }

    public boolean isVoicePlaying() {
        WaveformController voice = getVoiceTrack();
        // False when the studio is not on top or has no voice track.
        return voice != null && voice.isPlaying();
    }
}
