/*
 * Starts one DownloadThread per requested URL and records it in a static list that
 * RemoteHelper.checkDownload reads for progress. Each new start is announced by a broadcast.
 */
package com.teltafen.tv_helper_server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DownLoadService extends Service {
	static final String DOWNLOAD_START_ACTION = "com.teltafen.tv_helper_server.DOWNLOAD_START";
	/**
	 * Entries are only ever added, so the list also keeps threads that have finished.
	 */
	public static List<ThreadInfo> threadList = new ArrayList<ThreadInfo>();
	private String appUrl = "";

	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent throws inside the try and is only logged.
		try {
			appUrl = intent.getStringExtra("appUrl");
			backgroundTask();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("t=", "下载路径＝" + appUrl);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 下载方法
	 */
	private void backgroundTask() {
		Log.i("t=", "下载服务已启动" + "=" + appUrl);
		// A URL that already has a live thread is skipped, so repeat requests don't start parallel
		// downloads. A dead thread for the same URL does not block a new one.
		boolean repeated = false;
		for (ThreadInfo threadTemp : threadList) {
			if (threadTemp.getUrl().equals(appUrl) && threadTemp.getChildThread().isAlive()) {
				repeated = true;
				break;
			}
		}
		if (!repeated) {
			DownloadThread downThread = new DownloadThread(
					getApplicationContext(), appUrl);
			ThreadInfo threadInfo = new ThreadInfo();
			threadInfo.setChildThread(downThread);
			threadInfo.setUrl(appUrl);
			threadList.add(threadInfo);
			downThread.start();
			sendBroadcast(new Intent(DOWNLOAD_START_ACTION));
		}

	}
}
