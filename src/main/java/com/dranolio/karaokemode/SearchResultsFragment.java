/*
 * Shows search results as a RecyclerView of video rows. Each row has a title or its highlight
 * text, a Glide thumbnail and an options popup. The host must implement ResultClickListener and be
 * a MainActivity, because row taps and the add-video prompt are sent to it. setResults swaps the
 * adapter's list: null clears it, a non-empty list shows it, and an empty list keeps the old rows
 * but shows the add-video panel. The options button stores the tapped video in selectedVideo,
 * which ResultMenuListener uses to add a favourite or show its YouTube link.
 */
package com.dranolio.karaokemode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.YoutubeLinkDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Random;

public class SearchResultsFragment extends Fragment {

    ResultsAdapter adapter;
    RecyclerView recyclerView;
    SharedPreferences prefs;
    private View rootView;
    /**
     * Set each time a row's options button is tapped, and read by ResultMenuListener, so it refers
     * to the row whose popup was opened last.
     */
    private Video selectedVideo;
    private ResultMenuListener menuListener;
    ResultClickListener resultClickListener;
    /**
     * Starts empty and goes to the adapter in onCreateView; setResults replaces the adapter's
     * reference without touching this list.
     */
    private ArrayList<Video> videos = new ArrayList<>();

    public interface ResultClickListener{
        void onVideoSelected(Video video);
    }

    public SearchResultsFragment() { }

    private void hideAddVideoInfo(){
        RelativeLayout infoLayout = rootView.findViewById(R.id.lay_add_vid_info);
        infoLayout.setVisibility(View.GONE);
    }

    private void showAddVideoInfo(){
        RelativeLayout infoLayout = rootView.findViewById(R.id.lay_add_vid_info);
        infoLayout.setVisibility(View.VISIBLE);

        ImageView addVideoImg = rootView.findViewById(R.id.img_add_karaoke);
        if (getContext() != null){
            int color = ContextCompat.getColor(getContext(), R.color.red);
            addVideoImg.setColorFilter(color);
        }

        addVideoImg.setOnClickListener(view -> {
            if (getActivity() != null) {
                // show_add_video_warning defaults to true, so the warning is shown until that key
                // is stored as false in recPrefs; after that, the tap goes straight to adding
                // videos.
                if (prefs.getBoolean("show_add_video_warning", true))
                    ((MainActivity) getActivity()).showAddVideoWarning();
                else
                    ((MainActivity) getActivity()).onAddVideosClick();
            }
        });
    }

    /**
     * Picks a random entry from the placeholders color array on every call, so a row may get a
     * different placeholder color each time it is bound; the array must not be empty, since
     * nextInt(0) throws.
     */
    private int randomPlaceholderColor(){
        int[] placeholders = requireContext().getResources().getIntArray(R.array.placeholders);
        Random rnd = new Random();
        return placeholders[rnd.nextInt(placeholders.length)];
    }

