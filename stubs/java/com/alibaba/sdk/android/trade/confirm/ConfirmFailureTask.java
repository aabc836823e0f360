// Stand-in for the Alibaba trade SDK's confirm.ConfirmFailureTask: reports a failed confirm-page fetch (code 801).
package com.alibaba.sdk.android.trade.confirm;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.util.CommonUtils;

final class ConfirmFailureTask implements Runnable {
	final ConfirmUrlTask task;
	final H5ConfirmPageUrlResp resp;

	ConfirmFailureTask(ConfirmUrlTask task, H5ConfirmPageUrlResp resp) {
		this.task = task;
		this.resp = resp;
	}

	@Override
	public void run() {
		CommonUtils.onFailure(task.callback, ResultCode.create(801, resp.errorCode, resp.errorMsg));
	}
}
