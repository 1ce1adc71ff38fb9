/*
 * Builds a dialog from the clear_dialog layout that wraps its content, sits at the bottom of the
 * screen and leaves what is behind it undimmed.
 */
package com.teltafen.tv_helper_server;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

public class ClearDialog extends Dialog {

	public ClearDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.clear_dialog);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT; 
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT; 
		lp.gravity = Gravity.BOTTOM;
		lp.dimAmount =0f;
		getWindow().setAttributes(lp);
		// The system alert window type lets the dialog appear without an activity window as its
		// parent.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	}

}
