/*
 * Builds a dialog listing the recorded voices that VideoStore returns when the dialog is created.
 * Tapping a row passes that voice's path to the listener and closes the dialog, while the row's
 * play icon plays the path through the hosting MainActivity and leaves the dialog open. When the
 * store has no recordings, a no-recordings message is shown instead.
 */
package com.dranolio.karaokemode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class VoiceSelectDialog extends DialogFragment {

    View rootView;
    RecyclerView recyclerView;
    /**
     * Placeholder list; when recordings exist, the adapter is switched to the store's list
     * instead.
     */
    final ArrayList<Video> voices = new ArrayList<>();

    VoiceAdapter voiceAdapter;
    private VoiceSelectListener voiceSelectListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        rootView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_select_voice, null);
        VideoStore videoStore = new VideoStore(getContext());

        recyclerView = rootView.findViewById(R.id.list_audios);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        voiceAdapter   = new VoiceAdapter(voices);
        recyclerView.setAdapter(voiceAdapter);
        DividerItemDecoration itemDecor = new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL);
        //Custom divider drawable below Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = requireActivity().getResources().getDrawable(R.drawable.divider);
            itemDecor.setDrawable(drawable);
        }
        recyclerView.addItemDecoration(itemDecor);

        //Populate list view with recorded voices
        ArrayList<Video> recordedVoices = videoStore.getRecordedAudios();
        // Voices are read once, when the dialog is created, so later recordings show up only when
        // the dialog is created again.
        if (recordedVoices.size() > 0) {
            voiceAdapter.setVoices(recordedVoices);
            voiceAdapter.notifyDataSetChanged();
            rootView.findViewById(R.id.no_recordings_msg).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.no_recordings_msg).setVisibility(View.VISIBLE);
        }

        //Build dialog
        builder.setView(rootView);
        return builder.create();
    }

    private class VoiceAdapter extends RecyclerView.Adapter<VoiceAdapter.VoiceViewHolder> {
        ArrayList<Video> voices;

        VoiceAdapter(ArrayList<Video> voices)
        {
            this.voices = voices;
        }

        class VoiceViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView playIcon;

            VoiceViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.row_title);
                playIcon = itemView.findViewById(R.id.play_voice);
            }
        }

        @Override
        public VoiceViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice, parent, false);
            return new VoiceViewHolder(v);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(final VoiceViewHolder holder, final int position) {
            Video voice = voices.get(position);
            // Listeners are set again on each bind so they capture the voice at this position, not
            // one from an earlier bind of a recycled holder.
            holder.itemView.setOnClickListener(v -> {
                if (null != voiceSelectListener)
                    voiceSelectListener.onVoiceSelected(voice.getPath());

                // The dialog is dismissed even when no listener is set.
                dismiss();
            });

            holder.playIcon.setOnClickListener(view -> {
                // The host activity must be MainActivity, or this cast throws.
                MainActivity mainActivity = (MainActivity) requireActivity();
                //Play audio
                mainActivity.playItem(mainActivity.createPlayerItem(voice.getPath()));
            });

            holder.titleView.setText(voice.getTitle());

        }

        @Override
        public long getItemId(int position) {
            // Uses the voice's rowId as the item id.
            return voices.get(position).rowId;
        }

        @Override
        public int getItemCount()
        {
            return this.voices.size();
        }

        void setVoices(ArrayList<Video> voices) {
            this.voices = voices;
        }

    }

    /**
     * The listener is read when a row is tapped, so it may be set any time before that; with null,
     * a tap only dismisses.
     */
    public void setVoiceSelectListener(VoiceSelectListener voiceSelectListener) {
        this.voiceSelectListener = voiceSelectListener;
    }

    public interface VoiceSelectListener {

       public void onVoiceSelected(String videoPath);
    }
}
