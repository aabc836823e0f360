/*
 * Turns trade-related responses into SDK model objects and strings. Both JSON parsers build a
 * fresh response object and rethrow malformed JSON as an unchecked RuntimeException. toResultCode
 * maps a numeric status string through toMessage to a message id. mapToString and
 * orderItemsToString render collections for logging and return the literal "null" for null or
 * empty input.
 */
package com.alibaba.sdk.android.trade.response;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易相关结果的解析.
 */
public class TradeResultParser {

	private static final String TAG = "a";

	/**
	 * 解析 paySuccessOrders 和 payFailedOrders 所标示的两种交易结果.
	 * 
	 * <PRE>
	 * {
	 * 		"paySuccessOrders": ["123", "456"] ,
	 * 		"payFailedOrders":  ["123", "456"]
	 * }
	 * </PRE>
	 * 
	 * @param result
	 *            待解析的JSON字符串.
	 */
	public static TradeResult parseTradeResult(String result) {
		TradeResult response = new TradeResult();
		try {
			// A syntactically invalid string raises JSONException here, and the catch at the end
			// rethrows it unchecked.
			JSONObject object = new JSONObject(result);
			JSONArray successArray = object.optJSONArray("paySuccessOrders");
			// A missing or non-array key leaves the list field as TradeResult set it, while an
			// empty array yields an empty list.
			if (successArray != null) {
				response.paySuccessOrders = new ArrayList<Long>(successArray
						.length());
				for (int i = 0, len = successArray.length(); i < len; ++i) {
					// optLong converts numeric strings, so ["123", "456"] becomes [123, 456]; an
					// element that cannot be converted becomes 0 instead of failing.
					response.paySuccessOrders.add(successArray.optLong(i));
				}
			}
			JSONArray failArray = object.optJSONArray("payFailedOrders");
			if (failArray != null) {
				response.payFailedOrders = new ArrayList<Long>(failArray
						.length());
				for (int i = 0, len = failArray.length(); i < len; ++i) {
					response.payFailedOrders.add(failArray.optLong(i));
				}
			}
			return response;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 把结果码转变成{@link ResultCode}的标示.
	 */
	public static ResultCode toResultCode(String code) {
		Message msg = toMessage(code);
		return ResultCode.create(msg);
	}

	/**
	 * 
	 * @param code:
	 *            结果码.
	 * @see Message
	 */
	public static Message toMessage(String code) {
		// Fallback id, kept both for non-numeric codes and for any number outside the four cases:
		// "9000" gives 808 without logging, while "abc" gives 808 and logs.
		int messageId = 808;
		try {
			int statusCode = Integer.parseInt(code);
			// Traced: "6001" maps to 806 and "4000" to 805; in every case the original code string
			// is still passed on to Message.create.
			switch (statusCode) {
			case 4000:
				messageId = 805;
				break;
			case 8000:
				messageId = 804;
				break;
			case 6001:
				messageId = 806;
				break;
			case 6002:
				messageId = 807;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			AliSDKLogger.e(TAG, "fail to parse the response code " + code);
		}
		return Message.create(messageId, code);
	}

	/**
	 * 
	 * 将Map对象输出成^分割的字符串
	 * 
	 * @param resultMap
	 */
	public static String mapToString(Map resultMap) {

		// Null and empty maps both give the four-character string "null", not an empty string.
		if (resultMap == null || resultMap.size() == 0) {
			return "null";
		}

		StringBuffer stringBuffer = new StringBuffer();

		Iterator iterator = resultMap.entrySet().iterator();
		Map.Entry mapEntry;

		while (iterator.hasNext()) {

			mapEntry = (Map.Entry) iterator.next();
			// Entries are joined as key:value with ^ only between them, so {a=1, b=null} renders
			// as a:1^b:null in the map's iteration order; keys must be non-null because toString
			// is called on them.
			stringBuffer.append(mapEntry.getKey().toString()).append(":")
					.append(mapEntry.getValue() == null ? "null" : mapEntry.getValue().toString())
					.append(iterator.hasNext() ? "^" : "");

		}
		return stringBuffer.toString();

	}

	/**
	 * 
	 * @param orderList
	 *            需字符串化的订单项列表
	 */
	public static String orderItemsToString(List<OrderItem> orderList) {
		if (orderList == null || orderList.size() == 0) {
			return "null";
		}

		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < orderList.size(); i++) {
			// Each item starts with a space, so one item with itemId 1, skuId 2 and quantity 3
			// renders as " itemId:1 skuId:2 quantity:3".
			stringBuffer.append(" itemId:").append(orderList.get(i).itemId)
					.append(" skuId:").append(orderList.get(i).skuId)
					.append(" quantity:").append(orderList.get(i).quantity);
		}

		return stringBuffer.toString();

	}
	
	

	/**
	 * H5确认页URL 结果解析
	 * 
	 * @param result
	 */
	public static H5ConfirmPageUrlResp parseConfirmPageUrlResp(String result) {
		H5ConfirmPageUrlResp response = new H5ConfirmPageUrlResp();

		try {
			JSONObject jsonobj = new JSONObject(result);
			response.confirmPageURL = JSONUtils.optString(jsonobj,
					"confirmPageURL");
			response.errorCode = JSONUtils.optString(jsonobj, "errorCode");
			response.errorMsg = JSONUtils.optString(jsonobj, "errorMsg");

			// success is false when the key is absent or not a boolean, so a response without it
			// reads as a failure.
			response.success = jsonobj.optBoolean("success", false);

		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		return response;
	}

}
