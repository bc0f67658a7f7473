/*
 * Shows one list of Video items in a RecyclerView. The list is picked by the "FragmentPositionKey"
 * argument, which onCreateView reads into pageMode before loading the matching data from
 * VideoStore. A row tap either plays the song through MainActivity or passes it to the host's
 * PageListener. The options icon stores the song and row in selectedSong and selectedIndex and
 * opens a popup, and MenuActionListener then applies the chosen item to that selection. The host
 * activity must implement PageListener and be a MainActivity. Adding a favourite sets
 * "new_favorite" in the "recPrefs" preferences, which onResume and MainPagerFragment consume to
 * reload the favourites page.
 */
package com.dranolio.karaokemode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.YoutubeLinkDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class KaraokeListFragment extends Fragment {
    /**
     * Created in onCreateView, so it is null before the view exists; refreshRecent checks for
     * that.
     */
    VideoAdapter adapter;
    /**
     * The attaching activity, cast in onAttach; row taps and the sing item report songs to it.
     */
    private PageListener pageListener;
    // 0 = recent, 1 = favourites, 2 = recordings, 3 = songs
    private int pageMode;
    RecyclerView videoList;
    /**
     * One listener serves every popup this fragment opens, so it acts on whatever selectedSong and
     * selectedIndex hold when an item is chosen.
     */
    private MenuActionListener menuListener;
    /**
     * Kept so the refresh methods can reach the main_msg and open_ks views after onCreateView.
     */
    View rootView;
    /**
     * Set on each options-icon tap before its popup opens; the menu handlers, and the dialog
     * callbacks they start, read it later, not at tap time.
     */
    private Video selectedSong;
    /**
     * Layout position of the row at that same tap, -1 until the first tap; used to remove or
     * rebind that row.
     */
    private int selectedIndex = -1;
    /**
     * Only the initial empty list handed to the adapter; setSongs swaps the adapter's reference,
     * after which this field no longer holds what is shown.
     */
    private ArrayList<Video> songs = new ArrayList<>();
    /**
     * Created in onCreateView; refreshFavourites checks it for null.
     */
    private VideoStore songStore;

    /**
     * Shows a list it holds by reference rather than copying it; setSongs swaps the whole list,
     * while removeSong and replaceSong change it in place.
     */
    private class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
        ArrayList<Video> songs;

        private Video getSong(int position) {
            return this.songs.get(position);
        }

        /**
         * Ids equal positions, so a row's id changes when rows above it are removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        VideoAdapter(ArrayList<Video> songs) {
            this.songs = songs;
        }

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Click listeners are attached once per holder here, not on each bind, so they look up
            // the holder's current position at click time instead of capturing the bind position.
            final VideoHolder videoHolder = new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
            videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = videoHolder.getAdapterPosition();
                    // getAdapterPosition gives -1 (NO_POSITION) while an update is pending, and
                    // the size check rejects an index the list no longer has, so such taps do
                    // nothing.
                    if (position >= 0 && position < VideoAdapter.this.songs.size()) {
                        final Video song = VideoAdapter.this.songs.get(position);
                        // The songs page (mode 3) plays the item directly; every other mode hands
                        // it to the host, and nothing happens if no listener is set.
                        if (KaraokeListFragment.this.pageMode == 3) {
                            MainActivity mainActivity = (MainActivity) KaraokeListFragment.this.requireActivity();
                            mainActivity.playItem(mainActivity.getPlayerItem(song));
                        } else if (KaraokeListFragment.this.pageListener != null) {
                            KaraokeListFragment.this.pageListener.onSongSelected(song);
                        }
                    }
                }
            });
            videoHolder.optionsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = videoHolder.getAdapterPosition();
                    if (position >= 0 && position < VideoAdapter.this.songs.size()) {
                        final Video song = VideoAdapter.this.songs.get(position);
                        KaraokeListFragment.this.selectedSong = song;
                        // removeSong and replaceSong later use this index once the user has picked
                        // an action.
                        KaraokeListFragment.this.selectedIndex = videoHolder.getLayoutPosition();
                        PopupMenu popupMenu = new PopupMenu(KaraokeListFragment.this.requireContext(), view);
                        // Set before the menu is shown so item clicks go to the shared
                        // menuListener.
                        popupMenu.setOnMenuItemClickListener(KaraokeListFragment.this.menuListener);
                        popupMenu.getMenuInflater().inflate(R.menu.popup_options, popupMenu.getMenu());
                        // Visibility depends on the page. For example, the songs page (3) hides
                        // sing, add-to-favourites and link, leaving play, share, rename and
                        // delete. The favourites page (1) hides play, share, sing, add and rename,
                        // leaving delete and link.
                        switch (KaraokeListFragment.this.pageMode) {
                            case 0:
                                popupMenu.getMenu().findItem(R.id.popup_play).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_share).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_sing).setVisible(false);
                                break;
                            case 1:
                                popupMenu.getMenu().findItem(R.id.popup_play).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_share).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_sing).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_add_to_favorites).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_rename).setVisible(false);
                                break;
                            case 2:
                                popupMenu.getMenu().findItem(R.id.popup_play).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_share).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_add_to_favorites).setVisible(false);
                                break;
                            case 3:
                                popupMenu.getMenu().findItem(R.id.popup_sing).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_add_to_favorites).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.popup_link).setVisible(false);
                                break;
                        }
                        // An existing favourite keeps the add item visible on the recent page but
                        // disabled; the recordings and songs pages hide it anyway.
                        if (song.isFavorite()) {
                            popupMenu.getMenu().findItem(R.id.popup_add_to_favorites).setEnabled(false);
                        }
                        // The menu is shown through MenuPopupHelper instead of popupMenu.show() so
                        // that item icons can be forced visible; it displays the same menu that
                        // popupMenu built.
                        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(KaraokeListFragment.this.requireContext(), (MenuBuilder) popupMenu.getMenu(), view);
                        menuPopupHelper.setForceShowIcon(true);
                        menuPopupHelper.show();
                    }
                }
            });
            return videoHolder;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(VideoHolder videoHolder, int position) {
            Video song = getSong(position);
            videoHolder.titleView.setText(song.getTitle());
            videoHolder.thumbnailView.getLayoutParams().width = KaraokeListFragment.this.dpToPx(125);
            videoHolder.thumbnailView.getLayoutParams().height = KaraokeListFragment.this.dpToPx(70);
            videoHolder.foregroundView.setVisibility(View.GONE);
            videoHolder.thumbnailView.setPadding(KaraokeListFragment.this.dpToPx(0), KaraokeListFragment.this.dpToPx(0), KaraokeListFragment.this.dpToPx(0), KaraokeListFragment.this.dpToPx(0));
            // Items with listType 2 get a 50x50 dp square with the foreground overlay shown; a
            // getType() of 0 then loads with a random colour placeholder.
            if (song.listType == 2) {
                videoHolder.foregroundView.setVisibility(View.VISIBLE);
                videoHolder.thumbnailView.getLayoutParams().width = KaraokeListFragment.this.dpToPx(50);
                videoHolder.thumbnailView.getLayoutParams().height = KaraokeListFragment.this.dpToPx(50);
                if (song.getType() == 0) {
                    RequestBuilder request = Glide.with(KaraokeListFragment.this.requireContext()).load(song.getThumbnailUrl()).apply(new RequestOptions().placeholder(new ColorDrawable(KaraokeListFragment.this.randomPlaceholderColor())));
                    request.transition(DrawableTransitionOptions.withCrossFade());
                    request.into(videoHolder.thumbnailView);
                    return;
                }
                // Any non-zero type gets the music-note placeholder and a 10 dp inset on each
                // side, which the next bind resets to 0.
                RequestBuilder request = Glide.with(KaraokeListFragment.this.requireContext()).load(song.getThumbnailUrl()).apply(new RequestOptions().placeholder(R.drawable.ic_music_note_white_24dp));
                request.transition(DrawableTransitionOptions.withCrossFade());
                request.into(videoHolder.thumbnailView);
                videoHolder.thumbnailView.setPadding(KaraokeListFragment.this.dpToPx(10), KaraokeListFragment.this.dpToPx(10), KaraokeListFragment.this.dpToPx(10), KaraokeListFragment.this.dpToPx(10));
                return;
            }
            // Every other list type gets a random colour placeholder, drawn afresh on each bind,
            // with a cross-fade to the loaded thumbnail.
            RequestBuilder request = Glide.with(KaraokeListFragment.this.requireContext()).load(song.getThumbnailUrl()).apply(new RequestOptions().placeholder(new ColorDrawable(KaraokeListFragment.this.randomPlaceholderColor())));
            request.transition(DrawableTransitionOptions.withCrossFade());
            request.into(videoHolder.thumbnailView);
        }

        @Override
        public int getItemCount() {
            return this.songs.size();
        }

        /**
         * Swaps the list reference only; callers follow it with notifyDataSetChanged.
         */
        private void setSongs(ArrayList<Video> songs) {
            this.songs = songs;
        }

        /**
         * position must be a valid index; ArrayList.remove throws IndexOutOfBoundsException otherwise.
         */
        void removeSong(int position) {
            // notifyItemRemoved lets the list animate the removal, and later rows move up by one.
            this.songs.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * An out-of-range position, including the initial -1, is ignored; the method does not
         * notify, so the caller calls notifyItemChanged itself.
         */
        void replaceSong(int position, Video song) {
            if (position >= 0 && position < this.songs.size()) {
                this.songs.set(position, song);
            }
        }

        /**
         * Caches the item_video row views once so binding does not search the layout again.
         */
        class VideoHolder extends RecyclerView.ViewHolder {
            ImageView foregroundView;
            ImageView optionsView;
            TextView titleView;
            ImageView thumbnailView;

            VideoHolder(View view) {
                super(view);
                this.titleView = view.findViewById(R.id.vid_title);
                this.thumbnailView = view.findViewById(R.id.record);
                this.foregroundView = view.findViewById(R.id.foreground);
                this.optionsView = view.findViewById(R.id.options);
            }
        }
    }

    /**
     * Runs the popup actions on selectedSong and selectedIndex, which the options click set just
     * before the popup opened; returning true marks the click as handled.
     */
    private class MenuActionListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.popup_add_to_favorites:
                    if (!KaraokeListFragment.this.selectedSong.isFavorite()) {
                        VideoStore.addToFavorites(KaraokeListFragment.this.getContext(), KaraokeListFragment.this.selectedSong);
                        Toast.makeText(KaraokeListFragment.this.getContext(), KaraokeListFragment.this.getString(R.string.added_to_fav), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(KaraokeListFragment.this.getContext(), KaraokeListFragment.this.getString(R.string.already_favourite), Toast.LENGTH_SHORT).show();
                    }
                    // The flag is set even when the song was already a favourite; onResume on the
                    // favourites page and MainPagerFragment's page listener read it, reload the
                    // favourites and clear it.
                    KaraokeListFragment.this.setPref("new_favorite", true);
                    return true;
                case R.id.popup_delete:
                    // Recent and favourite entries leave the store at once, and the row is removed
                    // only when the store reports success, so list and store stay in step.
                    if (KaraokeListFragment.this.pageMode == 1) {
                        if (KaraokeListFragment.this.songStore.removeFavorite(KaraokeListFragment.this.selectedSong)) {
                            KaraokeListFragment.this.adapter.removeSong(KaraokeListFragment.this.selectedIndex);
                        } else {
                            Toast.makeText(KaraokeListFragment.this.getContext(), KaraokeListFragment.this.getString(R.string.error_deleting), Toast.LENGTH_SHORT).show();
                        }
                    } else if (KaraokeListFragment.this.pageMode == 0) {
                        if (KaraokeListFragment.this.songStore.removeFromRecent(KaraokeListFragment.this.selectedSong)) {
                            KaraokeListFragment.this.adapter.removeSong(KaraokeListFragment.this.selectedIndex);
                        } else {
                            Toast.makeText(KaraokeListFragment.this.getContext(), KaraokeListFragment.this.getString(R.string.error_deleting), Toast.LENGTH_SHORT).show();
                        }
                    } else if (KaraokeListFragment.this.pageMode == 2 || KaraokeListFragment.this.pageMode == 3) {
                        // Recordings and songs are backed by files, so removal waits for a
                        // confirmation and runs in the dialog's callback.
                        DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog();
                        deleteConfirmDialog.setConfirmListener(() -> {
                            String path = KaraokeListFragment.this.selectedSong.getPath();
                            if (KaraokeListFragment.this.songStore.removeRecording(KaraokeListFragment.this.selectedSong)) {
                                // A song keeps its uri (as share reads it), a clip its file path.
                                File file = new File(KaraokeListFragment.this.pageMode == 3 ? UriPathResolver.getPath(KaraokeListFragment.this.requireContext(), Uri.parse(path)) : path);
                                // The row goes first and the file is deleted only after the store
                                // entry has been removed.
                                KaraokeListFragment.this.adapter.removeSong(KaraokeListFragment.this.selectedIndex);
                                file.delete();
                                return;
                            }
                            // The error toast is posted through runOnUiThread, so it shows on the
                            // main thread whichever thread calls the listener.
                            KaraokeListFragment.this.requireActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(KaraokeListFragment.this.getContext(), KaraokeListFragment.this.getString(R.string.error_deleting), Toast.LENGTH_SHORT).show();
                                }
                            });
                        });
                        deleteConfirmDialog.show(requireActivity().getSupportFragmentManager(), "confirmationDialogFragment");
                    }
                    return true;
                case R.id.popup_link:
                    // Only the songs page hides this item, so the link dialog is offered on the
                    // recent, favourites and recordings pages.
                    KaraokeListFragment.this.showYoutubeLink(KaraokeListFragment.this.selectedSong.getWatchUrl());
                    return true;
                case R.id.popup_play:
                    // Only the songs page shows play, and it plays the item the same way a row tap
                    // does there.
                    MainActivity mainActivity = (MainActivity) KaraokeListFragment.this.requireActivity();
                    mainActivity.playItem(mainActivity.getPlayerItem(KaraokeListFragment.this.selectedSong));
                    return true;
                case R.id.popup_rename:
                    // Offered on every page except favourites; the dialog starts with the current
                    // title.
                    RenameDialogFragment renameDialogFragment = new RenameDialogFragment();
                    renameDialogFragment.setListName(KaraokeListFragment.this.selectedSong.getTitle());
                    // updateTitle's result decides the outcome: on true the row at selectedIndex
                    // is rebound so the new title shows; on false an error toast is posted to the
                    // main thread.
                    renameDialogFragment.setRenameListener(newName -> {
                        if (KaraokeListFragment.this.selectedSong.updateTitle(newName)) {
                            KaraokeListFragment.this.adapter.replaceSong(KaraokeListFragment.this.selectedIndex, KaraokeListFragment.this.selectedSong);
                            KaraokeListFragment.this.adapter.notifyItemChanged(KaraokeListFragment.this.selectedIndex);
                            return;
                        }
                        KaraokeListFragment.this.requireActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(KaraokeListFragment.this.getContext(), KaraokeListFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                    renameDialogFragment.show(KaraokeListFragment.this.requireActivity().getSupportFragmentManager(), "mRenameListDialogFragment");
                    return true;
                case R.id.popup_share:
                    // Only the songs page shows share; its stored path is a uri string, which
                    // UriPathResolver turns into a file path for shareFile.
                    String path = KaraokeListFragment.this.selectedSong.getPath();
                    KaraokeListFragment.this.shareFile(UriPathResolver.getPath(KaraokeListFragment.this.requireContext(), Uri.parse(path)));
                    return true;
                case R.id.popup_sing:
                    if (KaraokeListFragment.this.pageListener != null) {
                        // Only the recordings page shows sing; the path is cleared on the selected
                        // song itself before it goes to the host, so the host receives it with a
                        // null path.
                        KaraokeListFragment.this.selectedSong.setPath(null);
                        KaraokeListFragment.this.pageListener.onSongSelected(KaraokeListFragment.this.selectedSong);
                    }
                    return true;
                default:
                    // Unknown ids return false, leaving the click unhandled.
                    return false;
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces; it receives row taps outside the
     * songs page and the sing action.
     */
    public interface PageListener {
        void onSongSelected(Video song);
    }

    /**
     * Picks one entry of R.array.placeholders uniformly, with a new Random each call; an empty
     * array makes nextInt(0) throw IllegalArgumentException.
     */
    private int randomPlaceholderColor() {
        int[] placeholders = requireContext().getResources().getIntArray(R.array.placeholders);
        return placeholders[new Random().nextInt(placeholders.length)];
    }

    /**
     * The bundle should carry "FragmentPositionKey"; onCreateView reads it with getInt, so a
     * missing key gives 0, the recent page.
     */
    public static KaraokeListFragment newInstance(Bundle bundle) {
        KaraokeListFragment karaokeListFragment = new KaraokeListFragment();
        karaokeListFragment.setArguments(bundle);
        return karaokeListFragment;
    }

    /**
     * Does nothing before onCreateView has made the adapter. Only a non-empty result replaces the
     * rows and hides both message views, so an empty store leaves the current list as it is.
     */
    public void refreshRecent() {
        if (this.adapter != null) {
            ArrayList<Video> recent = this.songStore.getRecent();
            if (recent.size() > 0) {
                this.adapter.setSongs(recent);
                this.adapter.notifyDataSetChanged();
                this.rootView.findViewById(R.id.main_msg).setVisibility(View.GONE);
                this.rootView.findViewById(R.id.open_ks).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only the favourites page consumes "new_favorite": it reloads first and then clears the
        // flag. MainPagerFragment clears the same flag when that tab is selected, so whichever
        // runs first does the reload and the other finds false.
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
        if (this.pageMode == 1 && sharedPreferences.getBoolean("new_favorite", false)) {
            refreshFavourites();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("new_favorite", false);
            edit.apply();
        }
        super.onResume();
    }

    /**
     * The songStore check stands for the view being made, since onCreateView creates the adapter
     * before the store. As in refreshRecent, an empty result leaves the current rows and message
     * unchanged.
     */
    public void refreshFavourites() {
        if (this.songStore != null) {
            ArrayList<Video> favorites = this.songStore.getFavorites();
            if (favorites.size() > 0) {
                this.adapter.setSongs(favorites);
                this.adapter.notifyDataSetChanged();
                this.rootView.findViewById(R.id.main_msg).setVisibility(View.GONE);
            }
        }
    }

    public void showYoutubeLink(String url) {
        YoutubeLinkDialog youtubeLinkDialog = new YoutubeLinkDialog();
        youtubeLinkDialog.setUrl(url);
        youtubeLinkDialog.show(requireActivity().getSupportFragmentManager(), "youtubeLinkDialog");
    }

    public void shareFile(String path) {
        Log.i("DevLog_del", "path to share = " + path);
        File file = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(requireContext(), "com.dranolio.karaokemode.provider", file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtras(new Bundle());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("audio/*");
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    /**
     * "recPrefs" is the same file read in onResume and by MainPagerFragment.
     */
    private void setPref(String key, boolean value) {
        SharedPreferences.Editor edit = requireActivity().getSharedPreferences("recPrefs", Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * The cast truncates. For example, 125 dp at density 2.75 gives 343.75, which becomes 343 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * onAttach runs before onCreateView, so pageListener is set before any row exists; a host that
     * does not implement PageListener fails here with a ClassCastException naming it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.pageListener = (PageListener) context;
        } catch (ClassCastException unused) {
            StringBuilder sb = new StringBuilder();
            sb.append(context);
            sb.append(" must implement PageListener");
            throw new ClassCastException(sb.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, pageMode and the adapter with its initial empty list are set up first; the
        // store is then read and the adapter's list swapped for the page's data.
        this.rootView = inflater.inflate(R.layout.fragment_page, container, false);
        this.pageMode = getArguments().getInt("FragmentPositionKey");
        this.videoList = this.rootView.findViewById(R.id.videos_list);
        this.videoList.setHasFixedSize(true);
        this.videoList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.adapter = new VideoAdapter(this.songs);
        this.videoList.setAdapter(this.adapter);
        this.songStore = new VideoStore(getContext());
        this.menuListener = new MenuActionListener();
        // Each mode fills the list from its own store query. A non-empty result hides main_msg and
        // open_ks, and an empty one shows main_msg with that page's text. Only an empty songs page
        // (3) also shows open_ks, whose tap opens the karaoke studio through MainActivity.
        switch (this.pageMode) {
            case 0:
                ArrayList<Video> recent = this.songStore.getRecent();
                if (recent.size() > 0) {
                    this.rootView.findViewById(R.id.main_msg).setVisibility(View.GONE);
                    this.rootView.findViewById(R.id.open_ks).setVisibility(View.GONE);
                    this.adapter.setSongs(recent);
                    this.adapter.notifyDataSetChanged();
                    break;
                } else {
                    ((TextView) this.rootView.findViewById(R.id.main_msg)).setText(R.string.no_recent);
                    this.rootView.findViewById(R.id.main_msg).setVisibility(View.VISIBLE);
                    break;
                }
            case 1:
                ArrayList<Video> favorites = this.songStore.getFavorites();
                if (favorites.size() > 0) {
                    this.rootView.findViewById(R.id.main_msg).setVisibility(View.GONE);
                    this.rootView.findViewById(R.id.open_ks).setVisibility(View.GONE);
                    this.adapter.setSongs(favorites);
                    this.adapter.notifyDataSetChanged();
                    break;
                } else {
                    ((TextView) this.rootView.findViewById(R.id.main_msg)).setText(R.string.no_favourites);
                    this.rootView.findViewById(R.id.main_msg).setVisibility(View.VISIBLE);
                    break;
                }
            case 2:
                ArrayList<Video> recordedAudios = this.songStore.getRecordedAudios();
                if (recordedAudios.size() > 0) {
                    this.rootView.findViewById(R.id.main_msg).setVisibility(View.GONE);
                    this.rootView.findViewById(R.id.open_ks).setVisibility(View.GONE);
                    this.adapter.setSongs(recordedAudios);
                    this.adapter.notifyDataSetChanged();
                    break;
                } else {
                    ((TextView) this.rootView.findViewById(R.id.main_msg)).setText(R.string.no_recordings);
                    this.rootView.findViewById(R.id.main_msg).setVisibility(View.VISIBLE);
                    break;
                }
            case 3:
                ArrayList<Video> recordedVideos = this.songStore.getRecordedVideos();
                if (recordedVideos.size() > 0) {
                    this.rootView.findViewById(R.id.main_msg).setVisibility(View.GONE);
                    this.rootView.findViewById(R.id.open_ks).setVisibility(View.GONE);
                    this.adapter.setSongs(recordedVideos);
                    this.adapter.notifyDataSetChanged();
                    break;
                } else {
                    ((TextView) this.rootView.findViewById(R.id.main_msg)).setText(R.string.no_songs);
                    this.rootView.findViewById(R.id.main_msg).setVisibility(View.VISIBLE);
                    TextView textView = this.rootView.findViewById(R.id.open_ks);
                    textView.setVisibility(View.VISIBLE);
                    textView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ((MainActivity) KaraokeListFragment.this.requireActivity()).openKaraokeStudio();
                        }
                    });
                    break;
                }
        }
        // Each page shows the action bar and the shadow view; MainPagerFragment hides the same
        // shadow view in its own onCreateView, so whichever call runs last decides.
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        getActivity().findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
        // Up and home navigation are turned off on the action bar.
        if (((MainActivity) requireActivity()).getSupportActionBar() != null) {
            ((MainActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((MainActivity) requireActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        return this.rootView;
    }
}
