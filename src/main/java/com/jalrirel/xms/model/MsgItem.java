/*
 * Serializable message model filled from one JSON object by jsonToObject; status is the only field
 * with a setter, so a message's read state can be changed locally without parsing it again.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户/系统消息；系统消息列表作为 Intent extra 传递，故须可序列化。
 */
public class MsgItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String msgId; // 消息ID
	private int type; // 消息类型
	private int status; // 0 未读，1 已读
	/**
	 * key is kept as a string, whatever kind of id the message type points to.
	 */
	private String key; // 目标ID（文章/会员/商品）
	private String title; // 标题
	private String content; // 内容
	private String imgUrl; // 图片URL
	private String updateDt; // 时间，保持字符串

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		msgId = JsonUtils.getString(json, "msg_id");
		type = JsonUtils.getInt(json, "type");
		status = JsonUtils.getInt(json, "status");
		key = JsonUtils.getString(json, "key");
		title = JsonUtils.getString(json, "title");
		content = JsonUtils.getString(json, "content");
		imgUrl = JsonUtils.getString(json, "img_url");
		// update_dt is stored unparsed, with no date conversion here.
		updateDt = JsonUtils.getString(json, "update_dt");
	}

	public String getMsgId() {
		return msgId;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getUpdateDt() {
		return updateDt;
	}
}
