/*
 * Holds one installed app's name, package and type for JSON output; there are only setters,
 * because Gson reads the fields directly.
 */
package com.teltafen.tv_helper_server;

/**
 * 应用信息，Gson 以字段名作为 JSON 的键
 */
public class AppInfo {
	private String appName;
	private String packageName;
	private int appType;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}
}
