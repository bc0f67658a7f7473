package com.dranolio.karaokemode;

/**
 * Each method is the reaction to one dialog outcome.
 */
public interface DialogListener {

    public void onConfirm(); // perform this action on confirm
    public void onCancel(); // perform this action on cancel
    public void onDismiss(); // perform this action when the dialog is dismissed
}
