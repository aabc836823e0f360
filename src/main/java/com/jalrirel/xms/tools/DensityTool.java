/*
 * Converts dp sizes to pixels and reads the screen width in pixels, both from the display metrics.
 */
package com.jalrirel.xms.tools;

import android.app.Activity;
import android.content.Context;

/**
 * 屏幕尺寸工具类
 */
public class DensityTool {

	public static int dipTopx(Context c, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which
		// becomes 5.
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Activity a) {
		return a.getResources().getDisplayMetrics().widthPixels;
	}
}
