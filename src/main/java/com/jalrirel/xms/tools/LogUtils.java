/*
 * Filters Android log calls against one minimum level held in a static field. The field starts
 * from SysConfig.LOG_TYPE and can be changed at run time; each wrapper logs only when its level is
 * at or above that minimum.
 */
package com.jalrirel.xms.tools;

import android.util.Log;

import com.jalrirel.xms.SysConfig;

/**
 * 日志工具类，只输出不低于设定级别的日志，NONE 全部关闭
 */
public class LogUtils {

	public enum LogType {
		VERBOSE, DEBUG, INFO, WARN, ERROR, NONE
	}

	private static LogType mLogType = SysConfig.LOG_TYPE;

	public static void setLogType(LogType t) {
		mLogType = t;
	}

	private static boolean on(LogType t) {
		// Compares enum ordinals, so the declaration order sets severity; NONE is last, so with it
		// every level is below the minimum and nothing is logged.
		return mLogType.ordinal() <= t.ordinal();
	}

	public static void v(String tag, String msg, String module) {
		if (on(LogType.VERBOSE))
			Log.v(tag, "[" + module + "] " + msg);
	}

	public static void d(String tag, String msg) {
		if (on(LogType.DEBUG))
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (on(LogType.INFO))
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (on(LogType.ERROR))
			Log.e(tag, msg);
	}
}
