// Stand-in for the Alibaba trade SDK's response.ResponseParser: a map as text, for logs.
package com.alibaba.sdk.android.trade.response;

import java.util.Map;

public class ResponseParser {
	public static String mapToString(Map<String, String> map) {
		return String.valueOf(map);
	}
}
