/*
 * Uses the ActivityManager fetched once in the constructor to kill the background processes of
 * every package except this app's own, and to report available memory in whole megabytes.
 */
package com.teltafen.tv_helper_server;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 内存清理
 */
public class ClearRAM {
	private Context context;
	private ActivityManager activityManager;

	public ClearRAM(Context context) {
		this.context = context;
		this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * 结束其他应用的后台进程
	 */
	public void killRunningTask() {
		for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
			for (String packageName : process.pkgList) {
				// A process can list several packages; each one is checked, so this app's own
				// package is never killed.
				if (!context.getPackageName().equals(packageName)) {
					activityManager.killBackgroundProcesses(packageName);
				}
			}
		}
	}

	/**
	 * 剩余内存（MB）
	 */
	public long showMemory() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Integer division truncates, so 300 MB plus 5 bytes gives 300.
		return memoryInfo.availMem / 1024 / 1024;
	}
}
