/*
 * Owns the app's single SQLite helper. getInstace lazily builds one helper on the application
 * context, using the configured database name and version. It opens the database right away, so
 * onCreate or onUpgrade run then rather than on the first query. Both callbacks build the
 * search-keyword table from the SQL in SearchItem, and an upgrade discards all stored keywords.
 * release closes the helper and clears the shared reference, so the next getInstace opens a fresh
 * one.
 */
package com.jalrirel.xms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.SysConstants;
import com.jalrirel.xms.db.item.SearchItem;
import com.jalrirel.xms.tools.LogUtils;

/**
 * SQLite帮助类 使用单例模式
 * 
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	/**
	 * Shared by every caller through getInstace; null until first use and null again after
	 * release.
	 */
	private static DBOpenHelper mDBHelper;

	private DBOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	private DBOpenHelper(Context context) {
		this(context, SysConstants.DATABASE_NAME, null, SysConfig.DATABASE_VERSION);
	}

	/**
	 * 获取数据库帮助类实例
	 * 
	 * @return 实例对象
	 */
	public static DBOpenHelper getInstace() {
		if (mDBHelper == null) {
			mDBHelper = new DBOpenHelper(MyApplication.getInstance());
			try {
				// Opening here is what triggers onCreate or onUpgrade. If the writable open
				// throws, a read-only open is tried instead, and any exception from that second
				// open is not caught.
				mDBHelper.getWritableDatabase();
			} catch (Exception e) {
				mDBHelper.getReadableDatabase();
			}
		}
		return mDBHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		LogUtils.i("xms", "创建数据库");
		try {
			LogUtils.i("xms", "创建：搜索关键词数据表");
			db.execSQL(SearchItem.CREATE_TABLE);
		} catch (Exception e) {
			e.printStackTrace();
			MyApplication.getInstance().release();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.i("xms", "更新数据库");
		// Set before the table is rebuilt, so the flag stays set even when the SQL below fails.
		MyApplication.getInstance().setLoadGuide(true);
		try {
			db.execSQL(SearchItem.DROP_TABLE);
			LogUtils.i("xms", "创建：搜索关键词");
			db.execSQL(SearchItem.CREATE_TABLE);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the shared helper is closed and its reference cleared before the
			// application-level release runs.
			release();
			MyApplication.getInstance().release();
		}
	}

	/**
	 * 关闭数据库帮助类，释放资源
	 */
	public void release() {
		if (mDBHelper != null) {
			mDBHelper.close();
			mDBHelper = null;
		}
	}

}
