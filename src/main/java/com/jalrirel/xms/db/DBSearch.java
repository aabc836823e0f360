/*
 * Reads and writes search keywords in the t_search table through the shared DBOpenHelper, fetching
 * the database anew on each call rather than holding it. Rows are mapped to and from SearchItem by
 * column name through getContentValues and cursorToObject. insert updates an existing row with the
 * same keyword instead of adding another. getAll returns rows sorted by time, highest first.
 * getCount and deleteAll signal failure through their return values, and errors are logged rather
 * than thrown.
 */
package com.jalrirel.xms.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrirel.xms.db.item.SearchItem;
import com.jalrirel.xms.tools.LogUtils;

import java.util.ArrayList;

/**
 * 搜索关键词表操作
 * 
 */
public class DBSearch {
	/**
	 * Lazily created and holds no state of its own; all data lives in the database.
	 */
	private static DBSearch mInstance;

	private DBSearch() {

	}

	/**
	 * 获取实例对象
	 * 
	 * @return 实例对象
	 */
	public static DBSearch getInstace() {
		if (mInstance == null) {
			mInstance = new DBSearch();
		}
		return mInstance;
	}

	/**
	 * 获取搜索关键词表记录数
	 * 
	 * @return 记录数
	 */
	public int getCount() {
		try {
			SQLiteDatabase db = DBOpenHelper.getInstace()
					.getReadableDatabase();
			Cursor cursor = db.rawQuery("select count(*) from "
					+ SearchItem.TABLE_NAME, null);
			// A null or empty cursor falls through to -1, the same value returned when the query
			// throws; a real count of 0 is returned as 0.
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				cursor.close();
				return count;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("xms", "获取搜索关键词表记录数失败！");
		}
		return -1;
	}

	/**
	 * 插入一条搜索关键词信息，已存在相同关键词时更新该记录
	 * 
	 * @param item
	 *            搜索关键词信息实体类对象
	 * @return item为空返回false，否则返回true
	 */
	public boolean insert(SearchItem item) {
		if (item == null) {
			return false;
		}
		// Fetched outside the try, so a failure to open the database reaches the caller instead of
		// being logged.
		SQLiteDatabase db = DBOpenHelper.getInstace().getWritableDatabase();
		try {
			// The keyword is the only match key; on update, time and type are overwritten.
			String[] whereArgs = new String[] { String.valueOf(item
					.getKeyword()) };
			Cursor cursor = db.rawQuery("select * from "
					+ SearchItem.TABLE_NAME + " where "
					+ SearchItem.FIELD_KEYWORD + " = ?", whereArgs);
			// A match updates every row with that keyword to the new time, keyword and type;
			// otherwise a new row is added. For example, inserting "shoes" twice leaves one row
			// carrying the second time.
			if (cursor != null && cursor.getCount() > 0) {
				db.update(SearchItem.TABLE_NAME, getContentValues(item),
						SearchItem.FIELD_KEYWORD + " = ?", whereArgs);
			} else {
				db.insert(SearchItem.TABLE_NAME, null, getContentValues(item));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			LogUtils.e("xms", "添加一条消息出错");
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 删除搜索关键词表所有记录
	 * 
	 * @return 删除成功返回true，删除失败返回false
	 */
	public boolean deleteAll() {
		try {
			SQLiteDatabase db = DBOpenHelper.getInstace().getWritableDatabase();
			// With a null where clause every row is deleted and the count returned, so an already
			// empty table yields false, just as an error does.
			long rows = db.delete(SearchItem.TABLE_NAME, null, null);
			if (rows <= 0) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("xms", "删除搜索关键词表所有记录失败！");
			return false;
		}
		return true;
	}

	/**
	 * 获取搜索关键词表所有数据
	 * 
	 * @return 存储关键词实体类项的集合对象
	 */
	public ArrayList<SearchItem> getAll() {
		SQLiteDatabase db = DBOpenHelper.getInstace().getReadableDatabase();
		ArrayList<SearchItem> list = new ArrayList<SearchItem>();
		Cursor cursor = null;
		try {
			// Sorted on the time column descending. That column is declared varchar, so the order
			// is textual: "9" ranks above "10".
			cursor = db.query(SearchItem.TABLE_NAME, SearchItem.fields,
					null, null, null, null, SearchItem.FIELD_TIME + " DESC");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					SearchItem item = null;
					cursor.moveToFirst();
					// Walks from the first row until past the last, building one SearchItem per
					// row. An empty result returns the list empty rather than null.
					while (!cursor.isAfterLast()) {
						item = cursorToObject(cursor);
						list.add(item);
						cursor.moveToNext();
					}
					cursor.close();
					return list;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("xms", "获取搜索关键词表所有数据失败！");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 根据搜索关键词实体类对象初始化内容键值对组
	 * 
	 * @param data
	 *            搜索关键词实体类对象
	 * @return 内容键值对组对象
	 */
	private ContentValues getContentValues(SearchItem data) {
		ContentValues value = new ContentValues();
		value.put(SearchItem.FIELD_TIME, data.getTime());
		value.put(SearchItem.FIELD_KEYWORD, data.getKeyword());
		value.put(SearchItem.FIELD_TYPE, data.getType());
		return value;
	}

	/**
	 * 根据游标获取搜索关键词实体类对象
	 * 
	 * @param cursor
	 *            搜索关键词表游标
	 * @return 搜索关键词实体类对象
	 */
	private SearchItem cursorToObject(Cursor cursor) {
		// Columns are found by name, so the query's column order does not matter. A null cursor
		// yields an item with null strings and type 0.
		SearchItem item = new SearchItem();
		if (cursor == null) {
			return item;
		}
		item.setTime(cursor.getString(cursor
				.getColumnIndex(SearchItem.FIELD_TIME)));
		item.setKeyword(cursor.getString(cursor
				.getColumnIndex(SearchItem.FIELD_KEYWORD)));
		item.setType(cursor.getInt(cursor.getColumnIndex(SearchItem.FIELD_TYPE)));
		return item;
	}
}
