/*
 * Asks for a title before a recording is saved. The field starts with the video's title. OK writes
 * the typed text into the Video with setTitle and passes the video to a SaveListener; Cancel does
 * nothing. setVideo must be called before the first show, because onCreateDialog reads
 * pendingVideo's title. After recreation, the video is rebuilt from its toString text and the
 * typed title is restored.
 */
package com.dranolio.karaokemode;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SaveDialogFragment extends DialogFragment {

    SaveListener saveListener;
    private String title = "";
    private Video pendingVideo;
    private EditText nameInput;
    private AlertDialog dialog;

    interface SaveListener {
        void onSave(Video video);
    }

    public SaveDialogFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The video is stored as its toString text, which onCreateDialog passes to the
        // Video(Context, String) constructor to rebuild it.
        outState.putString("video", pendingVideo.toString());

        outState.putString("finalTitle", nameInput.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null){
            String savedVideo = savedInstanceState.getString("video");
            this.pendingVideo = new Video(getContext(), savedVideo);
            this.title = savedInstanceState.getString("finalTitle");;
        }

        // An empty title falls back to the video's own title, so a field that was cleared before
        // recreation is filled again.
        if (title.equals(""))
            title = pendingVideo.getTitle();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.save_recording));

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // The view is inflated here instead of by resource id, so nameInput can be found before
        // the dialog is shown.
        View view = inflater.inflate(R.layout.dialog_save, null);
        builder.setView(view);

        nameInput = view.findViewById(R.id.name);

        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
        });

        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            EditText newName = this.dialog.findViewById(R.id.name);
            // The typed title is applied only when the dialog's field is found; otherwise the
            // video keeps its current title and is still passed to the listener.
            if (newName != null) {
                String typedTitle = nameInput.getText().toString();
                pendingVideo.setTitle(typedTitle);
            }
            if (saveListener != null)
                saveListener.onSave(pendingVideo);
        });

        dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            nameInput.setText(title);
            nameInput.setSelection(title.length());
        });
        return dialog;
    }

    public void setVideo(Video video) {
        this.pendingVideo = video;
    }

    public void setSaveListener(SaveListener listener) {
        this.saveListener = listener;
    }
}
