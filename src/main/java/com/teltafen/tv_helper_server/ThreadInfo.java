/*
 * Pairs a download URL with the DownloadThread fetching it, so a list of these can be searched by
 * URL.
 */
package com.teltafen.tv_helper_server;

/**
 * 下载线程信息
 */
public class ThreadInfo {
	private String url;
	private DownloadThread childThread;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public DownloadThread getChildThread() {
		return childThread;
	}

	public void setChildThread(DownloadThread childThread) {
		this.childThread = childThread;
	}
}
