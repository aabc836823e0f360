// Stand-in for the Alibaba Cloud Push SDK's MessageReceiver. A push arrives as a broadcast to the receiver that extends
// it, and onReceive hands the String extras to the hooks:
// - action "com.alibaba.sdk.android.push.RECEIVE":
//   - with "type" = "notification": onNotification(context, "title", "summary", map of "extraMap"), where "extraMap"
//     is a JSON object string such as {"id":"7"} (absent or malformed gives an empty map);
//   - otherwise a message: onMessage(context, CPushMessage("messageId", "title", "content")).
// - action "com.alibaba.push2.action.NOTIFICATION_OPENED": onNotificationOpened(context, "title", "summary",
//   "extraMap" as the raw string).
// - action "com.alibaba.push2.action.NOTIFICATION_REMOVED": onNotificationRemoved(context, "messageId").
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String summary = intent.getStringExtra("summary");
		String extraMap = intent.getStringExtra("extraMap");
		String messageId = intent.getStringExtra("messageId");
		switch (String.valueOf(intent.getAction())) {
			case "com.alibaba.sdk.android.push.RECEIVE":
				if ("notification".equals(intent.getStringExtra("type")))
					onNotification(context, title, summary, toMap(extraMap));
				else
					onMessage(context, new CPushMessage(messageId, title, intent.getStringExtra("content")));
				break;
			case "com.alibaba.push2.action.NOTIFICATION_OPENED":
				onNotificationOpened(context, title, summary, extraMap);
				break;
			case "com.alibaba.push2.action.NOTIFICATION_REMOVED":
				onNotificationRemoved(context, messageId);
				break;
		}
	}

	private static Map<String, String> toMap(String json) {
		Map<String, String> map = new HashMap<>();
		try {
			JSONObject o = new JSONObject(json == null ? "{}" : json);
			for (Iterator<String> it = o.keys(); it.hasNext(); ) {
				String key = it.next();
				map.put(key, o.optString(key));
			}
		} catch (JSONException e) {
			// a malformed extraMap gives an empty map
		}
		return map;
	}

	protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

	protected abstract void onMessage(Context context, CPushMessage message);

	protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

	protected abstract void onNotificationRemoved(Context context, String messageId);
}
