// Stand-in for the Alibaba SDK's message.Message: the text of each failure code the trade classes use.
package com.alibaba.sdk.android.message;

public class Message {
	public int code;
	public String message;

	public static Message create(int code, Object... args) {
		String format;
		switch (code) {
		case 14: format = "参数错误: %s"; break;
		case 651: format = "无法解析商品ID"; break;
		case 801: format = "无法获取订单确认页: %s %s"; break;
		case 804: format = "支付结果确认中 (%s)"; break;
		case 805: format = "支付失败 (%s)"; break;
		case 806: format = "用户取消了支付 (%s)"; break;
		case 807: format = "网络连接出错 (%s)"; break;
		default: format = "支付结果未知 (%s)"; // 808
		}
		Message m = new Message();
		m.code = code;
		m.message = String.format(format, args);
		return m;
	}
}
