/*
 * Serializable member model filled from one JSON object by jsonToObject, which maps sixteen
 * snake_case keys onto fields. The profile and delivery fields, the follow flag and the points
 * have setters, so they can change after parsing. Level, experience, phone number, follow and fan
 * counts and the message count change only when jsonToObject runs again.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员信息（登录、注册、我的信息、会员详情、搜索结果）。
 * 积分读自 "point"；任务接口的 "user_point" 由 ActivityEarnScore 另行读取后 setPoint。
 */
public class UserInfoItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id; // 会员ID
	private String nickName; // 昵称
	private String avatarUrl; // 头像URL
	private int sex; // 性别：0 女，1 男
	private String sign; // 个性签名
	private int level; // 会员等级 1..10
	private String userTel; // 手机号
	/**
	 * The delivery fields keep snake_case names, so their accessors are getContact_name and the
	 * like, and renaming a field also means renaming its public methods.
	 */
	private String contact_name; // 收货人
	private String contact_tel; // 收货电话
	private String user_addr; // 收货地址
	private int exp; // 经验值
	private int attentionCount; // 关注数
	private int fansCount; // 粉丝数
	/**
	 * isAttention is an int 0/1 rather than a boolean, and setIsAttention leaves fansCount and
	 * attentionCount unchanged.
	 */
	private int isAttention; // 当前会员是否已关注：0/1
	private int message_count; // 未读消息数
	private int point; // 积分

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		id = JsonUtils.getString(json, "id");
		nickName = JsonUtils.getString(json, "nick_name");
		avatarUrl = JsonUtils.getString(json, "avatar_url");
		sex = JsonUtils.getInt(json, "sex");
		sign = JsonUtils.getString(json, "sign");
		// level is stored as sent; nothing here enforces the 1..10 range.
		level = JsonUtils.getInt(json, "level");
		userTel = JsonUtils.getString(json, "user_tel");
		contact_name = JsonUtils.getString(json, "contact_name");
		contact_tel = JsonUtils.getString(json, "contact_tel");
		user_addr = JsonUtils.getString(json, "user_addr");
		exp = JsonUtils.getInt(json, "exp");
		attentionCount = JsonUtils.getInt(json, "attention_count");
		fansCount = JsonUtils.getInt(json, "fans_count");
		isAttention = JsonUtils.getInt(json, "is_attention");
		message_count = JsonUtils.getInt(json, "message_count");
		// point comes only from the "point" key; a value from another source must be applied with
		// setPoint afterwards, and a later jsonToObject call overwrites it.
		point = JsonUtils.getInt(json, "point");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getLevel() {
		return level;
	}

	public String getUserTel() {
		return userTel;
	}

	public String getContact_name() {
		return contact_name;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	public String getContact_tel() {
		return contact_tel;
	}

	public void setContact_tel(String contact_tel) {
		this.contact_tel = contact_tel;
	}

	public String getUser_addr() {
		return user_addr;
	}

	public void setUser_addr(String user_addr) {
		this.user_addr = user_addr;
	}

	public int getExp() {
		return exp;
	}

	public int getAttentionCount() {
		return attentionCount;
	}

	public int getFansCount() {
		return fansCount;
	}

	public int getIsAttention() {
		return isAttention;
	}

	public void setIsAttention(int isAttention) {
		this.isAttention = isAttention;
	}

	public int getMessage_count() {
		return message_count;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}
}
