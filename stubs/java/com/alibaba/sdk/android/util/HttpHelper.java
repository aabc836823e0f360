// Stand-in for the Alibaba SDK's util.HttpHelper: URL-encodes a map as k=v&k2=v2.
package com.alibaba.sdk.android.util;

import android.net.Uri;

import java.util.Map;

public class HttpHelper {
	public static String encodeRequest(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(sb.length() == 0 ? "" : "&").append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
		}
		return sb.toString();
	}
}
