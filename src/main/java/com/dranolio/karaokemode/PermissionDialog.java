package com.dranolio.karaokemode;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Explains a permission and reports the user's choice to permissionListener. Closing without
 * granting reports false.
 */
public class PermissionDialog extends AppCompatDialogFragment {
    View contentView;
    String explanation;
    boolean granted;
    PermissionListener permissionListener;

    /**
     * The explanation stays empty until setExplanation is called.
     */
    public PermissionDialog() {
        this.explanation = "";
        this.granted = false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.diag_permission_explanation, viewGroup, false);
    }

    /**
     * The text is copied into the view only during setup, so it must be set before the dialog is
     * shown.
     */
    public void setExplanation(String str) {
        this.explanation = str;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (!this.granted) {
            this.permissionListener.onPermissionResult(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.contentView = view;
        Button button = (Button) view.findViewById(R.id.btn_cancel);
        Button button2 = (Button) view.findViewById(R.id.btn_grant);
        ((TextView) view.findViewById(R.id.tv_body)).setText(this.explanation);
        // The cancel button also calls the listener without a null check.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PermissionDialog.this.permissionListener.onPermissionResult(false);
                PermissionDialog.this.dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PermissionDialog.this.permissionListener != null) {
                    // granted is set before dismissing so that onDismiss does not report a denial
                    // after a grant.
                    PermissionDialog.this.granted = true;
                    PermissionDialog.this.permissionListener.onPermissionResult(true);
                    PermissionDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Must be called before the dialog is shown.
     */
    public void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }
}
