/*
 * Presents a searchable list of songs from SongListViewModel, sorted by title, plus a button that
 * opens the system document picker for one audio file. Typing in the search box clears the list
 * and hands the trimmed query to the view model, whose LiveData result refills the songs list that
 * the adapter reads. A row tap reports the song's uri through onAudioSelected, a row's play button
 * reports the whole SongInfo through onSongSelected, and a picked document is reported through
 * onAudioSelected. Without a listener, taps and picks are ignored. setSearchFilter uses the
 * adapter that onActivityCreated builds.
 */
package com.dranolio.karaokemode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SongPickerFragment extends androidx.fragment.app.DialogFragment {

    View rootView;
    RecyclerView recyclerView;
    TextView emptyView;
    /**
     * The adapter holds this same list object, and writers lock on it while clearing or refilling.
     */
    final ArrayList<SongInfo> songs = new ArrayList<>();

    SongAdapter songAdapter;
    private SongPickerListener songPickerListener;
    /**
     * Stays null until observeSongs runs; setSearchFilter checks for that.
     */
    private SongListViewModel viewModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_audio, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 300 is the request code that openDocumentPicker uses, so only the picker's result is
            // handled here.
            case 300:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<Uri> pickedUris = new ArrayList<>();

                    // Multiple selections arrive as ClipData and a single one through getData;
                    // only the first collected uri is reported.
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            pickedUris.add(uri);
                        }

                    } else if (data.getData() != null) {
                        pickedUris.add(data.getData());
                    }

                    if (null != songPickerListener)
                        songPickerListener.onAudioSelected(pickedUris.get(0));
                }

                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because getView returns the layout only after onCreateView has
        // inflated it.
        rootView = getView();
        emptyView = rootView.findViewById(R.id.no_audios);
        emptyView.setVisibility(View.GONE);

        //Open document button
        FloatingActionButton openSAFBtn = rootView.findViewById(R.id.fab_open_saf);
        openSAFBtn.setOnClickListener(view -> {
            // Without write-storage permission, the click only requests it with request code 105,
            // and the picker is not opened on that click.
            if (!hasStoragePermission())
                requestStoragePermission();
            else
                openDocumentPicker();
        });

        EditText searchQuery = rootView.findViewById(R.id.search_query);
        searchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke runs the filter with surrounding spaces trimmed, so "rock " and
                // "rock" are the same query.
                setSearchFilter(s.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        recyclerView = rootView.findViewById(R.id.list_audios);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts on the same songs list that the observer refills.
        songAdapter   = new SongAdapter(songs);
        recyclerView.setAdapter(songAdapter);
        DividerItemDecoration itemDecor = new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);

        observeSongs();
    }

    public boolean hasStoragePermission() {
        int permissionState = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any state other than PERMISSION_DENIED counts as granted.
        return permissionState != PackageManager.PERMISSION_DENIED;
    }

    public void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Asks for a single audio document that can be opened as a stream.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");

        // If starting the picker throws, for example when no app can handle the intent, a short
        // error toast is shown instead.
        try {
            startActivityForResult(intent, 300);
        } catch (Exception e) {
            e.printStackTrace();
            Runnable runnable = () -> Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            requireActivity().runOnUiThread(runnable);
        }

    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(requireActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 105);
    }

    public void setSearchFilter(String query) {
        Bundle args = new Bundle();
        args.putString("filter", query);
        // An unchanged query keeps its results, as setQuery loads nothing for it. Otherwise the
        // old results are dropped before the new query is set. If observeSongs has not run yet,
        // viewModel is null and only the clear happens.
        if (null != viewModel && query.equals(viewModel.query)) return;
        synchronized (songs) {
            songs.clear();
        }
        songAdapter.notifyDataSetChanged();
        if (null == viewModel) return;
        viewModel.setQuery(query);
    }

    public void setSongPickerListener(SongPickerListener songPickerListener) {
        this.songPickerListener = songPickerListener;
    }

    private void observeSongs() {
        Observer<ArrayList> songsObserver = result -> {
            // Each result replaces the whole list, which is then sorted by title ignoring case; an
            // empty result shows the no-audios message.
            synchronized (songs) {
                songs.clear();
                songs.addAll(result);
                SongTitleComparator comparator = new SongTitleComparator();
                Collections.sort(songs, comparator);
            }
            if (songs.size() == 0) {
                emptyView.setText(R.string.no_audios);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // This passes the fragment's songs list, the same object the adapter already holds.
            songAdapter.setSongs(songs);

            songAdapter.notifyDataSetChanged();
        };

        viewModel = new ViewModelProvider(this).get(SongListViewModel.class);
        // Observing with the view's lifecycle stops updates once the view is destroyed.
        viewModel.getSongs().observe(getViewLifecycleOwner(), songsObserver);
    }

    /**
     * onAudioSelected receives a uri from a row tap or from the document picker; onSongSelected
     * receives the full SongInfo from a row's play button.
     */
    public interface SongPickerListener {
        void onSearchQuery(String keyword);
        void onAudioSelected(Uri audioUri);
        void onSongSelected(SongInfo songInfo);
    }

    /**
     * Reads the songs list by position. Click handlers are attached once per holder when it is
     * created.
     */
    private class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
        ArrayList<SongInfo> songs;

        SongAdapter(ArrayList<SongInfo> songs)
        {
            this.songs = songs;
        }

        class SongViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView artistView;
            TextView albumView;
            ImageButton playButton;

            SongViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.row_title);
                artistView = itemView.findViewById(R.id.row_artist);
                albumView = itemView.findViewById(R.id.row_album);
                playButton = itemView.findViewById(R.id.play_audio);
            }
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
            SongViewHolder svh = new SongViewHolder(v);
            svh.itemView.setOnClickListener(row -> {
                if (null == songPickerListener) return;
                // The position is read when the click happens, so a recycled holder reports its
                // current row; NO_POSITION (-1) and indexes past the list are ignored.
                int position = svh.getAdapterPosition();
                if(position < 0 || position >= songs.size()) return;
                SongInfo songInfo = songs.get(position);
                songPickerListener.onAudioSelected(songInfo.uri);
            });

            svh.playButton.setOnClickListener(button -> {
                if (null == songPickerListener) return;
                int position = svh.getAdapterPosition();
                if(position < 0 || position >= songs.size()) return;
                SongInfo songInfo = songs.get(position);
                songPickerListener.onSongSelected(songInfo);
            });
            return svh;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(final SongViewHolder holder, final int position) {
            // If binding throws, the exception is printed and the remaining fields keep whatever
            // text they had.
            try {
                SongInfo songInfo = songs.get(position);
                holder.titleView.setText(songInfo.title);

                // An artist or album that is null or exactly "<unknown>" is shown blank.
                if (null != songInfo.artist && !songInfo.artist.equals("<unknown>"))
                    holder.artistView.setText(songInfo.artist);
                else
                    holder.artistView.setText("");

                if (null != songInfo.album && !songInfo.album.equals("<unknown>"))
                    holder.albumView.setText(songInfo.album);
                else
                    holder.albumView.setText("");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public long getItemId(int position) {
            return songs.get(position).id;
        }

        @Override
        public int getItemCount()
        {
            return songs.size();
        }

        void setSongs(ArrayList<SongInfo> songs) {
            this.songs = songs;
        }
    }

    /**
     * Orders songs by title ignoring case, so "abba" sorts before "Beatles". Both objects must be
     * SongInfo with non-null titles, or compare throws.
     */
    public class SongTitleComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            SongInfo song1 = (SongInfo) o1;
            SongInfo song2 = (SongInfo) o2;
            return song1.title.compareToIgnoreCase(song2.title);
        }
    }
}
