/*
 * Shows a titled message with one accept button, filling each text that is still null from a
 * string resource. Pressing the button calls the listener's onAccept, and the standard AlertDialog
 * button handling then closes the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranolio.karaokemode.R;

public class InfoDialog extends DialogFragment
{

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Only null texts are replaced, so a value already in a field is kept and just the gaps
        // get defaults.
        if (title == null)
        {
            title = getString(R.string.ks_info_title);
        }
        if (message == null)
        {
            message = getString(R.string.ks_info_msg);
        }
        if (positiveText == null)
        {
            positiveText = getString(R.string.accept);
        }
        if (negativeText == null)
        {
            negativeText = getString(R.string.no);
        }
        if (getActivity() == null) dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Add the positive button
        builder.setPositiveButton(positiveText, (dialog, which) ->
        {
            // The listener is optional; without one the button only closes the dialog.
            if (listener != null)
            {
                listener.onAccept();
            }
        });
        return builder.create();
    }


    public interface Listener
    {
        void onAccept();
    }
}
