/*
 * Shows a warning before a video is added, using a custom layout with cancel, accept and help
 * links. Accept closes the dialog first and then calls the listener's onConfirm, so the listener
 * must be set with setListener for the confirmation to reach anyone. The "don't show again" box
 * stores the inverse of its checked state under show_add_video_warning in the private recPrefs
 * preferences.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranolio.karaokemode.R;

public class AddVideoWarningDialog extends DialogFragment {

    private Listener listener;
    private SharedPreferences prefs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = requireContext().getSharedPreferences(
                "recPrefs", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View v = requireActivity().getLayoutInflater()
                .inflate(R.layout.dialog_add_video_warning, null);

        TextView cancel = v.findViewById(R.id.cancel);
        TextView accept = v.findViewById(R.id.accept);
        TextView watch = v.findViewById(R.id.txt_watch_help);
        cancel.setOnClickListener(view -> dismiss());
        accept.setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        watch.setOnClickListener(view -> openYoutube());

        CheckBox checkBox = v.findViewById(R.id.dont_show_again);
        // Each toggle writes right away with apply(), so unchecking again restores true; nothing
        // is written if the box is never touched.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show_add_video_warning", !isChecked);
            editor.apply();
        });

        builder.setView(v);
        return builder.create();
    }

    public interface Listener {
        void onConfirm();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    private void openYoutube() {
        String id = "oudoE-Eln5I";
        // Tries the YouTube app's own URI scheme first; if no activity handles it,
        // ActivityNotFoundException falls through to the same video's web page.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
    }
}
