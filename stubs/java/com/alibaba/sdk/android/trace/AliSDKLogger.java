// Stand-in for the Alibaba SDK's trace.AliSDKLogger: error logs to android.util.Log.
package com.alibaba.sdk.android.trace;

import android.util.Log;

public class AliSDKLogger {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
