// Stand-in for the Alibaba SDK's callback.FailureCallback.
package com.alibaba.sdk.android.callback;

public interface FailureCallback {
	void onFailure(int code, String msg);
}
