// Stand-in for ShareSDK's PlatformDb: a platform's sign-in, made on the device and kept in the SharedPreferences file
// "ShareSDK" under "<platform>.userId", "<platform>.nickname" (made once, so the platform keeps its user) and
// "<platform>.token" (made at each sign-in, dropped by removeAccount).
package cn.sharesdk.framework;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PlatformDb {
	private final SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("ShareSDK", Context.MODE_PRIVATE);
	private final String platform;

	PlatformDb(String platform) {
		this.platform = platform;
	}

	public String getToken() {
		return get("token");
	}

	public String getUserId() {
		return get("userId");
	}

	public String get(String key) {
		return prefs.getString(platform + "." + key, null);
	}

	void signIn() {
		SharedPreferences.Editor e = prefs.edit().putString(platform + ".token", UUID.randomUUID().toString().replace("-", ""));
		if (getUserId() == null) {
			String id = UUID.randomUUID().toString().replace("-", "");
			e.putString(platform + ".userId", id).putString(platform + ".nickname", platform + "用户" + id.substring(0, 6));
		}
		e.apply();
	}

	void signOut() {
		prefs.edit().remove(platform + ".token").apply();
	}
}
