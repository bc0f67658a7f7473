/*
 * Callbacks that CustomAlertDialog fires for its OK button, its cancel button and any dismissal.
 */
package app.dialog;

public interface AlertDialogListener
{
    void onConfirm();

    void onCancel();

    void onDismiss();
}
