/*
 * Shows a two-button confirmation dialog whose title and button labels can be set beforehand and
 * otherwise come from string resources. Only the positive button reaches the registered listener;
 * the negative button just closes the dialog.
 */
package com.dranolio.karaokemode;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class DeleteConfirmDialog extends DialogFragment {
    DeleteConfirmListener confirmListener;
    private String title;
    private String negativeLabel;
    private String positiveLabel;

    @Override
    public Dialog onCreateDialog(
            Bundle savedInstanceState) {

        // Defaults only fill fields that are still null, so the setters must be called before
        // onCreateDialog runs to affect the built dialog.
        if(null == title)
            title = getString(R.string.delete_confirmation);

        if(null == positiveLabel)
            positiveLabel = getString(R.string.yes);

        if(null == negativeLabel)
            negativeLabel = getString(R.string.no);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(title);
        // Add the buttons
        builder.setNegativeButton(negativeLabel, (dialog, id) -> {
            // User cancelled the dialog
        });
        builder.setPositiveButton(positiveLabel, (dialog, id) -> {
            // With no listener set, confirming only closes the dialog.
            if (null != confirmListener)
                confirmListener.onConfirm();
        });

        // Create the AlertDialog
        return builder.create();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNegativeLabel(String negativeLabel) {
        this.negativeLabel = negativeLabel;
    }

    public void setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
    }

    public void setConfirmListener(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public interface DeleteConfirmListener {
        void onConfirm();
    }
}
