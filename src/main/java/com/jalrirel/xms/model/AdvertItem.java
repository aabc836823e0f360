/*
 * Plain serializable holder for one advert: four string fields with a getter and a setter each,
 * and no parsing or logic of its own.
 */
package com.jalrirel.xms.model;

import java.io.Serializable;

/**
 * 首页轮播广告；由 advertList 的四个平行数组逐项设置，无 jsonToObject。
 * adType："1"/"2" 文章，"3" 商品，其余为链接。
 */
public class AdvertItem implements Serializable {
	/**
	 * Keeping this fixed at 1 keeps earlier serialized instances readable as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String adTitle; // 广告标题
	private String adImgUrl; // 广告图片URL
	private String adType; // 广告类型
	private String adUrl; // 目标ID或链接

	public String getAdTitle() {
		return adTitle;
	}

	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}

	public String getAdImgUrl() {
		return adImgUrl;
	}

	public void setAdImgUrl(String adImgUrl) {
		this.adImgUrl = adImgUrl;
	}

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}
}
