/*
 * Builds a small overlay dialog in the bottom-left corner that shows text in a TextView. It
 * ignores touch and focus, does not dim what lies beneath, and uses a phone-type window so it can
 * appear outside an activity.
 */
package com.teltafen.tv_helper_server;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

/**
 * 透明的弹框
 * 
 */

public class TransprentDialog extends Dialog {

	private TextView tv_show;

	public TextView getTv_show() {
		return tv_show;
	}

	public void setTv_show(TextView tvShow) {
		tv_show = tvShow;
	}

	public TransprentDialog(Context context) {
		super(context);
		setContentView(R.layout.transparent_dialog);

		LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		// Zero dim keeps the screen behind the dialog at full brightness.
		lp.dimAmount = 0;
		lp.flags = LayoutParams.FLAG_NOT_TOUCHABLE // 用户touch不到
				| LayoutParams.FLAG_NOT_FOCUSABLE // 不能获得焦点
				| LayoutParams.FLAG_NOT_TOUCH_MODAL; // modal表示模式，就是不能遮罩下面的touch，这里设置就如同不设置一样
		getWindow().setAttributes(lp);
		// 将dialog的type设为 TYPE_PHONE,需要加一条权限：android.permission.SYSTEM_ALERT_WINDOW
		getWindow().setType(LayoutParams.TYPE_PHONE);
		// Must be looked up after setContentView, because before that the view does not exist yet.
		tv_show = (TextView) findViewById(R.id.tv_show);

	}
}
