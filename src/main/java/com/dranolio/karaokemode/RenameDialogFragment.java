/*
 * Shows an AlertDialog with a text field filled with the current name, and passes the typed text
 * to a RenameListener when the user accepts. The field is looked up and filled in the on-show
 * listener, because the dialog_rename view, set by resource id, exists only once the dialog is
 * shown. The starting name is saved across recreation under currentListName.
 */
package com.dranolio.karaokemode;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RenameDialogFragment extends DialogFragment {

    RenameListener renameListener;
    private AlertDialog dialog;
    private String listName = "";

    interface RenameListener {
        void onRename(String name);
    }

    public RenameDialogFragment() {
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, the name comes from saved state because a value given to setListName
        // does not survive into the new instance.
        if (savedInstanceState != null)
            listName = savedInstanceState.getString("currentListName");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.rename));

        builder.setView(R.layout.dialog_rename);

        // A one-element array lets the positive-button lambda see the field that the show listener
        // finds later.
        final EditText[] newTitle = new EditText[1];

        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
        });

        builder.setPositiveButton(R.string.accept, (dialog, id) -> {
            String result = newTitle[0].getText().toString();
            if (renameListener != null)
                renameListener.onRename(result);
        });

        dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            newTitle[0] = dialog.findViewById(R.id.new_name);
            if (newTitle[0] != null) {
                newTitle[0].setText(listName);
                // Puts the cursor after the last character of the prefilled name.
                newTitle[0].setSelection(listName.length());
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the starting name, not the text the user has typed so far.
        outState.putString("currentListName", listName);
    }

    public void setRenameListener(RenameListener listener) {
        this.renameListener = listener;
    }
}
