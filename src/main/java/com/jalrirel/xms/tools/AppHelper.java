/*
 * Checks whether a named process is in the foreground by scanning ActivityManager's running
 * processes.
 */
package com.jalrirel.xms.tools;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 应用状态工具类
 */
public class AppHelper {

	/**
	 * 说明：packageName 进程是否在前台
	 */
	public static boolean isAppRunningForeground(Context c, String packageName) {
		List<ActivityManager.RunningAppProcessInfo> list = ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// The list can be null; the first entry whose process name matches decides the answer, and
		// no match gives false.
		if (list != null)
			for (ActivityManager.RunningAppProcessInfo info : list)
				if (info.processName.equals(packageName))
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		return false;
	}
}
