/*
 * Shows a progress bar with a percent label, an optional title and up to two buttons in a dialog
 * fragment, reporting confirm, cancel and dismiss through DialogListener. The setters only store
 * values, so they must be called before the dialog is created. onCreateDialog uses them to decide
 * which views are hidden and which buttons get click handlers, and onActivityCreated then applies
 * the texts and the maximum. While the dialog is shown, updateProgress drives the bar and the
 * label.
 */
package com.dranolio.karaokemode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

public class ProgressAlertDialog extends AppCompatDialogFragment{

	/**
	 * May stay null; every use of the callback checks for null first.
	 */
	DialogListener callback = null;
	View rootView;
	private boolean indeterminate = false;
	private int maxProgress = 0;
	private String titleText = "";
	private String okText = "";
	private String cancelText = "";
	TextView percentText = null;
	ProgressBar progressBar = null;

	public void setCallback(DialogListener callback) {
		this.callback = callback;
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		// onCreateDialog sets only the title and hides empty views, so the button labels appear
		// only through this step.
		if(titleText!=null && !titleText.isEmpty()){
			((TextView) rootView.findViewById(R.id.top_text)).setText(titleText);
		}
		if(okText!=null && !okText.isEmpty()){
			((Button) rootView.findViewById(R.id.alert_ok)).setText(okText);
		}
		if(cancelText!=null && !cancelText.isEmpty()){
			((Button) rootView.findViewById(R.id.alert_cancel)).setText(cancelText);
		}
		if(progressBar != null) {
			progressBar.setMax(maxProgress);
		}
		if(indeterminate && percentText!=null) {
			percentText.setVisibility(View.GONE);
		}
		else if(percentText!=null){
			percentText.setVisibility(View.VISIBLE);
		}
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	/**
	 * Needs onCreateDialog to have run first, since percentText and progressBar are looked up
	 * there. For example, 42 shows "42%" and sets the bar to 42 out of maxProgress.
	 */
	public void updateProgress(int progress) {
		String text = String.format(Locale.US, "%d%%", progress);
		percentText.setText(text);
    progressBar.setProgress(progress);
  }

  @Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		LayoutInflater inflater = requireActivity().getLayoutInflater();

		rootView = inflater.inflate (R.layout.fr_my_progress_dialog, null);
		percentText = rootView.findViewById(R.id.left_text);
		progressBar = rootView.findViewById(R.id.bar);
		progressBar.setIndeterminate(indeterminate);

		OnClickListener l = v ->{
			int id = v.getId();
			if(id==R.id.alert_ok) {
				if (callback != null) callback.onConfirm();
			}
			else if(id==R.id.alert_cancel){
				if(callback!=null) callback.onCancel();
			}
		};
		
		if(titleText!=null && !titleText.isEmpty()){
			((TextView) rootView.findViewById(R.id.top_text)).setText(titleText);
		}
		else{
			rootView.findViewById(R.id.top_text).setVisibility(View.GONE);
		}
		
		// An empty or null label hides the button and leaves it without a listener; both labels
		// start empty, so a dialog without setOkText or setCancelText has no buttons.
		if(okText!=null && !okText.isEmpty()){
			rootView.findViewById(R.id.alert_ok).setOnClickListener(l);
		}
		else{
			rootView.findViewById(R.id.alert_ok).setVisibility(View.GONE);
		}
		if(cancelText!=null && !cancelText.isEmpty()){
			rootView.findViewById(R.id.alert_cancel).setOnClickListener(l);
		}
		else{
			rootView.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setView(rootView);
		// A back press or outside tap can close the dialog; that reaches the callback through
		// onDismiss, never through onCancel.
		builder.setCancelable(true);
		return builder.create();
	 }
	 
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Fires on every dismissal, whether from a back press, an outside tap or a caller's
		// dismiss.
		if(callback!=null) callback.onDismiss();
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setOkText(String okText) {
		this.okText = okText;
	}
	
	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}
}
