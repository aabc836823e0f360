/*
 * Holds one comment on an article as read from a JSON object. It carries the author, the floor the
 * comment sits on and, for a reply, the replied-to floor, member, nickname and content.
 * jsonToObject copies each key into the field of the same snake_case name through JsonUtils;
 * afterwards the object is a plain serializable bean. Field and accessor names keep the JSON key
 * spelling, so renaming a key means changing the field, its getter, its setter and this mapping
 * together. Flags such as is_lock, is_lz and is_praise stay raw ints.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论项实体类
 * 
 */
public class CommentItem implements Serializable {
	/**
	 * Kept fixed, so serialized copies stay readable after compatible field additions; removing or
	 * retyping a field needs more care.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 文章ID
	 */
	private String article_id;
	/**
	 * 头像URL
	 */
	private String avatar_url;
	/**
	 * 评论内容
	 */
	private String content;
	/**
	 * 楼层
	 */
	private int floor;
	/**
	 * 评论ID
	 */
	private String id;
	/**
	 * 是否已锁定
	 */
	private int is_lock;
	/**
	 * 是否楼主
	 */
	private int is_lz;
	/**
	 * 当前会员是否已点赞
	 */
	private int is_praise;
	/**
	 * 会员等级
	 */
	private int level;
	/**
	 * 昵称
	 */
	private String nick_name;
	/**
	 * 点赞数
	 */
	private int praise_count;
	/**
	 * 被回复内容
	 */
	private String reply_content;
	/**
	 * 回复楼层
	 */
	private int reply_floor;
	/**
	 * 被回复昵称
	 */
	private String reply_nick_name;
	/**
	 * 被回复会员ID
	 */
	private String reply_user_id;
	/**
	 * 最后修改时间
	 */
	private String update_dt;
	/**
	 * 会员ID
	 */
	private String user_id;

	/**
	 * 根据JSON对象封装对象属性
	 * 
	 * @param json
	 *            JSON对象
	 * @throws JSONException
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		// Sets all seventeen fields in declaration order, so reusing one instance for another
		// comment replaces each of them, reply fields included.
		setArticle_id(JsonUtils.getString(json, "article_id"));
		setAvatar_url(JsonUtils.getString(json, "avatar_url"));
		setContent(JsonUtils.getString(json, "content"));
		setFloor(JsonUtils.getInt(json, "floor"));
		setId(JsonUtils.getString(json, "id"));
		setIs_lock(JsonUtils.getInt(json, "is_lock"));
		setIs_lz(JsonUtils.getInt(json, "is_lz"));
		setIs_praise(JsonUtils.getInt(json, "is_praise"));
		setLevel(JsonUtils.getInt(json, "level"));
		setNick_name(JsonUtils.getString(json, "nick_name"));
		setPraise_count(JsonUtils.getInt(json, "praise_count"));
		// The four reply keys describe the comment being answered, and they are read the same way
		// whether or not this comment is a reply.
		setReply_content(JsonUtils.getString(json, "reply_content"));
		setReply_floor(JsonUtils.getInt(json, "reply_floor"));
		setReply_nick_name(JsonUtils.getString(json, "reply_nick_name"));
		setReply_user_id(JsonUtils.getString(json, "reply_user_id"));
		setUpdate_dt(JsonUtils.getString(json, "update_dt"));
		setUser_id(JsonUtils.getString(json, "user_id"));
	}

	public String getArticle_id() {
		return article_id;
	}

	public void setArticle_id(String article_id) {
		this.article_id = article_id;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIs_lock() {
		return is_lock;
	}

	public void setIs_lock(int is_lock) {
		this.is_lock = is_lock;
	}

	public int getIs_lz() {
		return is_lz;
	}

	public void setIs_lz(int is_lz) {
		this.is_lz = is_lz;
	}

	public int getIs_praise() {
		return is_praise;
	}

	public void setIs_praise(int is_praise) {
		this.is_praise = is_praise;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public int getPraise_count() {
		return praise_count;
	}

	public void setPraise_count(int praise_count) {
		this.praise_count = praise_count;
	}

	public String getReply_content() {
		return reply_content;
	}

	public void setReply_content(String reply_content) {
		this.reply_content = reply_content;
	}

	public int getReply_floor() {
		return reply_floor;
	}

	public void setReply_floor(int reply_floor) {
		this.reply_floor = reply_floor;
	}

	public String getReply_nick_name() {
		return reply_nick_name;
	}

	public void setReply_nick_name(String reply_nick_name) {
		this.reply_nick_name = reply_nick_name;
	}

	public String getReply_user_id() {
		return reply_user_id;
	}

	public void setReply_user_id(String reply_user_id) {
		this.reply_user_id = reply_user_id;
	}

	public String getUpdate_dt() {
		return update_dt;
	}

	public void setUpdate_dt(String update_dt) {
		this.update_dt = update_dt;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	@Override
	public String toString() {
		// Follows the same field order as jsonToObject, which eases checking a parsed comment
		// against its JSON in logs.
		return "CommentItem [article_id=" + article_id + ", avatar_url="
				+ avatar_url + ", content=" + content + ", floor=" + floor
				+ ", id=" + id + ", is_lock=" + is_lock + ", is_lz=" + is_lz
				+ ", is_praise=" + is_praise + ", level=" + level
				+ ", nick_name=" + nick_name + ", praise_count=" + praise_count
				+ ", reply_content=" + reply_content + ", reply_floor="
				+ reply_floor + ", reply_nick_name=" + reply_nick_name
				+ ", reply_user_id=" + reply_user_id + ", update_dt="
				+ update_dt + ", user_id=" + user_id + "]";
	}

}
