/*
 * Keeps the list of picked images that several screens share: the album adds to it and the gallery
 * reads and removes from it. Also decodes a file with the sample size doubled until the image fits
 * the configured maximum.
 */
package com.jalrirel.xms.ui.imgs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrirel.xms.SysConfig;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 发帖时当前选中的图片（相册、拍照和预览共用）
 */
public class Bimp {
	/**
	 * Static and mutable, so its entries outlive any single activity until they are removed.
	 */
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();

	/**
	 * 按2的幂缩小采样，直到图片不超过 MAX_IMAGE_WIDTH x MAX_IMAGE_HEIGHT
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Stops at the first power of two that fits both limits: 4000x3000 with limits of
		// 1280x1280 goes 1, 2, 4 and decodes at 1000x750.
		while (options.outWidth / sample > SysConfig.MAX_IMAGE_WIDTH
				|| options.outHeight / sample > SysConfig.MAX_IMAGE_HEIGHT) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("无法读取图片: " + path);
		}
		return bitmap;
	}
}
