// Stand-in for the Alibaba Cloud Push SDK's PushServiceFactory. There is no push channel: register, bindAccount and
// unbindAccount answer onSuccess at once, and the device id is a random UUID made on the device and kept in the
// SharedPreferences file "alibaba_push". Pushes reach the app as broadcasts (see push.MessageReceiver).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
	private static Context context;

	private static final CloudPushService SERVICE = new CloudPushService() {
		@Override
		public void register(Context c, CommonCallback callback) {
			callback.onSuccess(getDeviceId());
		}

		@Override
		public void bindAccount(String account, CommonCallback callback) {
			callback.onSuccess(account);
		}

		@Override
		public void unbindAccount(CommonCallback callback) {
			callback.onSuccess(getDeviceId());
		}

		@Override
		public String getDeviceId() {
			SharedPreferences sp = context.getSharedPreferences("alibaba_push", Context.MODE_PRIVATE);
			String id = sp.getString("deviceId", null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("deviceId", id).apply();
			}
			return id;
		}

		@Override
		public String getUTDeviceId() {
			return getDeviceId();
		}
	};

	public static void init(Context c) {
		context = c;
	}

	public static CloudPushService getCloudPushService() {
		return SERVICE;
	}
}
