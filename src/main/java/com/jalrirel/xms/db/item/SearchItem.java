/*
 * Describes the t_search table (its name, columns and create/drop SQL) and carries one row of it
 * as a serializable bean holding a time string, a keyword and an integer type. DBOpenHelper runs
 * the SQL, while DBSearch uses the column names and the fields array for queries and row mapping.
 */
package com.jalrirel.xms.db.item;

import java.io.Serializable;

/**
 * 搜索关键词表实体类
 * 
 */
public class SearchItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 删除搜索关键词表
	 */
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS t_search";
	/**
	 * 搜索关键词表表名
	 */
	public static final String TABLE_NAME = "t_search";

	/**
	 * No primary key or unique constraint is declared, so keeping one row per keyword is left to
	 * DBSearch.insert. IF NOT EXISTS makes running this on an existing table a no-op.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + "time varchar," + "keyword varchar,"
			+ "type int)";

	public static final String FIELD_TIME = "time";
	public static final String FIELD_KEYWORD = "keyword";
	public static final String FIELD_TYPE = "type";

	/**
	 * Projection used by DBSearch.getAll; each entry must name a column created above.
	 */
	public static final String[] fields = { FIELD_TIME, FIELD_KEYWORD,
			FIELD_TYPE };
	/**
	 * 保存时间
	 */
	private String time;
	/**
	 * 关键词内容
	 */
	private String keyword;
	/**
	 * 类型
	 */
	private int type;

	public SearchItem() {
		super();
	}

	public SearchItem(String time, String keyword, int type) {
		super();
		this.time = time;
		this.keyword = keyword;
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "SearchItem [time=" + time + ", keyword=" + keyword + ", type="
				+ type + "]";
	}

}
