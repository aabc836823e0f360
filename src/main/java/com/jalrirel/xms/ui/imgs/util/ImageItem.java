/*
 * Mutable holder with plain getters and setters; the album fills only the path and the bitmap, so
 * url, width and height keep their defaults.
 */
package com.jalrirel.xms.ui.imgs.util;

import android.graphics.Bitmap;

/**
 * 一张选中或已上传的图片：本地路径、上传后的URL、宽高和用于显示的位图
 */
public class ImageItem {
	private String imagePath;
	private String url;
	private int width;
	private int height;
	/**
	 * Holds the decoded bitmap itself, so each item in Bimp's static list keeps its pixels in
	 * memory until it is removed.
	 */
	private Bitmap bitmap;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
