/*
 * Stand-in for the analytics service's SDK (com.umeng.analytics), which no registry serves.
 * It keeps the two calls MainActivity makes and only logs them; nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		// This only writes a log line, while the real SDK records the session for its usage
		// statistics.
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}
}
