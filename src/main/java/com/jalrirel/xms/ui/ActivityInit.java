/*
 * Launch screen that starts a version check in parallel and restores the last login before opening
 * the main tab. If a user id is stored, it logs in again with the saved phone and password, or
 * otherwise with the saved third-party open id, token and type. Success stores the returned
 * profile, token and id, binds the id to push and then fetches the full profile, while failure
 * clears every saved login field. Navigation goes through goToNext, which keeps this screen up for
 * at least one second from onCreate before starting ActivityMainTab and finishing.
 */
package com.jalrirel.xms.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.alibaba.sdk.android.push.CommonCallback;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.model.VersionItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;

import org.json.JSONObject;

public class ActivityInit extends ActivityBase {
	/**
	 * Taken in onCreate; goToNext measures the minimum splash time from it.
	 */
	private long time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When launched into a task that already has activities, for example from the launcher
		// while the app is running, close at once instead of repeating the login flow.
		if (!isTaskRoot()) {
			finish();
			return;
		}

		time = System.currentTimeMillis();

		LogUtils.e("xms","https://xms.example/api");

		setContentView(R.layout.aty_init);


		// Runs independently of login; its result only lands in MyApplication and never delays
		// navigation.
		doCheckVersion();

		// A stored user id means an earlier login; a phone and password both present select
		// password login, otherwise the third-party credentials are used.
		if (!StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
			if (!StringUtils.isEmpty(MyApplication.getInstance().getPhone()) && !StringUtils.isEmpty(MyApplication.getInstance().getPassword())) {
				doLogin(MyApplication.getInstance().getPhone(), MyApplication.getInstance().getPassword());
			} else {
				doLoginThirdParty(MyApplication.getInstance().getOpenId(), MyApplication.getInstance().getAccessToken(), MyApplication.getInstance().getType());
			}
		} else {
			goToNext();
		}
	}

	private void goToNext() {
		// For example, if login finishes 300 ms after onCreate, the main tab opens after a further
		// 700 ms; at 1000 ms or later it opens at once.
		long passTime = System.currentTimeMillis() - time;
		if (passTime < 1000) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					startActivity(ActivityMainTab.class);
					finish();
				}
			}, 1000 - passTime);
		} else {
			startActivity(ActivityMainTab.class);
			finish();
		}
	}


	private void doLogin(final String user, final String password){
		// Each callback moves to the UI thread before touching MyApplication or views, whatever
		// thread NetManager calls back on.
		NetManager.login(user, password, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (data != null) {
								JSONObject json = new JSONObject(data);
								UserInfoItem item = new UserInfoItem();
								item.jsonToObject(json);
								MyApplication.getInstance().setMyInfo(item);
								MyApplication.getInstance().setPhone(user);
								MyApplication.getInstance().setPassword(password);
								MyApplication.getInstance().setToken(json.optString("token"));
								MyApplication.getInstance().setUserId(json.optString("id"));
								if (StringUtils.isEmpty(json.optString("id"))) {
									LogUtils.e("xms", "userId 为空！！！");
								} else {
									if (MyApplication.getInstance().pushService != null) {
										LogUtils.e("xms", "绑定userId = " + json.optString("id"));
										// The bind result is ignored; the time is stamped at
										// request, so ActivityBase waits a full interval before
										// rebinding.
										MyApplication.getInstance().pushService.bindAccount(json.optString("id"), new CommonCallback() {
											@Override
											public void onSuccess(String response) {

											}

											@Override
											public void onFailed(String errorCode, String errorMessage) {

											}
										});
										MyApplication.getInstance().setTime(System.currentTimeMillis() + "");
									} else {
										LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");
									}
								}

								// Navigation is left to doGetMyInfo, whose callbacks call
								// goToNext.
								doGetMyInfo();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A response that fails to parse skips the profile fetch and goes
							// straight on to the main tab.
							goToNext();
						}
					}
				});

			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (StringUtils.isEmpty(aMsg)) {
							LogUtils.e("xms", "操作失败! ");
						} else {
							LogUtils.e("xms", aMsg + "：" + aResult);
						}
						// A rejected login wipes every saved credential, so the next launch goes
						// straight to the main tab without a stored user id.
						MyApplication.getInstance().setUserId("");
						MyApplication.getInstance().setPhone("");
						MyApplication.getInstance().setPassword("");
						MyApplication.getInstance().setOpenId("");
						MyApplication.getInstance().setAccessToken("");
						MyApplication.getInstance().setType(0);
						MyApplication.getInstance().setToken("");
						MyApplication.getInstance().setMyInfo(null);
						MyApplication.getInstance().setMsgCount(0);
						// The main tab's badge fields are static and may be unset if that tab has
						// not been created, hence the null checks.
						if (ActivityMainTab.mBadgeView != null && ActivityMainTab.mUserIv != null) {
							ActivityMainTab.mBadgeView.setBadgeCount(0);
							ActivityMainTab.mBadgeView.setTargetView(ActivityMainTab.mUserIv);
							ActivityMainTab.mBadgeView.setVisibility(View.GONE);
						}
						goToNext();
					}
				});

			}
		});
	}

	private void doLoginThirdParty(final String open_id, final String access_token, final int type){
		// Mirrors doLogin but stores the open id, access token and type instead of phone and
		// password; on failure it clears the same fields.
		NetManager.loginThirdParty(open_id, access_token, type, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					public void run() {

						try {
							if (data != null) {
								JSONObject json = new JSONObject(data);
								UserInfoItem item = new UserInfoItem();
								item.jsonToObject(json);
								MyApplication.getInstance().setMyInfo(item);
								MyApplication.getInstance().setOpenId(open_id);
								MyApplication.getInstance().setAccessToken(access_token);
								MyApplication.getInstance().setType(type);
								MyApplication.getInstance().setUserId(json.optString("id"));
								MyApplication.getInstance().setToken(json.optString("token"));
								if (StringUtils.isEmpty(json.optString("id"))) {
									LogUtils.e("xms", "userId 为空！！！");
								} else {
									if (MyApplication.getInstance().pushService != null) {
										LogUtils.e("xms", "绑定userId = " + json.optString("id"));
										MyApplication.getInstance().pushService.bindAccount(json.optString("id"), new CommonCallback() {
											@Override
											public void onSuccess(String response) {

											}

											@Override
											public void onFailed(String errorCode, String errorMessage) {

											}
										});
										MyApplication.getInstance().setTime(System.currentTimeMillis() + "");
									} else {
										LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");
									}
								}

								doGetMyInfo();
							}
						} catch (Exception e) {
							e.printStackTrace();
							goToNext();
						}
					}
				});

			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (StringUtils.isEmpty(aMsg)) {
							LogUtils.e("xms", "操作失败! ");
						} else {
							LogUtils.e("xms", aMsg + "：" + aResult);
						}
						MyApplication.getInstance().setUserId("");
						MyApplication.getInstance().setToken("");
						MyApplication.getInstance().setPhone("");
						MyApplication.getInstance().setPassword("");
						MyApplication.getInstance().setOpenId("");
						MyApplication.getInstance().setAccessToken("");
						MyApplication.getInstance().setType(0);
						MyApplication.getInstance().setMyInfo(null);
						MyApplication.getInstance().setMsgCount(0);
						if (ActivityMainTab.mBadgeView != null && ActivityMainTab.mUserIv != null) {
							ActivityMainTab.mBadgeView.setBadgeCount(0);
							ActivityMainTab.mBadgeView.setTargetView(ActivityMainTab.mUserIv);
							ActivityMainTab.mBadgeView.setVisibility(View.GONE);
						}
						goToNext();
					}
				});

			}
		});
	}

	private void doGetMyInfo() {
		NetManager.getMyInfo(new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (data != null) {
								JSONObject item = new JSONObject(data);
								UserInfoItem userInfoItem = new UserInfoItem();
								userInfoItem.jsonToObject(item);
								MyApplication.getInstance().setMyInfo(userInfoItem);
								// The unread message count from the fresh profile replaces the
								// stored count.
								MyApplication.getInstance().setMsgCount(userInfoItem.getMessage_count());
								goToNext();
							}
						} catch (Exception e) {
							e.printStackTrace();
							goToNext();
						}
					}
				});

			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (StringUtils.isEmpty(aMsg)) {
							LogUtils.e("xms", "操作失败! ");
						} else {
							LogUtils.e("xms", aMsg + "：" + aResult);
						}
						// A failed profile fetch still moves on to the main tab and keeps the
						// login already stored.
						goToNext();
					}
				});
			}
		});

	}

	private void doCheckVersion() {
		NetManager.checkVersion(new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					public void run() {
						JSONObject item = null;
						try {
							if (data != null) {
								item = new JSONObject(data);
								VersionItem versionItem = new VersionItem();
								versionItem.setVersionCode(item.optInt("version_code", 0));
								// Any nonzero forced value marks the update as mandatory; a
								// missing version_code becomes 0.
								versionItem.setForced(item.optInt("forced", 0) == 0 ? false : true);
								versionItem.setVersionName(item.optString("version_name"));
								versionItem.setDownloadUrl(item.optString("download_url"));
								versionItem.setInfo(item.optString("info"));
								MyApplication.getInstance().setVersion(versionItem);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}

			@Override
			public void onFail(int result, String message) {
				// Version check failures are ignored, and setVersion is not called.
				runOnUiThread(new Runnable() {
					public void run() {

					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back cancels pending requests tagged METHOD_LOGIN, calls MyApplication.release and
		// closes the screen without opening the main tab.
		MyApplication.getHttpQueue().cancelAll(METHOD_LOGIN);
		MyApplication.getInstance().release();
		finish();
	}
}
