/*
 * Serializable tag model whose two string fields are filled by jsonToObject from tag_name and
 * img_url and read through getters only.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章/商品标签。
 */
public class TagItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String tagName; // 标签名
	private String imgUrl; // 标签图片URL

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		tagName = JsonUtils.getString(json, "tag_name");
		imgUrl = JsonUtils.getString(json, "img_url");
	}

	public String getTagName() {
		return tagName;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
