/*
 * Receives push callbacks from the Alibaba push SDK and turns them into local effects. A
 * notification is posted again through the system NotificationManager on the "chat" channel, and
 * on Android 8.0 and later that channel is registered first; the notification id comes from the
 * push's extra map. A custom message titled "XMS_PushMessage" carries an unread count in its
 * content. That count updates the badge views held in static fields of ActivityMainTab and
 * UserTabFragment and plays a tip sound. Any other message opens ActivitySysDialog with its title
 * and content, and opened or removed events are only logged.
 */
package com.jalrirel.xms.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.ActivitySysDialog;
import com.jalrirel.xms.ui.fragment.UserTabFragment;

import java.util.Map;

public class AlibabaMessageReceiver extends MessageReceiver {
	// 消息接收部分的LOG_TAG
	public static final String REC_TAG = "receiver";

	@Override
	public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
		Log.e("MyMessageReceiver", "Receive notification, " + "title: " + title + ", summary: " + summary
				+ ", extraMap: " + extraMap);

		// This id later becomes the notification id through Integer.parseInt; a push without a
		// decimal integer under "id" is shown with id 0. Reusing an id replaces the earlier
		// notification.
		String id = extraMap.get("id");

		// 8.0 通道
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "chat";
			// The channel id stays "chat" while its user-visible name is this push's summary, so
			// every notification registers the same channel again under the latest summary.
			String channelName = summary;
			int importance = NotificationManager.IMPORTANCE_HIGH;
			createNotificationChannel(context, channelId, channelName, importance, title, summary, id);
		} else {
			// 发消息
			sendSubscribeMsg(context, title, summary, id);
		}
	}

	@Override
	public void onMessage(Context context, CPushMessage cPushMessage) {
		Log.e("MyMessageReceiver", "onMessage, messageId: " + cPushMessage.getMessageId() + ", title: "
				+ cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());

		// Any exception is caught and logged. For example, a non-numeric content under
		// "XMS_PushMessage" makes Integer.parseInt throw NumberFormatException, and then no badge,
		// count or sound is updated.
		try {

			String title = cPushMessage.getTitle();
			String content = cPushMessage.getContent();

			LogUtils.e("xms", "收到一条推送消息 ：\n " + title + "\n" + content);
			// 判断是否为消息订阅
			if ("XMS_PushMessage".equals(title)) {

				// The count is applied only while both static views of the main tab exist.
				// Otherwise the message is dropped, and MyApplication's count is not set either.
				if (ActivityMainTab.mBadgeView != null && ActivityMainTab.mUserIv != null) {
					//记录消息数量
					int count = Integer.parseInt(content);
					// Only the display is clamped: a content of "150" shows 99 on the badge, while
					// setMsgCount below stores the full 150.
					ActivityMainTab.mBadgeView.setBadgeCount(count > 99 ? 99 : count);
					// 链接到tab
					ActivityMainTab.mBadgeView.setTargetView(ActivityMainTab.mUserIv);
					ActivityMainTab.mBadgeView.setVisibility(View.VISIBLE);

					MyApplication.getInstance().setMsgCount(count);

					if (UserTabFragment.mBadgeView != null && UserTabFragment.msgCountView != null){
						// 消息
						UserTabFragment.mBadgeView.setBadgeCount(count > 99 ? 99 : count);
						// 链接到tab
						UserTabFragment.mBadgeView.setTargetView(UserTabFragment.msgCountView);
						UserTabFragment.mBadgeView.setVisibility(View.VISIBLE);
					}

					// 播放提示音
					if (ActivityMainTab.soundPool != null){
						// The SoundPool arguments are the sound id, left and right volume 1,
						// priority 0, loop 0 (play once) and rate 1 (normal speed).
						ActivityMainTab.soundPool.play(ActivityMainTab.tipSoundId, 1, 1, 0, 0, 1);
					}

				}
			} else {
				//创建一个对话框
				Intent dialogIntent = new Intent(context, ActivitySysDialog.class);
				dialogIntent.putExtra("title",title);
				dialogIntent.putExtra("content", content);
				// A receiver's context is not an Activity, so Android requires
				// FLAG_ACTIVITY_NEW_TASK to start an activity from it and otherwise throws.
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dialogIntent);
			}

		}catch (Exception e){
			LogUtils.e("xms", e.toString());
		}
	}

	@Override
	public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
		Log.e("MyMessageReceiver", "onNotificationOpened, title: " + title + ", summary: " + summary
				+ ", extraMap:" + extraMap);
	}

	@Override
	protected void onNotificationRemoved(Context context, String messageId) {
		Log.e("MyMessageReceiver", "onNotificationRemoved");
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(Context context, String channelId, String channelName, int importance, String title, String summary, String id) {
		NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
		// The channel is registered before the notification is posted, because on Android 8.0 and
		// later a notification for an unregistered channel is not shown.
		sendSubscribeMsg(context, title, summary, id);
	}

	/**
	 * Notification  --  通知
	 *
	 * @param context 上下文
	 * @param title   标题
	 * @param summary 内容
	 * @param id      id
	 */
	public void sendSubscribeMsg(Context context, String title, String summary, String id) {
		// 实例化NotificationManager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 实例化NotificationCompat.Builde并设置相关属性
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "chat")
				// 设置标题
				.setContentTitle(title)
				// 设置通知内容
				.setContentText(summary)
				// 设置通知时间
				.setWhen(System.currentTimeMillis())
				// 设置小图标
				.setSmallIcon(R.drawable.logo_new_bg)
				// 设置通知图标
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_new_bg))
				// 设置点击后取消Notification
				.setAutoCancel(true);
		// 创建Notification
		Notification notification = builder.build();
		// 发送该通知 (id 取自推送参数，没有或不是数字时为 0)
		int notifyId = 0;
		try {
			notifyId = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		notificationManager.notify(notifyId, notification);
	}

}
