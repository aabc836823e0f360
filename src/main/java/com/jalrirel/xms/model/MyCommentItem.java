/*
 * Serializable model for one comment row, filled by jsonToObject from obj_id, type, content, title
 * and update_dt and read through getters only; MyCommentListViewAdapter shows its title, content
 * and time.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的评论一行。type：1 集锦文章，2 帖子，3 商品；objId 为对应文章/商品ID。
 */
public class MyCommentItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String objId; // 被评论对象ID
	private int type; // 被评论对象类型
	private String content; // 评论内容
	private String title; // 被评论对象标题
	private String updateDt; // 评论时间，保持字符串

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		objId = JsonUtils.getString(json, "obj_id");
		// type is an int, so the commented object's kind is compared numerically against the
		// values listed above.
		type = JsonUtils.getInt(json, "type");
		content = JsonUtils.getString(json, "content");
		title = JsonUtils.getString(json, "title");
		updateDt = JsonUtils.getString(json, "update_dt");
	}

	public String getObjId() {
		return objId;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public String getTitle() {
		return title;
	}

	public String getUpdateDt() {
		return updateDt;
	}
}
