/*
 * Dialog that shows a stored URL in an editable field with a copy icon. setUrl must be called
 * before onCreateDialog runs, because the field is filled from url only once. The copy icon copies
 * the stored url, not text the user edited, and shows a toast. onActivityCreated gives the field
 * focus once the dialog view exists.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.dranolio.karaokemode.MainActivity;
import com.dranolio.karaokemode.R;

public class YoutubeLinkDialog extends AppCompatDialogFragment {
    private String url="";
    private View dialogView=null;

    public YoutubeLinkDialog() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // dialogView is set only in onCreateDialog, so focus is requested only after the dialog
        // has built its view.
        if (dialogView != null) {
            dialogView.findViewById(R.id.yt_manual_url).requestFocus();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = ((MainActivity)requireActivity()).getLayoutInflater();

        // Inflated with no parent, because the AlertDialog builder places the view through
        // setView.
        dialogView = inflater.inflate(R.layout.diag_youtube_link, null);

        EditText et = dialogView.findViewById(R.id.yt_manual_url);
        et.setText(url);
        ImageView copyIcon = dialogView.findViewById(R.id.copy_to_clipboard);
        copyIcon.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager)
                    requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("youtube_url", url);
            // getSystemService can return null. In that case nothing is copied and no toast is
            // shown.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(),
                        getString(R.string.yt_link_copied),
                        Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(dialogView)
                .setTitle(getString(R.string.yt_link_title));

        return builder.create();
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
