// Stand-in for the Alibaba Cloud Push SDK's CPushMessage (a pushed message, built by push.MessageReceiver).
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
	private final String messageId, title, content;

	public CPushMessage(String messageId, String title, String content) {
		this.messageId = messageId;
		this.title = title;
		this.content = content;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
