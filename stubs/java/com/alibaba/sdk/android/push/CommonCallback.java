// Stand-in for the Alibaba Cloud Push SDK's CommonCallback (answer of register/bindAccount/unbindAccount).
package com.alibaba.sdk.android.push;

public interface CommonCallback {
	void onSuccess(String response);

	void onFailed(String errorCode, String errorMessage);
}
