/*
 * Serializable version-info holder with a getter and setter per field and no parsing, so callers
 * set every value themselves.
 */
package com.jalrirel.xms.model;

import java.io.Serializable;

/**
 * 版本信息；调用方从 version_code、forced、version_name、download_url、info 逐项设置，
 * 无 jsonToObject。
 */
public class VersionItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * versionCode is an int that can be compared numerically, while versionName is a separate
	 * string.
	 */
	private int versionCode; // 版本号
	/**
	 * forced is a primitive boolean, so an item whose setter was never called reads as not forced.
	 */
	private boolean forced; // 是否强制更新
	private String versionName; // 版本名
	private String downloadUrl; // 下载地址
	private String info; // 更新说明

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
