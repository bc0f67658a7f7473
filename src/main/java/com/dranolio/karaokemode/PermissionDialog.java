/*
 * Shows an explanation text with cancel and grant buttons and reports the choice to a
 * PermissionListener. setExplanation and setPermissionListener must be called before the view is
 * created, since onViewCreated reads the text and the buttons and onDismiss call the listener. The
 * granted flag keeps the dismissal that follows a grant from reporting false.
 */
package com.dranolio.karaokemode;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class PermissionDialog extends AppCompatDialogFragment {
    View contentView;
    String explanation;
    boolean granted;
    PermissionListener permissionListener;

    /**
     * Defaults give an empty body text and no grant.
     */
    public PermissionDialog() {
        this.explanation = "";
        this.granted = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_permission_explanation, container, false);
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    /**
     * Any dismissal not preceded by a grant, such as a back press, reports false, so a listener
     * must be set before the dialog can be dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!this.granted) {
            this.permissionListener.onPermissionResult(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.contentView = view;
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        Button grantButton = view.findViewById(R.id.btn_grant);
        ((TextView) view.findViewById(R.id.tv_body)).setText(this.explanation);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PermissionDialog.this.permissionListener.onPermissionResult(false);
                PermissionDialog.this.dismiss();
            }
        });
        // granted is set before dismiss so onDismiss skips its false report; with no listener set,
        // the button does nothing.
        grantButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PermissionDialog.this.permissionListener != null) {
                    PermissionDialog.this.granted = true;
                    PermissionDialog.this.permissionListener.onPermissionResult(true);
                    PermissionDialog.this.dismiss();
                }
            }
        });
    }

    public void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }
}
