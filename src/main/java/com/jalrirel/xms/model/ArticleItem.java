/*
 * Holds one article as delivered in a JSON object: title, content, cover and image URLs, tags,
 * counters, the author's profile and per-member flags. jsonToObject copies each snake_case key
 * into the matching field through JsonUtils string and int readers. After that the object is a
 * plain serializable getter/setter carrier. Flags such as isPraise or isTop are kept as the raw
 * ints received, and imgUrlList stays one string rather than a parsed list.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new instance has null strings and zero ints until jsonToObject or the setters fill it.
 */
public class ArticleItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Article identifier, kept as the string read from the "id" key.
	 */
	private String id;
	/**
	 * 文章标题
	 */
	private String artTitle;
	/**
	 * 文章图片列表
	 */
	private String imgUrlList;
	/**
	 * 点赞数
	 */
	private int praiseCount;
	/**
	 * 文章标签
	 */
	private String artTags;
	/**
	 * 昵称
	 */
	private String nickName;
	/**
	 * 会员等级
	 */
	private int level;
	/**
	 * 头像URL
	 */
	private String avatarUrl;
	/**
	 * 文章内容
	 */
	private String artContent;
	/**
	 * 评论数
	 */
	private int commentCount;
	/**
	 * 是否混合内容
	 */
	private int isMix;
	/**
	 * 文章封面图
	 */
	private String artCoverUrl;
	/**
	 * 当前会员是否已点赞
	 */
	private int isPraise;
	/**
	 * 当前会员是否已收藏
	 */
	private int isCollect;
	/**
	 * 推荐标记
	 */
	private int isTop;
	/**
	 * 性别
	 */
	private int sex;
	/**
	 * 最后修改时间
	 */
	private String updateDt;
	/**
	 * 会员ID
	 */
	private String userId;
	/**
	 * 是否有关联商品
	 */
	private int isHaveGoods;

	/**
	 * Overwrites every field from json in the order below. If a JSONException escapes part way,
	 * the fields set before it keep their new values while later ones keep their old ones.
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		setId(JsonUtils.getString(json, "id"));
		setArtTitle(JsonUtils.getString(json, "art_title"));
		// Stored as delivered; splitting it into separate URLs is left to callers.
		setImgUrlList(JsonUtils.getString(json, "img_url_list"));
		setPraiseCount(JsonUtils.getInt(json, "praise_count"));
		setArtTags(JsonUtils.getString(json, "art_tags"));
		setNickName(JsonUtils.getString(json, "nick_name"));
		setLevel(JsonUtils.getInt(json, "level"));
		setAvatarUrl(JsonUtils.getString(json, "avatar_url"));
		setArtContent(JsonUtils.getString(json, "art_content"));
		setCommentCount(JsonUtils.getInt(json, "comment_count"));
		setIsMix(JsonUtils.getInt(json, "is_mix"));
		setArtCoverUrl(JsonUtils.getString(json, "art_cover_url"));
		setIsPraise(JsonUtils.getInt(json, "is_praise"));
		setIsCollect(JsonUtils.getInt(json, "is_collect"));
		setIsTop(JsonUtils.getInt(json, "is_top"));
		setSex(JsonUtils.getInt(json, "sex"));
		setUpdateDt(JsonUtils.getString(json, "update_dt"));
		setUserId(JsonUtils.getString(json, "user_id"));
		// The key is spelled "ishave_goods", unlike the field name, and must match the JSON
		// exactly.
		setIsHaveGoods(JsonUtils.getInt(json, "ishave_goods"));
	}

	public int getIsCollect() {
		return isCollect;
	}

	public void setIsCollect(int isCollect) {
		this.isCollect = isCollect;
	}

	public int getIsHaveGoods() {
		return isHaveGoods;
	}

	public void setIsHaveGoods(int isHaveGoods) {
		this.isHaveGoods = isHaveGoods;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getArtTitle() {
		return artTitle;
	}

	public void setArtTitle(String artTitle) {
		this.artTitle = artTitle;
	}

	public String getImgUrlList() {
		return imgUrlList;
	}

	public void setImgUrlList(String imgUrlList) {
		this.imgUrlList = imgUrlList;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public String getArtTags() {
		return artTags;
	}

	public void setArtTags(String artTags) {
		this.artTags = artTags;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getArtContent() {
		return artContent;
	}

	public void setArtContent(String artContent) {
		this.artContent = artContent;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getIsMix() {
		return isMix;
	}

	public void setIsMix(int isMix) {
		this.isMix = isMix;
	}

	public String getArtCoverUrl() {
		return artCoverUrl;
	}

	public void setArtCoverUrl(String artCoverUrl) {
		this.artCoverUrl = artCoverUrl;
	}

	public int getIsPraise() {
		return isPraise;
	}

	public void setIsPraise(int isPraise) {
		this.isPraise = isPraise;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getUpdateDt() {
		return updateDt;
	}

	public void setUpdateDt(String updateDt) {
		this.updateDt = updateDt;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Lists every field, including artContent in full, so the output can be long.
		return "ArticleItem [id=" + id + ", artTitle=" + artTitle
				+ ", imgUrlList=" + imgUrlList + ", praiseCount=" + praiseCount
				+ ", artTags=" + artTags + ", nickName=" + nickName + ", level="
				+ level + ", avatarUrl=" + avatarUrl + ", artContent="
				+ artContent + ", commentCount=" + commentCount + ", isMix="
				+ isMix + ", artCoverUrl=" + artCoverUrl + ", isPraise="
				+ isPraise + ", isCollect=" + isCollect + ", isTop=" + isTop
				+ ", sex=" + sex + ", updateDt=" + updateDt + ", userId="
				+ userId + ", isHaveGoods=" + isHaveGoods + "]";
	}

}
