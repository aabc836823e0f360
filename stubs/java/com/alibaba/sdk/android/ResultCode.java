// Stand-in for the Alibaba SDK's ResultCode: a failure code and its text, as handed to FailureCallback.onFailure.
package com.alibaba.sdk.android;

import com.alibaba.sdk.android.message.Message;

public class ResultCode {
	public int code;
	public String message;

	public static ResultCode create(int code, Object... args) {
		return create(Message.create(code, args));
	}

	public static ResultCode create(Message m) {
		ResultCode r = new ResultCode();
		r.code = m.code;
		r.message = m.message;
		return r;
	}
}
