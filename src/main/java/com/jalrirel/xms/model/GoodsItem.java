/*
 * Serializable goods model filled from one JSON object by jsonToObject. Most fields are read-only
 * after parsing. Only the praise count and the praise and collect flags have setters, so those are
 * the only values that can change between parses.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品。
 */
public class GoodsItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id; // 商品ID
	private String title; // 标题
	private String cover; // 封面图URL
	private String content; // 详情HTML
	private String disPrice; // 折后价，原样显示
	private String oriPrice; // 原价
	private int praiseCount; // 点赞数
	private int commentCount; // 评论数
	/**
	 * isPraise and praiseCount have separate setters, so code that toggles the flag must also
	 * adjust the count to keep the two consistent.
	 */
	private int isPraise; // 当前会员是否已点赞
	private int isCollect; // 当前会员是否已收藏
	private String openiId; // 淘宝开放商品ID（交易SDK用）

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		id = JsonUtils.getString(json, "id");
		title = JsonUtils.getString(json, "title");
		cover = JsonUtils.getString(json, "cover");
		content = JsonUtils.getString(json, "content");
		// Both prices stay strings, so they are shown exactly as sent, with no numeric rounding or
		// formatting.
		disPrice = JsonUtils.getString(json, "dis_price");
		oriPrice = JsonUtils.getString(json, "ori_price");
		praiseCount = JsonUtils.getInt(json, "praise_count");
		commentCount = JsonUtils.getInt(json, "comment_count");
		isPraise = JsonUtils.getInt(json, "is_praise");
		isCollect = JsonUtils.getInt(json, "is_collect");
		// The JSON key is "openi_id", and it fills the field as the name is spelled here.
		openiId = JsonUtils.getString(json, "openi_id");
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCover() {
		return cover;
	}

	public String getContent() {
		return content;
	}

	public String getDisPrice() {
		return disPrice;
	}

	public String getOriPrice() {
		return oriPrice;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getIsPraise() {
		return isPraise;
	}

	public void setIsPraise(int isPraise) {
		this.isPraise = isPraise;
	}

	public int getIsCollect() {
		return isCollect;
	}

	public void setIsCollect(int isCollect) {
		this.isCollect = isCollect;
	}

	public String getOpeniId() {
		return openiId;
	}
}
