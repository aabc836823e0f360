/*
 * Resets a forgotten password: the user asks for an SMS code, then submits the phone, the code and
 * the new password twice. The code is requested through SMSSDK, whose event handler is registered
 * in onCreate and unregistered in onDestroy and reports results as toasts. The entered code itself
 * goes to the server with the new password through NetManager.forgetPsd. While a code is on its
 * way, the request button is disabled and counts down through mRunnable on mHandler until it is
 * enabled again. A successful reset stores the phone and password in MyApplication and closes the
 * screen.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgetPsd extends ActivityBase {
	private EditText phoneEt, codeEt, passwordEt, retryPsdEt;
	private TextView getCodeTv;
	/**
	 * Kept so onDestroy can hand it back to the SDK, which would otherwise keep this screen.
	 */
	private EventHandler eventHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_psd);
		initView();
		initListener();
		SMSCallBack();
	}

	private void initView() {
		phoneEt = (EditText) findViewById(R.id.register_account);
		codeEt = (EditText) findViewById(R.id.register_code);
		passwordEt = (EditText) findViewById(R.id.register_psd);
		retryPsdEt = (EditText) findViewById(R.id.register_retry_psd);
		getCodeTv = (TextView) findViewById(R.id.register_get_code);
	}

	private void SMSCallBack() {
		SMSSDK.registerEventHandler(eventHandler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				// The toasts below are posted through runOnUiThread so they show on the main
				// thread whichever thread calls afterEvent; the country-list branch only logs and
				// stays on the calling thread.
				if (result == SMSSDK.RESULT_COMPLETE) {
					// 回调完成
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						// 提交验证码成功
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ActivityForgetPsd.this, "验证成功", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (event == SMSSDK.EVENT_GET_VOICE_VERIFICATION_CODE) {
						// 语音验证码
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ActivityForgetPsd.this, "语音验证发送", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ActivityForgetPsd.this, "验证码已发送", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
						Log.i("1234", "获取国家列表");
						// 返回支持发送验证码的国家列表
						HashMap countriesMap = (HashMap) data;
						JSONObject obj = new JSONObject(countriesMap);
						Log.i("1234", obj.optString("detail"));
					}
				} else {
					// On any result other than RESULT_COMPLETE, data is cast to a Throwable and
					// its message is read as JSON. The detail field is shown when it is present,
					// and a message that is not JSON ends in the catch with no toast.
					Throwable throwable = (Throwable) data;
					throwable.printStackTrace();
					throwable.printStackTrace();
					Log.i("1234", throwable.toString());
					try {
						JSONObject obj = new JSONObject(throwable.getMessage());
						final String des = obj.optString("detail"); // 错误描述
						if (!TextUtils.isEmpty(des)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ActivityForgetPsd.this, des, Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	private void initListener() {
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		getCodeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phoneEt.getText().toString().trim();

				// The same phone check guards both buttons, so no code is requested and no reset
				// is sent for a number that StringUtils.isMobilePhone rejects.
				if (!StringUtils.isMobilePhone(phone)) {
					showToast("请输入正确的手机号码!");
					return;
				}
				// The code is requested for country code 86 and the SDK answers later through
				// eventHandler; the button is disabled and the countdown starts right away,
				// without waiting for that answer.
				SMSSDK.getVerificationCode("86", phone);
				showToast("验证码发送中，请等待~");
				startWaiting();
				getCodeTv.setClickable(false);
				getCodeTv.setEnabled(false);
			}
		});

		findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inputs are checked in a fixed order: phone, code, password, confirmation, then
				// equality. The first failure shows its toast and returns, so each tap reports
				// only one problem.
				String phone = phoneEt.getText().toString().trim();

				if (!StringUtils.isMobilePhone(phone)) {
					showToast("请输入正确的手机号码!");
					return;
				}
				String code = codeEt.getText().toString().trim();
				if (StringUtils.isEmpty(code)) {
					showToast("请输入验证码!");
					return;
				}
				String password = passwordEt.getText().toString().trim();
				if (StringUtils.isEmpty(password)) {
					showToast("请输入密码!");
					return;
				}
				String retryPassword = retryPsdEt.getText().toString().trim();
				if (StringUtils.isEmpty(retryPassword)) {
					showToast("请输入确认密码!");
					return;
				}
				// Both values were trimmed above, so passwords that differ only in leading or
				// trailing spaces count as equal.
				if (!password.equals(retryPassword)) {
					showToast("两次输入的密码不一致!");
					return;
				}
				doForgetPsd(phone, password, code);
			}
		});
	}

	private void doForgetPsd(final String phone, final String password, String code) {
		LoadingView.show(this);
		NetManager.forgetPsd(phone, password, code, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingView.dismiss();
						try {
							// A null reply counts as neither success nor failure: the loading view
							// closes and the screen stays open with no message.
							if (data != null) {
								showToast("密码修改成功");
								// The phone and the new password are written into MyApplication
								// before finish, so they remain available after this screen
								// closes.
								MyApplication.getInstance().setPhone(phone);
								MyApplication.getInstance().setPassword(password);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingView.dismiss();
						if (StringUtils.isEmpty(aMsg)) {
							showToast("操作失败! ");
						} else {
							LogUtils.e("xms", aMsg + "：" + aResult);
							showToast(aMsg);
						}
					}
				});
			}
		});
	}

	/**
	 * Countdown length in seconds; waitTime counts the ticks already run since the last
	 * startWaiting.
	 */
	private static int CODE_WAIT_SECONDS = 60;
	private int waitTime = 0;
	private Runnable mRunnable;
	private Handler mHandler = new Handler();

	private void startWaiting() {
		if (mRunnable == null) {
			mRunnable = new Runnable() {

				@Override
				public void run() {
					// Each tick shows the remaining seconds and then counts itself. Trace: the
					// first tick, one second after the tap, shows 60s; the tick at 61 seconds
					// shows 0s; the tick at 62 seconds computes -1, so the label is reset and the
					// button is enabled again.
					int remainingWaitTime = CODE_WAIT_SECONDS - waitTime;
					if (getCodeTv != null) {
						getCodeTv.setText("获取验证码(" + remainingWaitTime + "s)");
					}
					++waitTime;
					if (remainingWaitTime < 0) {
						stopWaiting();
						getCodeTv.setText("获取验证码");
						getCodeTv.setClickable(true);
						getCodeTv.setEnabled(true);
					} else {
						mHandler.postDelayed(this, 1000);
					}
				}

			};
		}
		// Restarting resets the count and drops any pending tick before posting, so repeated calls
		// never leave two chains of ticks running.
		waitTime = 0;
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 1000);
	}

	/**
	 * Removing the pending tick ends the chain, since each tick only reposts itself; clearing
	 * mRunnable makes the next startWaiting build a new one.
	 */
	private void stopWaiting() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		if (mRunnable != null) {
			mRunnable = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the countdown here keeps a queued tick from touching getCodeTv after the screen
		// is gone.
		stopWaiting();
		SMSSDK.unregisterEventHandler(eventHandler);
	}
}
