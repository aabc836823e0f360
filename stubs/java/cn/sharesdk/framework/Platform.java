// Stand-in for ShareSDK's Platform: sign-in without the platform's app or servers. authorize and showUser sign in on
// the device (see PlatformDb) and answer the listener's onComplete on a background thread, as the real SDK does.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
	private final PlatformDb db;
	private PlatformActionListener listener;

	protected Platform(String name) {
		db = new PlatformDb(name);
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return db.getToken() != null;
	}

	/** No platform app stands behind the stand-in. */
	public boolean isClientValid() {
		return false;
	}

	public void removeAccount(boolean removeCookie) {
		db.signOut();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	public void authorize() {
		signIn(1);
	}

	public void showUser(String account) {
		signIn(8);
	}

	private void signIn(final int action) {
		new Thread(() -> {
			db.signIn();
			HashMap<String, Object> res = new HashMap<>();
			res.put("id", db.getUserId());
			res.put("nickname", db.get("nickname"));
			listener.onComplete(this, action, res);
		}).start();
	}
}
