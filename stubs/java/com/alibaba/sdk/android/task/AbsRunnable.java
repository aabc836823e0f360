// Stand-in for the Alibaba SDK's task.AbsRunnable: a Runnable that logs instead of throwing.
package com.alibaba.sdk.android.task;

import com.alibaba.sdk.android.trace.AliSDKLogger;

public abstract class AbsRunnable implements Runnable {

	public abstract void runWithoutException();

	@Override
	public final void run() {
		try {
			runWithoutException();
		} catch (Throwable t) {
			AliSDKLogger.e("AbsRunnable", "task failed: " + t, t);
		}
	}
}
