/*
 * Starts ServerService for every broadcast this receiver gets, without checking the intent's
 * action.
 */
package com.teltafen.tv_helper_server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LauncherReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("test", "收到");
		context.startService(new Intent(context, ServerService.class));
	}
}
