/*
 * Reads local images into bitmaps held within given bounds, and writes bitmaps out as JPEG files.
 * Loading first samples by powers of two while the image still covers the bounds, then scales the
 * remaining excess exactly.
 */
package com.jalrirel.xms.ui.imgs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * 读取本地图片，等比缩小到不超过 maxWidth x maxHeight
	 */
	public static Bitmap getBitmapFromUrl(String localPath, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localPath, options);
		int sample = 1;
		// Halves only while both halved sides still reach the bounds, so the decoded image is
		// never smaller than needed; the exact fit comes from the scaling below.
		while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(localPath, options);
		if (bitmap == null) {
			return null;
		}
		// 3000x2000 with bounds of 1000x1000 is sampled by 2 to 1500x1000, then scale min(0.667,
		// 1.0) gives 1000x667.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale < 1) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}

	/**
	 * 以JPEG保存图片到 path（会创建上级目录）
	 */
	public static void saveScalePhoto(Bitmap bm, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			// A write failure is only printed; the method returns normally with no sign of it.
			e.printStackTrace();
		}
	}
}
