/*
 * Serializable gift model filled only by jsonToObject; it has getters and no setters, so a parsed
 * instance changes only when jsonToObject is called again.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分礼品；在 "我的礼品" 列表中另带申请状态 status。
 */
public class GiftItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id; // 礼品ID
	private String title; // 标题
	private String cover; // 封面图URL
	private String content; // 详情HTML
	/**
	 * Price and stock are plain ints, and nothing here ties the price to the stock or to a
	 * member's points.
	 */
	private int price; // 所需积分
	private int stock; // 库存
	private String endDt; // 结束时间，保持字符串
	private int status; // 申请状态：0 处理中，1 成功，其余失败

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		id = JsonUtils.getString(json, "id");
		title = JsonUtils.getString(json, "title");
		cover = JsonUtils.getString(json, "cover");
		content = JsonUtils.getString(json, "content");
		price = JsonUtils.getInt(json, "price");
		stock = JsonUtils.getInt(json, "stock");
		// end_dt is copied verbatim; no date parsing happens here, so a malformed value passes
		// through unchanged.
		endDt = JsonUtils.getString(json, "end_dt");
		status = JsonUtils.getInt(json, "status");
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

	public int getPrice() {
		return price;
	}

	public int getStock() {
		return stock;
	}

	public String getEndDt() {
		return endDt;
	}

	public int getStatus() {
		return status;
	}
}
