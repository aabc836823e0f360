// Stand-in for the Alibaba Cloud Push SDK's CloudPushService (the implementation is in noonesdk.PushServiceFactory).
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
	void register(Context context, CommonCallback callback);

	void bindAccount(String account, CommonCallback callback);

	void unbindAccount(CommonCallback callback);

	String getDeviceId();

	String getUTDeviceId();
}
