/*
 * Holds one sign-in record read from JSON: the member ID, the insert time, and a title and
 * content. jsonToObject fills all four string fields from keys of the same name through JsonUtils,
 * overwriting earlier values; the rest is a serializable getter/setter bean.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fresh instance has all four fields null until jsonToObject or the setters run.
 */
public class SignItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 会员ID
	 */
	private String user_id;
	/**
	 * 签到时间
	 */
	private String insert_dt;
	/**
	 * 签到标题
	 */
	private String sign_title;
	/**
	 * 签到内容
	 */
	private String sign_content;

	/**
	 * 根据传入的JSONObject对象封装实体类属性
	 * 
	 * @param json
	 *            JSONObject对象
	 * @throws JSONException
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		setUser_id(JsonUtils.getString(json, "user_id"));
		setInsert_dt(JsonUtils.getString(json, "insert_dt"));
		setSign_title(JsonUtils.getString(json, "sign_title"));
		setSign_content(JsonUtils.getString(json, "sign_content"));
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getInsert_dt() {
		return insert_dt;
	}

	public void setInsert_dt(String insert_dt) {
		this.insert_dt = insert_dt;
	}

	public String getSign_title() {
		return sign_title;
	}

	public void setSign_title(String sign_title) {
		this.sign_title = sign_title;
	}

	public String getSign_content() {
		return sign_content;
	}

	public void setSign_content(String sign_content) {
		this.sign_content = sign_content;
	}

	@Override
	public String toString() {
		// Prints every field; null ones appear as "null" through string concatenation.
		return "SignItem [user_id=" + user_id + ", insert_dt=" + insert_dt
				+ ", sign_title=" + sign_title + ", sign_content="
				+ sign_content + "]";
	}

}
