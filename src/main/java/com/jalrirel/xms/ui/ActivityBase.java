/*
 * Base activity that hides the title bar, registers each instance with MyApplication and sets the
 * common background. Its onStop and onResume share SysConfig.isActive to detect the app leaving
 * and returning to the foreground. On either transition, if more than SysConfig.INTERVAL_TIME
 * seconds have passed since the stored time, it rebinds the stored user id to the push service and
 * restamps the time. It also offers toast helpers and startActivity overloads that can pass extras
 * and close the current screen.
 */
package com.jalrirel.xms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CommonCallback;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.SysConstants;
import com.jalrirel.xms.tools.AppHelper;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;

public abstract class ActivityBase extends Activity implements SysConstants ,ActivityCompat.OnRequestPermissionsResultCallback{
	protected Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which subclasses call after super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		MyApplication.getInstance().addActivity(this);
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.sys_bg));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStop also fires on ordinary screen changes, so the check runs only when AppHelper
		// reports the package is no longer in the foreground.
		if (!AppHelper.isAppRunningForeground(this, "com.jalrirel.xms")) {
			LogUtils.e("xms", "程序进入后台，检查账号绑定时间是否过期");
			SysConfig.isActive = false;
			// Elapsed milliseconds are integer-divided to seconds before comparing; with an
			// interval of 300, for example, 300,999 ms gives 300 and skips the rebind, while
			// 301,000 ms rebinds.
			if ((System.currentTimeMillis() - MyApplication.getInstance().getTime()) / 1000 > SysConfig.INTERVAL_TIME) {
				if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
					LogUtils.e("xms", "userId 为空！！！");
				} else {
					if (((MyApplication) getApplication()).pushService != null) {
						LogUtils.e("xms", "绑定userId = " + MyApplication.getInstance().getMyUserId());
						((MyApplication) getApplication()).pushService.bindAccount(MyApplication.getInstance().getMyUserId(), new CommonCallback() {
							@Override
							public void onSuccess(String response) {
								Log.d("YunFanApp", "init cloudchannel success " + MyApplication.getInstance().pushService.getDeviceId());
							}

							@Override
							public void onFailed(String errorCode, String errorMessage) {
								Log.d("YunFanApp", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
							}
						});
						// The time is restamped as soon as the bind is requested, whatever the
						// callback later reports.
						MyApplication.getInstance().setTime(System.currentTimeMillis() + "");
					} else {
						LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");
					}
				}
			} else {
				LogUtils.e("xms", "时间间隔小于" + SysConfig.INTERVAL_TIME + "秒");
			}

		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// isActive is cleared in onStop when the app leaves the foreground; setting it back here
		// makes the check run once per return rather than on every resume within the app.
		if (!SysConfig.isActive) {
			LogUtils.e("xms", "程序从后台唤醒，进入前台，检查账号绑定时间是否过期");
			SysConfig.isActive = true;
			if ((System.currentTimeMillis() - MyApplication.getInstance().getTime()) / 1000 > SysConfig.INTERVAL_TIME) {
				if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
					LogUtils.e("xms", "userId 为空！！！");
				} else {
					if (MyApplication.getInstance().pushService != null) {
						LogUtils.e("xms", "绑定userId = " + MyApplication.getInstance().getMyUserId());
						MyApplication.getInstance().pushService.bindAccount(MyApplication.getInstance().getMyUserId(), new CommonCallback() {
							@Override
							public void onSuccess(String response) {
								Log.d("YunFanApp", "init cloudchannel success " + MyApplication.getInstance().pushService.getDeviceId());
							}

							@Override
							public void onFailed(String errorCode, String errorMessage) {
								Log.d("YunFanApp", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
							}
						});
						MyApplication.getInstance().setTime(System.currentTimeMillis() + "");
					} else {
						LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");
					}
				}
			} else {
				LogUtils.e("xms", "时间间隔小于" + SysConfig.INTERVAL_TIME + "秒");
			}
		}

	}

	protected void showToast(String aMsg) {
		Toast.makeText(this, aMsg, Toast.LENGTH_SHORT).show();
	}

	protected void showToast(int aResId) {
		Toast.makeText(this, aResId, Toast.LENGTH_SHORT).show();
	}

	protected void startActivity(Class<?> cls) {
		this.startActivity(cls, null, false);
	}

	protected void startActivity(Class<?> cls, Bundle bundle) {
		this.startActivity(cls, bundle, false);
	}

	/**
	 * With isExit true the current activity finishes after launching cls, so Back does not return
	 * to it; a null bundle adds no extras.
	 */
	protected void startActivity(Class<?> cls, Bundle bundle, boolean isExit) {
		Intent intent = new Intent(this, cls);
		if (null != bundle) {
			intent.putExtras(bundle);
		}

		startActivity(intent);
		if (isExit) {
			finish();
		}
	}



}
