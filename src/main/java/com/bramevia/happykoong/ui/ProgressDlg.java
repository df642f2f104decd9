/*
 * Factory for a bare progress dialog that is returned unshown, so the caller shows it and
 * dismisses it itself.
 */
package com.bramevia.happykoong.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class ProgressDlg {
	/** A dialog without a title that shows a spinning progress indicator. */
	public static Dialog progressDlgImage(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so back presses and outside taps leave it up until the caller dismisses
		// it.
		dialog.setCancelable(false);
		dialog.setContentView(new ProgressBar(context));
		return dialog;
	}
}
