/*
 * Builds a generic alert from a custom layout whose title, body, OK and cancel views each appear
 * only when the matching text was set through the setters before the dialog is created.
 * onCreateDialog hides the views whose text is empty and wires the visible buttons to one shared
 * click handler that reports to the listener. onActivityCreated then copies the title, body and
 * button texts into the views. Button clicks don't close the dialog themselves, while every
 * dismissal reaches the listener's onDismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.dranolio.karaokemode.R;

public class CustomAlertDialog extends AppCompatDialogFragment
{
    AlertDialogListener listener = null;
    View dialogView;
    /**
     * An empty string means "not set": each empty text hides its view rather than showing a blank
     * one.
     */
    private String okText = "", cancelText = "";
    private String titleText = "";
    private String bodyText = "";

    public void setListener(AlertDialogListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (!titleText.isEmpty())
        {
            TextView title = dialogView.findViewById(R.id.alert_title);
            title.setText(titleText);
        }

        if (!bodyText.isEmpty())
        {
            TextView body = dialogView.findViewById(R.id.alert_body);
            body.setText(bodyText);
        }

        // Button labels are only set here; onCreateDialog wires the clicks but never sets the
        // button texts.
        if (!okText.isEmpty())
        {
            Button ok = dialogView.findViewById(R.id.alert_ok);
            ok.setText(okText);
        }

        if (!cancelText.isEmpty())
        {
            Button cancel = dialogView.findViewById(R.id.alert_cancel);
            cancel.setText(cancelText);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (getActivity() == null) dismiss();
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fr_my_alert_dialog, null);

        // Shared by both buttons; it tells them apart by view id and doesn't dismiss, so closing
        // is left to the listener.
        View.OnClickListener l = v -> {

            int id = v.getId();
            if (id == R.id.alert_ok)
            {
                if (listener != null) listener.onConfirm();
            }
            else if (id == R.id.alert_cancel)
            {
                if (listener != null) listener.onCancel();
            }
        };

        if (!titleText.isEmpty())
        {
            TextView title = dialogView.findViewById(R.id.alert_title);
            title.setText(titleText);
        }
        else
        {
            dialogView.findViewById(R.id.alert_title).setVisibility(View.GONE);
        }

        if (!bodyText.isEmpty())
        {
            TextView body = dialogView.findViewById(R.id.alert_body);
            body.setText(bodyText);
        }
        else
        {
            dialogView.findViewById(R.id.alert_body).setVisibility(View.GONE);
        }

        if (!okText.isEmpty())
        {
            Button ok = dialogView.findViewById(R.id.alert_ok);
            ok.setOnClickListener(l);
        }
        else
        {
            dialogView.findViewById(R.id.alert_ok).setVisibility(View.GONE);
        }

        if (!cancelText.isEmpty())
        {
            Button cancel = dialogView.findViewById(R.id.alert_cancel);
            cancel.setOnClickListener(l);
        }
        else
        {
            dialogView.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        }


        AlertDialog.Builder
                builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);
        builder.setCancelable(true);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs after the base class handles the dismissal, whichever way the dialog went away.
        if (listener != null) listener.onDismiss();
    }

    public void setOkText(String okText)
    {
        this.okText = okText;
    }

    public void setCancelText(String cancelText)
    {
        this.cancelText = cancelText;
    }

    public void setTitle(String title)
    {
        this.titleText = title;
    }

    public void setBody(String body)
    {
        this.bodyText = body;
    }
}
