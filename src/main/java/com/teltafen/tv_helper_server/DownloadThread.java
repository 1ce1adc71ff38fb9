/*
 * Downloads one URL into the app's files directory on its own thread, exposing byte counts and a
 * finish flag that RemoteHelper.checkDownload polls. run() downloads, then logs the saved path
 * when a name comes back.
 */
package com.teltafen.tv_helper_server;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
	private static final String TAG = "DownloadThread";
	private int fileLength = 1;
	private int downLength;
	private File saveFile;
	public static String deletePath = "";
	private String appUrl;
	/**
	 * Set by setFinish to stop the copy loop, or by download() when the copy ends normally.
	 */
	private boolean finish = false;
	private Context context;
	public static final String DOWNLOAD_FINISH_ACTION = "com.teltafen.tv_helper_server.DOWNLOAD_SUCCESS";

	public DownloadThread(Context context, String appUrl) {
		this.appUrl = appUrl;
		this.context = context;
	}

	@Override
	public void run() {
		openFile(download());
	}

	private static void print(String msg) {
		Log.i(TAG, msg);
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public long getDownLength() {
		return downLength;
	}

	public long getFileLength() {
		return fileLength;
	}

	/**
	 * 下载方法
	 */
	private String download() {
		// The name is everything after the last slash, e.g. "a/b.apk" gives "b.apk"; with no slash
		// the whole URL is used.
		String fileName = appUrl.substring(appUrl.lastIndexOf("/") + 1);
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			URL url = new URL(appUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			int numRead;
			byte[] buf = new byte[256];
			conn.connect();
			fileLength = conn.getContentLength();
			double count = 0;
			if (conn.getResponseCode() < 400) {
				Log.i("t=", "正在下载,长度为＝" + fileLength);
				// Broadcast with downFlag true once the response code is below 400, before any
				// bytes are read.
				Intent intent = new Intent(DOWNLOAD_FINISH_ACTION);
				intent.putExtra("downFlag", true);
				context.sendBroadcast(intent);
				// The loop exits when read returns no bytes or finish is already set. count stays
				// 0, so it never ends the loop.
				while (count <= 100) {
					if (is != null && !finish) {
						numRead = is.read(buf);
						if (numRead > 0) {
							fos.write(buf, 0, numRead);
							downLength += numRead;
						} else {
							break;
						}
					} else {
						finish = true;
						break;
					}
				}
			} else {
				Log.i("t=", "连接超时");
			}
			conn.disconnect();
			fos.close();
			is.close();
			// If finish is already true, the copy was stopped from outside and null is returned.
			// Otherwise the thread marks itself finished and returns the name.
			if (finish) {
				fileName = null;
			} else {
				Log.e("t=", "下载完成");
				finish = true;
			}
			return fileName;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ignore) {
			}
			// An I/O error deletes the partial file and returns null, leaving finish false.
			context.deleteFile(fileName);
			return null;
		}
	}

	/**
	 * 记录下载文件路径
	 */
	private void openFile(String file) {
		if (file != null) {
			Log.i("t=", context.getFilesDir() + "/" + file);
		}
	}

}
