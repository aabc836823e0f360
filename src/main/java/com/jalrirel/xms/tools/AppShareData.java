/*
 * Wraps one private SharedPreferences file, named by SysConstants.SHARED_PREFERENCES_NAME, with
 * typed getters and setters, and stores objects under a key as Gson JSON strings.
 */
package com.jalrirel.xms.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jalrirel.xms.SysConstants;

/**
 * SharedPreferences 存取，对象以JSON保存
 */
public class AppShareData {

	private final SharedPreferences mSp;

	private final Gson mGson = new Gson();

	public AppShareData(Context c) {
		mSp = c.getSharedPreferences(SysConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		// A missing key reads as "", which getObject treats as no stored object.
		return mSp.getString(key, "");
	}

	public int getInt(String key) {
		return mSp.getInt(key, 0);
	}

	public boolean getBoolean(String key, boolean def) {
		return mSp.getBoolean(key, def);
	}

	public void setData(String key, String v) {
		// apply writes to disk asynchronously, but later reads through mSp see the new value at
		// once.
		mSp.edit().putString(key, v).apply();
	}

	public void setData(String key, int v) {
		mSp.edit().putInt(key, v).apply();
	}

	public void setData(String key, boolean v) {
		mSp.edit().putBoolean(key, v).apply();
	}

	public <T> T getObject(String key, Class<T> cls) {
		String json = getString(key);
		// The class passed in decides the type Gson builds from the stored JSON.
		return StringUtils.isEmpty(json) ? null : mGson.fromJson(json, cls);
	}

	/**
	 * o 为 null 时删除该项
	 */
	public void setObject(String key, Object o) {
		if (o == null)
			mSp.edit().remove(key).apply();
		else
			setData(key, mGson.toJson(o));
	}
}
