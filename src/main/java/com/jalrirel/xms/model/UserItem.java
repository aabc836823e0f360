/*
 * Serializable model for one member row in a follow or fans list, filled by jsonToObject and read
 * through getters only; unlike UserInfoItem it reads its id from user_id rather than id.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注/粉丝列表中的会员（"atsUserList" 的一行）。
 */
public class UserItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId; // 会员ID
	private String nickName; // 昵称
	private String avatarUrl; // 头像URL
	private int level; // 会员等级
	private int sex; // 性别：0 女，1 男

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		userId = JsonUtils.getString(json, "user_id");
		nickName = JsonUtils.getString(json, "nick_name");
		avatarUrl = JsonUtils.getString(json, "avatar_url");
		level = JsonUtils.getInt(json, "level");
		// sex uses the same 0/1 encoding as UserInfoItem and is read with JsonUtils.getInt.
		sex = JsonUtils.getInt(json, "sex");
	}

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public int getLevel() {
		return level;
	}

	public int getSex() {
		return sex;
	}
}
