/*
 * Serializable board model filled from one JSON object by jsonToObject, which reads snake_case
 * keys through JsonUtils into camelCase fields; every field also has a setter, so items can also
 * be built in code without JSON.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版块/圈子（同一个类）。id 与 boardId 为 int，经 Bundle.putInt 传递；
 * "全部" 一项的 id 为 -1。
 */
public class BoardItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id; // 版块/圈子ID
	private int boardId; // 所属版块ID
	private String name; // 名称
	private String desc; // 描述
	private String imgUrl; // 图片URL
	/**
	 * Held as an int read with JsonUtils.getInt rather than as a boolean, so callers compare it
	 * numerically.
	 */
	private int isFreeComment; // 是否自由评论

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		// Key and field names differ: board_id fills boardId, img_url fills imgUrl and
		// is_free_comment fills isFreeComment.
		id = JsonUtils.getInt(json, "id");
		boardId = JsonUtils.getInt(json, "board_id");
		name = JsonUtils.getString(json, "name");
		desc = JsonUtils.getString(json, "desc");
		imgUrl = JsonUtils.getString(json, "img_url");
		isFreeComment = JsonUtils.getInt(json, "is_free_comment");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBoardId() {
		return boardId;
	}

	public void setBoardId(int boardId) {
		this.boardId = boardId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getIsFreeComment() {
		return isFreeComment;
	}

	public void setIsFreeComment(int isFreeComment) {
		this.isFreeComment = isFreeComment;
	}
}
