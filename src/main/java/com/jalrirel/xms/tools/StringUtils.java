/*
 * Groups string checks, MD5 hashing, percent-encoding of non-ASCII runs in URLs, parsing and
 * formatting of server timestamps, and level-based title and experience lookups. getCorrectTime
 * relies on getLongFromDate, which tries the full date-time pattern and then a date-only one. For
 * times a week or more old it falls back to getDateFromLong.
 */
package com.jalrirel.xms.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串与日期工具类
 */
public class StringUtils {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Indexed by level minus one through getCorrectRemark, so the ten entries cover levels 1 to
	 * 10.
	 */
	private static final String[] REMARKS = {"新手上路", "初出茅庐", "小有名气", "渐入佳境", "崭露头角",
			"声名鹊起", "人气达人", "星梦明星", "星梦大咖", "星梦传奇"};

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 11位大陆手机号
	 */
	public static boolean isMobilePhone(String s) {
		// Requires exactly 11 digits, a leading 1 and a second digit from 3 to 9; null gives
		// false.
		return s != null && s.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 小写十六进制MD5
	 */
	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing MD5 algorithm, gives an empty string instead of an
			// exception.
			return "";
		}
	}

	/**
	 * 把非ASCII字符按UTF-8编码(如中文图片地址)，ASCII字符保持不变
	 */
	public static String toUtf8String(String url) {
		if (url == null)
			return null;
		// Only runs of non-ASCII characters are replaced, so ASCII separators such as / and : stay
		// as they are; each run becomes its UTF-8 bytes written as %XX escapes.
		Matcher m = Pattern.compile("[^\\x00-\\x7F]+").matcher(url);
		StringBuffer sb = new StringBuffer();
		try {
			while (m.find())
				m.appendReplacement(sb, URLEncoder.encode(m.group(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			return url;
		}
		return m.appendTail(sb).toString();
	}

	/**
	 * 服务器时间("yyyy-MM-dd HH:mm:ss")转为友好时间：刚刚 / N分钟前 / N小时前 / N天前 / 日期
	 */
	public static String getCorrectTime(String dateTime) {
		long time = getLongFromDate(dateTime);
		// A failed parse returns 0, so the input comes back unchanged, or empty for null.
		if (time == 0)
			return dateTime == null ? "" : dateTime;
		// Minutes are truncated at each step: 90 minutes shows "1小时前" and 30 hours shows "1天前". A
		// time in the future gives a negative count, which falls into "刚刚".
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1)
			return "刚刚";
		if (minutes < 60)
			return minutes + "分钟前";
		if (minutes < 24 * 60)
			return minutes / 60 + "小时前";
		if (minutes < 7 * 24 * 60)
			return minutes / (24 * 60) + "天前";
		// At seven days or more, only the date is shown.
		return getDateFromLong(time, "yyyy-MM-dd");
	}

	public static String getDateTimeToString(Calendar c, String pattern) {
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	/**
	 * 服务器时间转毫秒，失败返回0
	 */
	public static long getLongFromDate(String dateTime) {
		try {
			return new SimpleDateFormat(DATE_TIME).parse(dateTime).getTime();
		} catch (Exception e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse(dateTime).getTime();
			} catch (Exception e1) {
				return 0;
			}
		}
	}

	public static String getDateFromLong(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * 等级称号(1~10级)
	 */
	public static String getCorrectRemark(int level) {
		// Clamps the level to 1..10 before indexing, so 0 or a negative level gives the first
		// title and 15 gives the last.
		return REMARKS[Math.max(1, Math.min(REMARKS.length, level)) - 1];
	}

	/**
	 * 等级经验上限
	 */
	public static int getCorrectExpMax(int level) {
		// Grows with the square of the level, and levels below 1 count as 1: level 3 needs 900.
		return 100 * Math.max(1, level) * Math.max(1, level);
	}
}
