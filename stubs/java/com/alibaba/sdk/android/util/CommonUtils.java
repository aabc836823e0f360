// Stand-in for the Alibaba SDK's util.CommonUtils: failure reporting, and the "wait for init" that here just
// posts the task to the UI thread (the stand-in SDK needs no init).
package com.alibaba.sdk.android.util;

import android.app.Activity;
import android.content.Context;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;

public class CommonUtils {

	/** cb可为null */
	public static void onFailure(FailureCallback cb, ResultCode rc) {
		if (cb != null) {
			cb.onFailure(rc.code, rc.message);
		}
	}

	public static void startInitWaitTask(Activity activity, FailureCallback cb, Runnable task, String apiName) {
		TradeSdkContext.uiTaskRunner.postUITask(task);
	}

	/** 当前进程的Application */
	public static Context getApplication() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