    public void showYoutubeLinkDialog(String url){
        YoutubeLinkDialog youtubeLinkDialog = new YoutubeLinkDialog();
        youtubeLinkDialog.setUrl(url);
        youtubeLinkDialog.show(requireActivity().getSupportFragmentManager(), "youtubeLinkDialog");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting here means a host that does not implement ResultClickListener fails as soon
            // as the fragment attaches, not at the first tap.
            resultClickListener = (ResultClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SingKsListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same recPrefs file that Recorder writes its last recording path to.
        prefs = requireActivity().getSharedPreferences("recPrefs", Context.MODE_PRIVATE);

        rootView = inflater.inflate(R.layout.fragment_search_results, container, false);

        // The activity's add-videos button and the empty-results panel start hidden; setResults
        // shows the panel again only for an empty list.
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideAddVideosButton();
        hideAddVideoInfo();

        recyclerView = rootView.findViewById(R.id.videos_list_search);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ResultsAdapter(videos);
        recyclerView.setAdapter(adapter);

        new VideoStore(getContext());

        menuListener = new ResultMenuListener();

        // Hides the action bar in favor of the search toolbar and shadow; invalidateOptionsMenu
        // makes the activity rebuild its options menu for this screen.
        getActivity().findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
            getActivity().findViewById(R.id.searchToolbar).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
        }

        // The message view is hidden and the list shown every time the view is created, whether or
        // not results exist yet.
        rootView.findViewById(R.id.main_msg_search).setVisibility(View.GONE);
        rootView.findViewById(R.id.videos_list_search).setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Must be called after onCreateView, since it uses the adapter and rootView created there. For
     * example, passing an empty list after three results leaves those three rows on screen and
     * shows the add-video panel.
     */
    public void setResults(ArrayList<Video> list) {
        if (list == null){
            hideAddVideoInfo();
            // A new empty list is installed instead of clearing the current one, which may belong
            // to the caller.
            adapter.setItems(new ArrayList<>());
            adapter.notifyDataSetChanged();
        } else if (list.size() > 0) {
            hideAddVideoInfo();
            // The adapter keeps the caller's list by reference, and notifyDataSetChanged rebinds
            // every row because no per-item changes are computed.
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        } else
            showAddVideoInfo();
    }

    private class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder> {

        ArrayList<Video> items;

        ResultsAdapter(ArrayList<Video> items){
            this.items = items;
        }

        class ResultViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView thumbnail;
            ImageView optionsButton;

            ResultViewHolder(View view){
                super(view);
                this.title = view.findViewById(R.id.vid_title);
                this.thumbnail = view.findViewById(R.id.record);
                this.optionsButton = view.findViewById(R.id.options);
            }
        }

        private Video getItem(int position) {
            return items.get(position);
        }

        @Override
        public ResultsAdapter.ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
            return new ResultsAdapter.ResultViewHolder(layout);
        }


        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(ResultsAdapter.ResultViewHolder holder, int position) {
            final Video video = getItem(position);

            if (video.highlight != null)
                holder.title.setText(video.highlight);
            else
                holder.title.setText(video.getTitle());

            holder.itemView.setOnClickListener(view -> {
                if (resultClickListener != null)
                    resultClickListener.onVideoSelected(video);
            });

            // The thumbnail shows a random solid color while it loads; loading into the holder's
            // ImageView also makes Glide drop any earlier request on that recycled view.
            RequestBuilder<Drawable> request =
                    Glide.with(requireContext())
                            .load(video.getThumbnailUrl())
                            .apply(new RequestOptions().placeholder(new ColorDrawable(randomPlaceholderColor())));
            request.transition(DrawableTransitionOptions.withCrossFade());
            request.into(holder.thumbnail);

            holder.optionsButton.setOnClickListener((View view) -> {
                // Stored before the popup opens, because the shared menuListener has no other way
                // to know which row the menu came from.
                selectedVideo = video;
                PopupMenu popup = new PopupMenu(requireContext(), view);
                popup.setOnMenuItemClickListener(menuListener);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_options, popup.getMenu());

                // Hides play, share, rename, sing and delete, leaving the other popup_options
                // items, such as favorites and link, available for search results.
                popup.getMenu().findItem(R.id.popup_play).setVisible(false);
                popup.getMenu().findItem(R.id.popup_share).setVisible(false);
                popup.getMenu().findItem(R.id.popup_rename).setVisible(false);
                popup.getMenu().findItem(R.id.popup_sing).setVisible(false);
                popup.getMenu().findItem(R.id.popup_delete).setVisible(false);
                // For a video that is already a favorite, the item stays visible but disabled.
                if (video.isFavorite())
                    popup.getMenu().findItem(R.id.popup_add_to_favorites).setEnabled(false);

                // PopupMenu hides icons by default, so MenuPopupHelper with setForceShowIcon is
                // used to show them; the cast relies on popup.getMenu returning a MenuBuilder.
                MenuPopupHelper menuHelper = new MenuPopupHelper(requireContext(), (MenuBuilder) popup.getMenu(), view);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void setItems(ArrayList<Video> items){
            this.items = items;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    private class ResultMenuListener implements PopupMenu.OnMenuItemClickListener{

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for the two handled items so the click is consumed; any other id
            // returns false and is passed on.
            int itemId = menuItem.getItemId();
            if (itemId == R.id.popup_add_to_favorites) {
                // Favorite status is checked again even though the item is disabled for favorites,
                // so a repeated add only shows the already_favourite toast.
                if (!selectedVideo.isFavorite()) {
                    VideoStore.addToFavorites(getContext(), selectedVideo);
                    Toast.makeText(getContext(), getString(R.string.added_to_fav), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.already_favourite), Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (itemId == R.id.popup_link) {
                showYoutubeLinkDialog(selectedVideo.getWatchUrl());
                return true;
            } else {
                return false;
            }
        }
    }

}
