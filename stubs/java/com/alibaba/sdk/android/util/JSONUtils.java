// Stand-in for the Alibaba SDK's util.JSONUtils.
package com.alibaba.sdk.android.util;

import org.json.JSONObject;

public class JSONUtils {
	/** 没有该键或为null时返回null */
	public static String optString(JSONObject object, String key) {
		return object.isNull(key) ? null : object.optString(key);
	}
}
