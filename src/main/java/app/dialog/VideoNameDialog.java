/*
 * Collects a name and an output format for a file to be created and hands both to the listener.
 * The name field starts with a random "Audio-" name, and every edit copies the text into
 * videoName; the spinner maps its position to a MIME type, starting at position 1. Create refuses
 * an empty name with an inline error and otherwise passes name and MIME to onCreateVideo, while
 * cancel calls onCancel. Neither button dismisses the dialog itself, so closing is left to the
 * listener.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.dranolio.karaokemode.MainActivity;
import com.dranolio.karaokemode.R;

import java.util.Random;

public class VideoNameDialog extends AppCompatDialogFragment
{
    private String videoName;
    private VideoCreateListener listener = null;
    private View dialogView = null;
    /**
     * Null until the spinner reports a selection through its listener.
     */
    private String qualityMime;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) dismiss();

        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.diag_video_name, null);
        EditText editText = dialogView.findViewById(R.id.video_name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copied on every change, so videoName follows the field, including an empty
                // string when it is cleared.
                videoName = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Spinner spQuality = dialogView.findViewById(R.id.quality_spinner);
        spQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                qualityMime = qualityToMime(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // Position 1 maps to audio/m4a; the listener stores it once the spinner delivers the
        // selection.
        spQuality.setSelection(1);

        // Random suffix from 0 to 999,999, for example Audio-48213; the setText below fires the
        // watcher, which stores the same value again.
        videoName = "Audio-" + (new Random()).nextInt(1000000);
        ((EditText) dialogView.findViewById(R.id.video_name)).setText(videoName);

        View.OnClickListener buttonsListener = v -> {

            int id = v.getId();
            if (id == R.id.create_video)
            {
                // showError hides the message only when given an empty string, which this handler
                // never passes, so an earlier error stays visible after a later valid create.
                if (videoName.isEmpty())
                {
                    showError(getString(R.string.empty_name));
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onCreateVideo(videoName, qualityMime);
                    }
                }
            }
            else if (id == R.id.cancel_creation)
            {
                if (listener != null)
                {
                    listener.onCancel();
                }
            }
        };

        dialogView.findViewById(R.id.cancel_creation).setOnClickListener(buttonsListener);
        dialogView.findViewById(R.id.create_video).setOnClickListener(buttonsListener);

        AlertDialog.Builder
                builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Focus goes to the name container once the activity exists, and only if onCreateDialog
        // has already inflated the view.
        if (dialogView != null) dialogView.findViewById(R.id.video_name_cont).requestFocus();
    }

    public void setListener(VideoCreateListener listener)
    {
        this.listener = listener;
    }

    public interface VideoCreateListener
    {
        void onCreateVideo(String videoName, String outputMime);

        void onCancel();
    }

    private void showError(String error)
    {
        if (error.isEmpty())
        {
            (dialogView.findViewById(R.id.error_msg_cont)).setVisibility(View.GONE);
        }
        else
        {
            ((TextView) dialogView.findViewById(R.id.error_msg)).setText(error);
            (dialogView.findViewById(R.id.error_msg_cont)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position 0 gives audio/mpeg; 1, 2 and any other position give audio/m4a.
     */
    private String qualityToMime(int position)
    {
        switch (position)
        {
            case 0:
                return "audio/mpeg";
            case 1:
            case 2:
            default:
                return "audio/m4a";
        }
    }
}
