/*
 * Shows a modal box whose only content is a ProgressBar, styled with R.style.ProgressBox. Each
 * static show overload forwards toward the six-argument one. That method builds the dialog,
 * applies the cancelable flag, adds the bar as content and displays it before returning, so
 * callers only hide or dismiss the returned box.
 */
package com.dradaza.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class ProgressBox extends Dialog {
	
	public ProgressBox(Context context) {
		super(context, R.style.ProgressBox);
	}
	
	public static ProgressBox show(Context context) {
		// The one-argument form is not cancelable, so Back cannot close it and the caller must
		// dismiss it.
		return show(context, "" , "", false);
	}

	public static ProgressBox show(Context context, boolean cancelable) {
     return show(context, "", "", true, cancelable);
	}

	public static ProgressBox show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static ProgressBox show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static ProgressBox show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static ProgressBox show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressBox dialog = new ProgressBox(context);
		dialog.setCancelable(cancelable);
		dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}
}
